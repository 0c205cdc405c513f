/*
 * Turns geometry type codes into Esri geometry types, and maps server form definition responses
 * into FormDefinition database rows. The list extension runs the private per-item mapper, which
 * replaces null ids and descriptions with empty strings and takes card, sort, filter and tolerance
 * settings from the nested definition.
 */
package com.welvavex.unity.api.model

import com.esri.core.geometry.Geometry
import com.welvavex.data.sync.forms.SmartFormsCardConfig
import tables.forms.FormDefinition

/**
 * Unknown or null short codes fall back to Point, so "XYZ" gives Point.
 */
fun convertGeometryTypeToEsriGeometryType(shortCode: String?): Geometry.Type {
    return when (shortCode) {
        "PNT" -> Geometry.Type.Point
        "LINE" -> Geometry.Type.Polyline
        "PYGN" -> Geometry.Type.Polygon
        else -> Geometry.Type.Point
    }
}

/**
 * Only 2 and 3 map elsewhere; 1, null or any other id gives Point.
 */
fun convertGeometryTypeToEsriGeometryType(geometryTypeId: Int?): Geometry.Type {
    return when (geometryTypeId) {
        2 -> Geometry.Type.Polygon
        3 -> Geometry.Type.Polyline
        else -> Geometry.Type.Point
    }
}

/**
 * Flags become 1L only when true, so null and false both store 0L; a missing card config uses
 * SmartFormsCardConfig.getConfig().
 */
private fun FormDefinitionResponse.toFormDefinitionDbModel(geometryTypeData: Map<String, GeometryTypeData>?) =
    FormDefinition(
        id = id ?: "",
        description = description ?: "",
        codeId = mapLayer?.toString(),
        postLoad = postLoad,
        preSave = preSave,
        cloneable = if (cloneable == true) 1L else 0L,
        onAttributeChanged = onAttributeChanged,
        name = name,
        dataDeletable = if (dataDeletable == true) 1L else 0L,
        externalId = externalId,
        formType = formType,
        cardConfig = definition?.cardConfig ?: SmartFormsCardConfig.getConfig(),
        sortConfig = definition?.sortConfig,
        filterConfig = definition?.filterConfig,
        attachmentTable = attachmentTable,
        scoringEnabled = if (scoringEnabled == true) 1L else 0L,
        dataCollection = if (dataCollection == true) 1L else 0L,
        tiltTolerance = definition?.tiltTolerance,
        accuracyTolerance = definition?.accuracyTolerance,
        disableDigitization = if (disableDigitization == true) 1L else 0L,
        displayAttribute = displayAttribute,
        configVersion = configVersion?.toLong(),
        geometryTypeId = geometryTypeId
    )

/**
 * Builds one row per response, in input order.
 */
fun List<FormDefinitionResponse>.toFormDefinitionDbModels(geometryTypeData: Map<String, GeometryTypeData>?) =
    this.map { it -> it.toFormDefinitionDbModel(geometryTypeData) }
