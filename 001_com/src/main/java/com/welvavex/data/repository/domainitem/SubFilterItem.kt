/*
 * Serializable record holding an id of any type, optional text and a checked flag.
 */
package com.welvavex.data.repository.domainitem

import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
data class SubFilterItem(
    @Contextual
    val id: Any?,
    val text: String?,
    val isChecked: Boolean = true
)
