// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.models):
// universal custom field requests.

package com.welvavex.kmp.pelnetix.api.models.universalcustomfield

import kotlinx.serialization.Serializable

@Serializable
data class ByTypeApiRequest(
    val domainIds: List<Int>? = null,
    val tableTypes: List<Int>? = null,
)
