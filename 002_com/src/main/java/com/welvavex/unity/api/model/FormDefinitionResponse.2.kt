package com.welvavex.unity.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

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
