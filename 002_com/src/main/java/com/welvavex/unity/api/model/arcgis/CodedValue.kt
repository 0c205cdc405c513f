package com.welvavex.unity.api.model.arcgis

import kotlinx.serialization.Serializable

/**
 * One entry of an ArcGIS coded value domain: the stored code and its display name.
 */
@Serializable
data class CodedValue(
    val name: String? = null,
    val code: String? = null
)
