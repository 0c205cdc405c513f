/*
 * Holds one form record as decoded from or encoded to JSON with kotlinx.serialization, with each
 * property bound to the key named in its SerialName. Only id has no default, so it is the only key
 * that must be present when decoding. Every other missing key takes the default written beside its
 * property. The nested AttributeDefinition, AttributeDisplayGroup and Definition values are
 * decoded through their own serializers.
 */
package com.welvavex.unity.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Nullable flags that default to false, such as isCloneable, read a missing key as false but an
 * explicit JSON null as null. Flags that default to null, such as isBulkData, cannot tell those
 * two cases apart. A missing map_layer key gives mapLayer the value -1L, and that key is the only
 * one written in snake case.
 */
@Serializable
data class FormDefinition (

    @SerialName(value = "id")
    var id: Long,

    @SerialName(value = "description")
    var description: String? = null,

    @SerialName(value = "version")
    var version: Long? = null,

    @SerialName(value = "content")
    var content: String? = null,

    @SerialName(value = "exportable")
    var exportable: Boolean = false,

    @SerialName(value = "isActive")
    var isActive: Boolean = false,

    @SerialName(value = "map_layer")
    var mapLayer: Long = -1L,

    @SerialName(value = "postLoad")
    var postLoad: String? = null,

    @SerialName(value = "preSave")
    var preSave: String? = null,

    @SerialName(value = "attributeDefinitions")
    var attributeDefinitions: List<AttributeDefinition> = listOf(),

    @SerialName(value = "attributeDisplayGroups")
    var attributeDisplayGroups: List<AttributeDisplayGroup> = listOf(),

    /* Indicates whether the form allows cloning. */
    @SerialName(value = "isCloneable")
    var isCloneable: Boolean? = false,

    @SerialName(value = "onAttributeChanged")
    var onAttributeChanged: String? = null,

    @SerialName(value = "name")
    var name: String? = null,

    /* Indicates whether the form allows data deletion. */
    @SerialName(value = "isDataDeletable")
    var isDataDeletable: Boolean? = false,

    @SerialName(value = "externalId")
    var externalId: String? = null,

    @SerialName(value = "attachmentConfiguration")
    var attachmentConfiguration: String? = null,

    @SerialName(value = "isScoringEnabled")
    var isScoringEnabled: Boolean? = null,

    /* Indicates whether the form allows bulk data mode. */
    @SerialName(value = "isBulkData")
    var isBulkData: Boolean? = null,

    @SerialName(value = "tiltTolerance")
    var tiltTolerance: String? = null,

    @SerialName(value = "accuracyTolerance")
    var accuracyTolerance: String? = null,

    /* Indicates whether digitization is disabled. */
    @SerialName(value = "disableDigitization")
    var disableDigitization: Boolean? = false,

    @SerialName(value = "displayAttribute")
    var displayAttribute: String? = null,

    @SerialName(value = "definition")
    var definition: Definition? = null,

    @SerialName(value = "formType")
    var formType: String? = null

)
