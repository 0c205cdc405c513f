package com.welvavex.map

import com.welvavex.workitems.WorkItemProgramTest
import com.welvavex.workitems.putRecord
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** A secured map service of the work order forms: its token and its layer's definition, fetched with the service's own user. */
class MapServiceTokenTest : WorkItemProgramTest() {

    // The hydrants layer serves the work order forms, and its service takes only a token of the map server
    override fun prepare() {
        // Runs before the config sync that the test base performs, so the sync meets the secured
        // service.
        putRecord("map", "services", "arcgis/rest/services/Assets/FeatureServer/0", "secured" to true)
        putRecord("org", "maplayers", 500, "featureType" to "WorkOrderForm")
    }

    /**
     * The ids are compared as JSON text, which is why the literal keeps its quotes.
     */
    private fun issuedTokens() = standIn.store("map").list("tokens").filter { it["id"].toString() != "\"sample-map-access-token\"" }

    @Test
    fun `the config sync signs in to the secured service and stores its layer's definition`() {
        // The sync (run before the test) asked the map server's token service for a token of the service's user
        assertTrue(issuedTokens().any { it["userName"].toString() == "\"map.user\"" }, issuedTokens().toString())
        val definitions = run("layer-defs").single()
        assertTrue(definitions.contains("${standIn.address}map/arcgis/rest/services/Assets/FeatureServer/0 Hydrants esriGeometryPoint"), definitions)
    }

    @Test
    fun `without a token the secured layer's definition is not fetched`() {
        // The old password is kept for the finally block.
        val password = standIn.store("map").find("users", "map.user")!!["password"]
        putRecord("map", "users", "map.user", "password" to "changed")
        try {
            val before = issuedTokens().size
            // With the changed password no token is issued, and layer-defs prints an error instead
            // of the secured layer's definition.
            val definitions = run("layer-defs").single()
            assertTrue(definitions.startsWith("error:"), definitions)
            assertEquals(before, issuedTokens().size)
        } finally {
            putRecord("map", "users", "map.user", "password" to password)
        }
    }
}
