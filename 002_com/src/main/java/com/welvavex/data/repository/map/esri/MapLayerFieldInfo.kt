/*
 * Holds one field's popup settings; kotlinx.serialization maps each property to the JSON key of
 * the same name, and all four keys are required.
 */
package com.welvavex.data.repository.map.esri

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MapLayerFieldInfo(
    @SerialName("fieldName")
    val fieldName: String,
    @SerialName("isEditable")
    val isEditable: Boolean,
    @SerialName("label")
    val label: String,
    @SerialName("visible")
    val visible: Boolean
)
