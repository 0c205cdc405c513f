// Stands in for the maker's ebuilder GIS API client library (com.welvavex.kmp.ebuilder.gis.api): its models.
package com.welvavex.kmp.ebuilder.gis.api.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.Json

/** A location the GIS server keeps for an entity; its geometry is Esri JSON in web mercator (WKID 3857). */
@Serializable
data class Location(
    val id: Long = 0,
    val geometry: String = "",
    val entityId: String = "",
    val entityType: String = "",
    val instanceId: String = "",
    val locationType: String = "",
) {
    /** The geometry as Esri JSON that names its spatial reference, or "" when the location has none. */
    fun toGeometry(): String {
        if (geometry.isBlank()) return ""
        val parsed = runCatching { Json.parseToJsonElement(geometry).jsonObject }.getOrNull() ?: return geometry
        if (parsed.containsKey("spatialReference")) return geometry
        return JsonObject(parsed + ("spatialReference" to buildJsonObject { put("wkid", JsonPrimitive(WEB_MERCATOR)) })).toString()
    }

    private companion object {
        const val WEB_MERCATOR = 3857
    }
}

@Serializable
data class MapRole(val roleId: String = "", val roleName: String? = null)

@Serializable
data class MapConfig(
    val webMapID: String = "",
    val webShareUrl: String = "",
    val appId: String? = null,
    val mapName: String = "",
    val isDefault: Boolean = false,
    val roles: List<MapRole>? = null,
)
