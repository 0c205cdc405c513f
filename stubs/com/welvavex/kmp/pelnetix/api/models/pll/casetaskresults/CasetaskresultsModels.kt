// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.models):
// case task result requests.

package com.welvavex.kmp.pelnetix.api.models.pll.casetaskresults

import kotlinx.serialization.Serializable

@Serializable
data class CaseTaskResultsByCaTaskIdsApiRequest(
    val caTaskIds: List<Long>? = null,
)
