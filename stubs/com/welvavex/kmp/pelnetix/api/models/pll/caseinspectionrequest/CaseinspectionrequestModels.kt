// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.models):
// case inspection request requests.

package com.welvavex.kmp.pelnetix.api.models.pll.caseinspectionrequest

import kotlinx.serialization.Serializable

@Serializable
data class CaseInspectionRequestByCaObjectIdsApiRequest(
    val caObjectIds: List<Long>? = null,
)
