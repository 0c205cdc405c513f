package com.welvavex.map

import com.welvavex.data.QueryResultState
import com.welvavex.data.repository.domainitem.QueryState
import com.welvavex.data.repository.map.SearchManager
import com.welvavex.workitems.WorkItemProgramTest
import com.welvavex.workitems.putRecord
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The map of an application after the login and the config sync: its layers, web maps, basemaps, layer definitions. */
class MapLayersTest : WorkItemProgramTest() {

    private val layerUrl get() = "${standIn.address}map/arcgis/rest/services/Assets/FeatureServer/0"

    @Test
    fun `the application's layers come with their service, and the user's choice is saved and read back`() {
        assertEquals(listOf("[500 Hydrants $layerUrl visible=true searchable=true]"), run("map-layers 10"))
        // For application 10 and layer 500, the last two arguments set visible to false and
        // searchable to true, as the next listing shows.
        assertEquals(listOf("saved"), run("layer-select 10 500 false true"))
        assertEquals(listOf("[500 Hydrants $layerUrl visible=false searchable=true]"), run("map-layers 10"))
        // An application without layer selections has no layers
        assertEquals(listOf("[]"), run("map-layers 11"))
    }

    @Test
    fun `the web map config and the basemap choice of the application`() {
        assertTrue(run("webmaps").single().contains("applicationid=10, lastmodified=null, webmapdefaultextent=null, webmapenabled=null, webmapid=wm-1"))
        // Choosing layer 500 as the basemap prints its id, yet it is not listed among the
        // basemaps.
        assertEquals(listOf("500"), run("basemap-select 10 500"))
        // The hydrants layer is no base layer
        assertEquals(listOf("[]"), run("basemaps 10"))
    }

    @Test
    fun `the feature layers' definitions are fetched from the map server, one for each layer however often`() {
        // The first call fetches the definitions; the second must still list exactly one
        // definition for the layer.
        run("layer-defs")
        assertEquals(listOf("[$layerUrl Hydrants esriGeometryPoint]"), run("layer-defs"))
    }

    @Test
    fun `a field without a type is left out and the layer's definition is still stored`() {
        val service = "arcgis/rest/services/Assets/FeatureServer/0"
        val fields = standIn.store("map").find("services", service)!!["fields"] as JsonArray
        // Appends a field that has only a name to the service's fields. The original fields are
        // put back in finally.
        putRecord("map", "services", service, "fields" to JsonArray(fields + JsonObject(mapOf("name" to JsonPrimitive("NOTE")))))
        try {
            assertEquals(listOf("[$layerUrl Hydrants esriGeometryPoint]"), run("layer-defs"))
        } finally {
            putRecord("map", "services", service, "fields" to fields)
        }
    }

    @Test
    fun `a saved query that is not downloaded is published as an error`() {
        val searchManager = koin<SearchManager>()
        val state = runBlocking {
            // Searching offline for query 4242, which was never downloaded, publishes an Error on
            // the flow; the error carries count 0 and the message Query is null.
            searchManager.searchAssetWithQuery(QueryState(queryId = 4242, title = "Hydrants"), online = false)
            searchManager.searchAssetWithQueryFlow.first()
        }
        assertEquals(QueryResultState.Error(QueryState(queryId = 4242, title = "Hydrants", count = "0"), "Query is null"), state)
    }
}
