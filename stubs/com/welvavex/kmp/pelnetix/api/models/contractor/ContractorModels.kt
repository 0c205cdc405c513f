// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.models):
// contractor models.

package com.welvavex.kmp.pelnetix.api.models.contractor

import kotlinx.serialization.Serializable

@Serializable
data class ContractorBase(
    var contractorSid: Int? = null,
    var contractorName: String? = null,
)
