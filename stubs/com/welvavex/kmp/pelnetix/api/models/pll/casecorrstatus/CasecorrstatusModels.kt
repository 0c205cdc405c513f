// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.models):
// case correction status requests.

package com.welvavex.kmp.pelnetix.api.models.pll.casecorrstatus

import kotlinx.serialization.Serializable

@Serializable
data class CaseCorrStatusByCaCorrectionsIdsApiRequest(
    val caCorrectionsIds: List<Long>? = null,
)
