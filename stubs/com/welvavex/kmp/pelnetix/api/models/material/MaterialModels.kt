// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.models):
// material requests.

package com.welvavex.kmp.pelnetix.api.models.material

import kotlinx.serialization.Serializable

@Serializable
data class ByIdsApiRequest(
    val materialIds: List<Int>? = null,
)
