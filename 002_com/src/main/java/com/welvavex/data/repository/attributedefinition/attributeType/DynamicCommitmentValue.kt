package com.welvavex.data.repository.attributedefinition.attributeType

/**
 * Value of a dynamic commitment field.
 *
 * @property commitmentId The commitment id.
 * @property items The items of the commitment.
 */
data class DynamicCommitmentValue(
    val commitmentId: String?,
    val items: Any?
)
