// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.models):
// work order contract models.

package com.welvavex.kmp.pelnetix.api.models.workorder.contract

import kotlinx.serialization.Serializable

@Serializable
data class ContractBase(
    var contractId: Int? = null,
    var contractNumber: String? = null,
)
