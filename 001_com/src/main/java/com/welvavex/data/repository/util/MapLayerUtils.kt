/*
 * Flattens a web map's operational layer tree into MapLayer rows and creates one MapService for
 * each distinct FeatureServer base URL. Callers pass the same urlMapService map and layers list
 * across calls, so results accumulate and services are shared.
 */
package com.welvavex.data.repository.util

import com.welvavex.data.Sequence
import com.welvavex.data.repository.map.esri.OperationalLayer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import tables.map.MapLayer
import tables.map.MapService

object MapLayerUtils {
    fun addLayer(webmapId: String, urlMapService: MutableMap<String, MapService>, layers: MutableList<MapLayer>, layer: OperationalLayer) {
        // Group layers produce no row themselves; each child is added recursively with the same
        // accumulators.
        if (layer.layerType == "GroupLayer") {
            layer.layers?.forEach { subLayer ->
                addLayer(webmapId, urlMapService, layers, subLayer)
            }
        } else {
            // Non-group layers without a URL are skipped.
            layer.url?.let { url ->
                val urlWithoutLayerId = url.substringBeforeLast("/FeatureServer") + "/FeatureServer"
                // The same example yields the service title Roads.
                val urlTitle = urlWithoutLayerId.substringAfter("rest/services/").substringBefore("/FeatureServer")
                // Keyed by base URL, so later layers of the same service reuse the first
                // MapService and its id.
                val mapService = urlMapService.getOrPut(urlWithoutLayerId) {
                    MapService(
                        Sequence.nextValStr,
                        0L,
                        true,
                        urlTitle,
                        urlWithoutLayerId,
                        null,
                        null,
                        null,
                        null,
                        false.toLong(),
                        false.toLong()
                    )
                }
                // The layer number is the last URL path segment, 3 in the example; toLong throws
                // if that segment is not numeric.
                layers.add(
                    MapLayer(
                        layer.id,
                        mapService._id,
                        layer.title,
                        "Entity",
                        url.substringAfterLast("/").toLong(),
                        layer.layerType,
                        true.toLong(),
                        layer.title,
                        true.toLong(),
                        "objectid",
                        0L,
                        "",
                        1.0,
                        Json.encodeToString(JsonObject.serializer().nullable, layer.popupInfo),
                        null,
                        true.toLong(),
                        layer.id,
                        webmapId,
                        layer.title
                    )
                )
            }
        }
    }
}
