/*
 * Creates features with the feature-create command. Its arguments are the portal address, the web
 * map id, the layer key, x and y, and NAME=VALUE attributes. Results are read back through
 * MapHelperInterface from the layer's feature service. network switches the program's
 * connectivity, and the offline test turns it back on in finally so that later tests run online.
 */
package com.welvavex.map

import com.welvavex.data.repository.map.MapHelperInterface
import com.welvavex.sync.network
import com.welvavex.workitems.WorkItemProgramTest
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** A feature made on a layer of a web map, with typed attributes at a typed point, the layer chosen as the create dialog chooses it. */
class MapCreateFeatureTest : WorkItemProgramTest() {

    private val portal get() = "${standIn.address}map"
    private val layerUrl get() = "${standIn.address}map/arcgis/rest/services/Assets/FeatureServer/0"

    @Test
    fun `the feature is stored in the layer's feature table with the attributes`() {
        network(true)
        val created = run("feature-create $portal wm-2 hydrants -11725000 4870000 ASSET_ID=H-77 CONDITION=GOOD").single()
        // The new feature's id is parsed from the printed result. When it is missing,
        // error(created) fails the test and shows the output.
        val featureId = Regex("""featureId=(\d+)""").find(created)?.groupValues?.get(1) ?: error(created)
        // Reads the new feature's attributes back from the layer's feature service, by id.
        val stored = runBlocking { koin<MapHelperInterface>().queryFeatureAttributes(listOf("Hydrants"), layerUrl, featureId, null) }
        assertEquals(listOf("H-77", "GOOD"), listOf(stored["ASSET_ID"], stored["CONDITION"]), stored.toString())
    }

    @Test
    fun `a web map the portal does not share without a sign-in has no layer to create features on`() {
        // wm-1 needs a sign-in to be shared, so the command finds no hydrants layer on it.
        assertEquals(listOf("error: no layer hydrants to create features on"), run("feature-create $portal wm-1 hydrants 0 0 ASSET_ID=H-78"))
    }

    @Test
    fun `without the network the new feature is not sent to its service`() {
        network(false)
        try {
            // Without the network, creation stops with the code
            // GIS_FEATURE_DETAIL_FAILED_NO_NETWORK.
            assertEquals(listOf("error: GIS_FEATURE_DETAIL_FAILED_NO_NETWORK"), run("feature-create $portal wm-2 hydrants 0 0 ASSET_ID=H-79"))
        } finally {
            network(true)
        }
    }
}
