/*
 * Decodes a popup's JSON "fieldInfos" array into a list of per-field settings.
 */
package com.welvavex.data.repository.map.esri

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MapLayerPopupInfo(
    @SerialName("fieldInfos")
    val fieldInfos:List<MapLayerFieldInfo>
)
