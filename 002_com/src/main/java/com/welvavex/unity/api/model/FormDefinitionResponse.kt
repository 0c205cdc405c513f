/*
 * Decodes form definitions from the API with kotlinx.serialization and turns them into
 * tables.forms.FormDefinition database rows. Every response field has a default, so absent JSON
 * keys decode to null or false. toFormDefinitionDbModels passes each response through the private
 * per-item converter, which stores flags as 1L or 0L. The two geometry overloads turn a short code
 * or a numeric id into an Esri Geometry.Type.
 */
package com.welvavex.unity.api.model

import com.esri.core.geometry.Geometry
import com.welvavex.data.sync.forms.SmartFormsCardConfig
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Matching is exact and case-sensitive, so "pnt", null or any unknown code falls through to Point,
 * the same result as "PNT".
 */
fun convertGeometryTypeToEsriGeometryType(shortCode: String?) : Geometry.Type {
    return when(shortCode) {
        "PNT" -> {
            Geometry.Type.Point
        }
        "LINE" -> {
            Geometry.Type.Polyline
        }
        "PYGN" -> {
            Geometry.Type.Polygon
        }
        else -> {
            Geometry.Type.Point // default to point
        }
    }
}

/**
 * The numeric ids are not in short-code order: 2 is Polygon and 3 is Polyline, so id 3 and code
 * "LINE" both give Polyline. Null and any other id give Point.
 */
fun convertGeometryTypeToEsriGeometryType(geometryTypeId: Int?) : Geometry.Type {
    return when(geometryTypeId) {
        1 -> {
            Geometry.Type.Point
        }
        2 -> {
            Geometry.Type.Polygon
        }
        3 -> {
            Geometry.Type.Polyline
        }
        else -> {
            Geometry.Type.Point // default to point
        }
    }
}

/**
 * A null id becomes an empty _id. A missing card config falls back to SmartFormsCardConfig.config,
 * while sort and filter configs stay null. bulk_data comes from dataCollection, and the row's
 * version comes from configVersion, not version, so configVersion 7 gives 7L.
 */
private fun FormDefinitionResponse.toFormDefinitionDbModel(
    geometryTypeData: Map<String, GeometryTypeData>?
): tables.forms.FormDefinition = tables.forms.FormDefinition(
    _id = this.id.orEmpty(),
    description = this.description.orEmpty(),
    maplayer_id = this.mapLayer?.toString(),
    postload = this.postLoad,
    presave = this.preSave,
    cloneable = if(this.cloneable == true) 1L else 0L,
    onattributechanged = this.onAttributeChanged,
    name = this.name,
    datadeletable = if(this.dataDeletable == true) 1L else 0L,
    externalid = this.externalId,
    form_type = this.formType,
    card_config = this.definition?.cardConfig ?: SmartFormsCardConfig.config,
    sort_config = this.definition?.sortConfig,
    filter_config = this.definition?.filterConfig,
    attachment_config = this.attachmentTable,
    scoring_enabled = if(this.scoringEnabled == true) 1L else 0L,
    bulk_data = if(this.dataCollection == true) 1L else 0L,
    tilt_tolerance = this.definition?.tiltTolerance,
    accuracy_tolerance = this.definition?.accuracyTolerance,
    disable_digitization = if(this.disableDigitization == true) 1L else 0L,
    display_attribute = this.displayAttribute,
    geometryType = this.geometryTypeId,
    version = this.configVersion?.toLong()
)

/**
 * Keeps order and size one-to-one, so an empty list gives an empty list; every element gets the
 * same geometryTypeData map.
 */
fun List<FormDefinitionResponse>.toFormDefinitionDbModels(
    geometryTypeData: Map<String, GeometryTypeData>?
): List<tables.forms.FormDefinition> = map { it.toFormDefinitionDbModel(geometryTypeData) }

// ── Form Definition ───────────────────────────────────────────────────────────

@Serializable
data class FormDefinitionResponse(
    val id: String? = null,
    val active: Boolean = false,
    val version: Int? = null,
    val configVersion: Int? = null,
    val description: String? = null,
    val content: String? = null,
    val dataCollection: Boolean? = null,
    val exportable: Boolean? = null,
    val cloneable: Boolean? = null,
    val externalId: String? = null,
    val dataDeletable: Boolean? = null,
    val copyable: Boolean? = null,
    val name: String? = null,
    val gisMappingEnabled: Boolean? = null,
    val scoringEnabled: Boolean? = null,
    val scoringAlgorithm: Int? = null,
    val reportEnabled: Boolean? = null,
    val attachmentsGisEnabled: Boolean? = null,
    val disableDigitization: Boolean? = null,
    val refreshIntervalSeconds: Int? = null,
    val attachmentTable: String? = null,
    val formType: String? = null,
    val postLoad: String? = null,
    val preSave: String? = null,
    val onAttributeChanged: String? = null,
    val definition: DefinitionConfig? = null,
    val displayAttribute: String? = null,
    val appBuilder: Boolean? = null,
    val source: JsonElement? = null,
    val integrationMetadata: JsonObject? = null,
    val drawingInfo: JsonObject? = null,
    val creationDate: String? = null,
    val type: JsonElement? = null,
    val createdBy: JsonElement? = null,
    @SerialName("map_layer") val mapLayer: Int? = null,
    val geometryTypeId: Int? = null,
)
