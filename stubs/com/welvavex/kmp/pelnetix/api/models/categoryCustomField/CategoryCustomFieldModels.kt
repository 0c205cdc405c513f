// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.models):
// category custom field requests.

package com.welvavex.kmp.pelnetix.api.models.categoryCustomField

import kotlinx.serialization.Serializable

@Serializable
data class ByIdsApiRequest(
    val categoryIds: List<Int>? = null,
)
