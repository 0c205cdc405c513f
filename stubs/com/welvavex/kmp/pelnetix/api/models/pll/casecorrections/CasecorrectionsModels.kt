// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.models):
// case correction requests.

package com.welvavex.kmp.pelnetix.api.models.pll.casecorrections

import com.welvavex.kmp.pelnetix.api.models.pll.FilterCondition
import kotlinx.serialization.Serializable

@Serializable
data class CaseCorrectionsAddCaCorrCommentApiRequest(
    val caobjectid: Long? = null,
    val cacorrectionsid: Long? = null,
    val comment: String? = null,
    val parentcommentid: Long? = null,
)

@Serializable
data class CaseCorrectionsByCaTaskIdsApiRequest(
    val caTaskIds: List<Long>? = null,
)

@Serializable
data class CaseCorrectionsGetCaCorrCommentsApiRequest(
    val filters: List<FilterCondition>? = null,
)

@Serializable
data class CaseCorrectionsUpdateApiRequest(
    val cacorrectionsid: Long? = null,
    val corrstatusid: Long? = null,
)
