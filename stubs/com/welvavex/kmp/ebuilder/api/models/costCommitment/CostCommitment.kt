// Stands in for the maker's ebuilder API client library (com.welvavex.kmp.ebuilder.api): cost commitment models.
package com.welvavex.kmp.ebuilder.api.models.costCommitment

import kotlinx.serialization.Serializable

/** A commitment line item; read from the server with the first group of fields, sent back with the second. */
@Serializable
data class DynamicCommitmentItem(
    val commitmentItemId: String = "",
    val dynamicLineItemId: String? = null,
    val itemNumber: String = "",
    val description: String = "",
    val quantity: Double = 0.0,
    val amount: Double = 0.0,
    val unitCost: Double = 0.0,
    val units: String? = null,
    val customFieldValues: List<CustomFieldValue> = emptyList(),
    val type: String? = null,
    val lineNumber: Int? = null,
    val lineItemID: String? = null,
    val commitmentJobID: String? = null,
    val unitPrice: Double? = null,
    val unitQuantity: String? = null,
)

@Serializable
data class CustomFieldValue(
    val customFieldId: String = "",
    val value: String? = null,
    val fieldId: String = "",
    val fieldName: String = "",
    val fieldValue: String = "",
)

@Serializable
data class CostCommitment(
    val id: String = "",
    val number: String = "",
    val description: String = "",
    val company: String = "",
    val currentContractValue: Double = 0.0,
)

@Serializable
data class CostCommitmentDetail(
    val id: String = "",
    val number: String? = null,
    val commitmentType: String? = null,
    val status: String? = null,
    val created: String? = null,
    val amountRetain: Double? = null,
    val unitCostOptions: String? = null,
    val lineItems: List<CommitmentLineItem> = emptyList(),
)

@Serializable
data class CommitmentLineItem(
    val id: String = "",
    val commitmentItemId: String = "",
    val itemNumber: String = "",
    val description: String = "",
    val unitCost: Double = 0.0,
    val units: String? = null,
)
