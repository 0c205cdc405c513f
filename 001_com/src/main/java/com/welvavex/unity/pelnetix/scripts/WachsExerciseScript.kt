/*
 * Holds the text of a script that builds a success result asking to launch the WACHS_CONTROLLER
 * external process, naming one command for each platform.
 */
package com.welvavex.unity.pelnetix.scripts

object WachsExerciseScript {
    /**
     * The script ends by returning its output object; trimIndent drops the blank first line after
     * the opening quotes.
     */
    val script = """
var output = {
    "result": "success",
    "action": {
        "name": "LAUNCH_EXTERNAL_PROCESS",
        "data": {
            "command": {
                "windows": "Controller.exe",
                "mac": "/Applications/TextEdit.app/",
                "ios": "command.app",
                "android": "com.org.package.Command"
            },
            "type": "WACHS_CONTROLLER",
            "args": {},
        }
    }
};
return output;""".trimIndent()
}
