/*
 * Serializable pair of labels; getLabel returns addLabel when isAdd is true, else editLabel.
 */
package com.welvavex.data.repository.attributedefinition

import kotlinx.serialization.Serializable

@Serializable
data class AddEditLabels(
    val addLabel: String,
    val editLabel: String
) {
    fun getLabel(isAdd: Boolean): String = if (isAdd) addLabel else editLabel
}
