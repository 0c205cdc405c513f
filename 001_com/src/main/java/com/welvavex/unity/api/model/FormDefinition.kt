package com.welvavex.unity.api.model

/**
 * Maps the API model to the table row: nullable flags become 1L only when true, so null is stored
 * as 0L; ids become strings, and a missing description becomes an empty string.
 */
fun FormDefinition.transform() = tables.forms.FormDefinition(
    id = id.toString(),
    description = this.description ?: "",
    // -1 means no map layer is assigned
    mapLayer = if (mapLayer == -1L) null else mapLayer.toString(),
    postLoad = this.postLoad,
    preSave = this.preSave,
    cloneable = if (this.isCloneable == true) 1L else 0L,
    onAttributeChanged = this.onAttributeChanged,
    name = this.name,
    dataDeletable = if (this.isDataDeletable == true) 1L else 0L,
    externalId = this.externalId,
    formType = this.formType,
    cardConfig = this.definition?.cardConfig,
    sortConfig = this.definition?.sortConfig,
    filterConfig = this.definition?.filterConfig,
    attachmentConfig = this.attachmentConfiguration,
    scoringEnabled = if (this.isScoringEnabled == true) 1L else 0L,
    allowBulkData = if (this.isBulkData == true) 1L else 0L,
    tiltTolerance = this.tiltTolerance,
    accuracyTolerance = this.accuracyTolerance,
    digitizationDisabled = if (this.disableDigitization == true) 1L else 0L,
    displayAttribute = this.displayAttribute,
    version = this.version
)
