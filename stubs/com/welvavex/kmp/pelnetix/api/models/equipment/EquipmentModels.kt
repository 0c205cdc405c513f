// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.models):
// equipment requests.

package com.welvavex.kmp.pelnetix.api.models.equipment

import kotlinx.serialization.Serializable

@Serializable
data class ByIdsApiRequest(
    val equipmentIds: List<Int>? = null,
)
