/*
 * Serializable domain model carrying a type, name, optional numeric range and coded values.
 */
package com.welvavex.unity.api.model.arcgis

import kotlinx.serialization.Serializable

@Serializable
data class Domain(
    var type: String? = null,
    val name: String? = null,
    var range: List<Double>? = null,
    var codedValues: List<CodedValue>? = null
) {
    /**
     * Exact, case-sensitive comparison; a null type yields false instead of throwing.
     */
    fun isCodedValue(): Boolean = "codedValue" == type
}
