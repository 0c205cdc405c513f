// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.models):
// storeroom stock models.

package com.welvavex.kmp.pelnetix.api.models.workorder.storeroom

import kotlinx.serialization.Serializable

@Serializable
data class StorermStock(
    var storerm: String? = null,
    var materialSid: Int? = null,
    var comments: String? = null,
    var maxQuantity: Double? = null,
    var minQuantity: Double? = null,
    var stockOnHand: Double? = null,
)
