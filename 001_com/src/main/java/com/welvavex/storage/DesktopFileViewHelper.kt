/*
 * Opens a local file for viewing on the desktop JVM, first through java.awt.Desktop and, if that
 * did not succeed, by launching explorer with the file's absolute path. The result is true once
 * either attempt runs without throwing.
 */
package com.welvavex.storage

import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import java.awt.Desktop
import java.io.File

internal class DesktopFileViewHelper(): FileViewHelperInterface {
    override fun viewAttachment(mediaPath: String?, contentType: String): Boolean {
        var fileOpeningSuccessful = false
        // A null path returns false without trying either route.
        if (mediaPath != null) {
            val file = File(mediaPath)
            // A missing file or a platform without Desktop support goes straight to the explorer
            // fallback below.
            if (file.exists() && Desktop.isDesktopSupported()) {
                try {
                    val desktop = Desktop.getDesktop()
                    if (desktop.isSupported(Desktop.Action.OPEN)) {
                        desktop.open(file)
                    }
                    fileOpeningSuccessful = true
                } catch (e: Exception) {
                    errorLog(e.message ?: "")
                    errorLog("No application is associated with the specified file for this operation.")
                }
            }
            // Fall back to the system file explorer when the Desktop API could not be used
            if (!fileOpeningSuccessful) {
                try {
                    info("trying to open file using processBuilder")
                    // Only start() is checked and the process is not awaited, so success here
                    // means explorer was launched.
                    ProcessBuilder("explorer", file.absolutePath).start()
                    fileOpeningSuccessful = true
                } catch (e: Exception) {
                    errorLog(e.message ?: "")
                    errorLog("Error when trying to open file using processBuilder")
                }
            }
        }
        return fileOpeningSuccessful
    }

}
