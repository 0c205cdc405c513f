package com.welvavex.unity.api.model

import com.esrieditorapi.Geometry
import com.welvavex.data.sync.forms.SmartFormsCardConfig

/**
 * Null or unrecognised short codes fall back to Point.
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
 * The numeric ids order differs from the short codes: 2 is Polygon and 3 is Polyline. Any other id
 * or null falls back to Point.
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
 * A null id is stored as an empty localFormId. Booleans are stored as 1 or 0, with null counted as
 * 0.
 */
private fun FormDefinitionResponse.toFormDefinitionDbModel(
    geometryTypeData: Map<String, GeometryTypeData>?
): tables.forms.FormDefinition = tables.forms.FormDefinition(
    localFormId = this.id.orEmpty(),
    description = this.description.orEmpty(),
    mapLayer = this.mapLayer?.toString(),
    postLoad = this.postLoad,
    preSave = this.preSave,
    allowClone = if(this.cloneable == true) 1 else 0,
    onAttributeChanged = this.onAttributeChanged,
    name = this.name,
    allowDataDeletion = if(this.dataDeletable == true) 1 else 0,
    externalId = this.externalId,
    formType = this.formType,
    cardConfig = this.definition?.cardConfig ?: SmartFormsCardConfig.getConfig(),
    sortConfig = this.definition?.sortConfig,
    filterConfig = this.definition?.filterConfig,
    attachmentTable = this.attachmentTable,
    isScoringEnabled = if(this.scoringEnabled == true) 1 else 0,
    isBulkData = if(this.dataCollection == true) 1 else 0,
    tiltTolerance = this.definition?.tiltTolerance,
    accuracyTolerance = this.definition?.accuracyTolerance,
    disableDigitization = if(this.disableDigitization == true) 1 else 0,
    displayAttribute = this.displayAttribute,
    geometryType = this.geometryTypeId,
    configVersion = this.configVersion?.toLong()
)

/**
 * Maps each response in order, so an empty list gives an empty list.
 */
fun List<FormDefinitionResponse>.toFormDefinitionDbModels(
    geometryTypeData: Map<String, GeometryTypeData>?
): List<tables.forms.FormDefinition> = map { it.toFormDefinitionDbModel(geometryTypeData) }
