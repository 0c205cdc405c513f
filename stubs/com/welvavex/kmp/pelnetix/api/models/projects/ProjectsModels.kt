// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.models):
// project requests.

package com.welvavex.kmp.pelnetix.api.models.projects

import kotlinx.serialization.Serializable

@Serializable
data class QuickViewApiRequest(
    val domainIds: List<Int>? = null,
)
