/*
 * Converts an API form definition into a tables.forms.FormDefinition row, turning the id and map
 * layer into strings and each nullable flag into a 1L/0L integer.
 */
package com.welvavex.unity.api.model

/**
 * Flags are tested with == true, so both null and false give 0L. A null description becomes "".
 * The card, sort and filter configs are null when definition is null.
 */
fun FormDefinition.transform() = tables.forms.FormDefinition(
    _id = id.toString(),
    description = this.description ?: "",
    // -1 means no map layer is assigned
    maplayer_id = if (mapLayer == -1L) null else mapLayer.toString(),
    postload = this.postLoad,
    presave = this.preSave,
    cloneable = if (this.isCloneable == true) 1L else 0L,
    onattributechanged = this.onAttributeChanged,
    name = this.name,
    datadeletable = if (this.isDataDeletable == true) 1L else 0L,
    externalid = this.externalId,
    form_type = this.formType,
    card_config = this.definition?.cardConfig,
    sort_config = this.definition?.sortConfig,
    filter_config = this.definition?.filterConfig,
    attachment_config = this.attachmentConfiguration,
    scoring_enabled = if (this.isScoringEnabled == true) 1L else 0L,
    bulk_data = if (this.isBulkData == true) 1L else 0L,
    tilt_tolerance = this.tiltTolerance,
    accuracy_tolerance = this.accuracyTolerance,
    disable_digitization = if (this.disableDigitization == true) 1L else 0L,
    display_attribute = this.displayAttribute,
    geometryType = 1,
    version = this.version
)
