/*
 * Converts a FormDefinition API model into a tables.forms.FormDefinition row. The id and mapLayer
 * become strings, nullable Boolean flags become 1 or 0, and the card, sort and filter configs are
 * read from the nested definition, staying null when it is absent.
 */
package com.welvavex.unity.api.model

/**
 * A mapLayer of -1 is stored as null, and any other value is stored as its string. A flag gives 1
 * only when it is true, so null and false both give 0. geometryType is always 1, which
 * convertGeometryTypeToEsriGeometryType(Int) reads as Point.
 */
fun FormDefinition.transform() : tables.forms.FormDefinition = tables.forms.FormDefinition(
    localFormId = this.id.toString(),
    description = this.description.orEmpty(),
    mapLayer = if (this.mapLayer == -1L) null else this.mapLayer.toString(),
    postLoad = this.postLoad,
    preSave = this.preSave,
    allowClone = if(this.isCloneable == true) 1 else 0,
    onAttributeChanged = this.onAttributeChanged,
    name = this.name,
    allowDataDeletion = if(this.isDataDeletable == true) 1 else 0,
    externalId = this.externalId,
    formType = this.formType,
    cardConfig = this.definition?.cardConfig,
    sortConfig = this.definition?.sortConfig,
    filterConfig = this.definition?.filterConfig,
    attachmentTable = this.attachmentConfiguration,
    isScoringEnabled = if(this.isScoringEnabled == true) 1 else 0,
    isBulkData = if(this.isBulkData == true) 1 else 0,
    tiltTolerance = this.tiltTolerance,
    accuracyTolerance = this.accuracyTolerance,
    disableDigitization = if(this.disableDigitization == true) 1 else 0,
    displayAttribute = this.displayAttribute,
    geometryType = 1,
    configVersion = this.version
)
