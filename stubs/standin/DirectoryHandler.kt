/*
 * Stand-in for the directory service ("directory"), as the program's DirectoryApi and the smart
 * forms service's getOrganizationInfo call it: organizations?name=X answers the organisations of
 * that name (their server address is this stand-in's own: "{standin}/org/unity/",
 * "{standin}/pelnetix/" or "{standin}/ebuilder/" in the data), util/info the organisation's
 * information (its smart forms address).
 * Data: <data>/directory/organizations.json (a list), <data>/directory/info.json (a document).
 */
package standin

import kotlinx.serialization.json.JsonArray

class DirectoryHandler(server: StandInServer) : StandInHandler {
    override val prefix = "directory"
    private val store = server.store("directory")

    override fun handle(call: Call): Reply? = when {
        call.method != "GET" -> null
        call.path == listOf("organizations") -> ok(JsonArray(
            store.list("organizations").filter { it.text("name").equals(call.query["name"], true) }
        ))
        call.path == listOf("util", "info") -> ok(store.read("info"))
        else -> null
    }
}
