// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.models):
// employee requests.

package com.welvavex.kmp.pelnetix.api.models.employee

import kotlinx.serialization.Serializable

@Serializable
data class ByIdsApiRequest(
    val employeeSids: List<Int>? = null,
)
