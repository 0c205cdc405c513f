// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.models):
// case task requests.

package com.welvavex.kmp.pelnetix.api.models.pll.casetask

import kotlinx.serialization.Serializable

@Serializable
data class CaseTaskByIdsApiRequest(
    val caTaskIds: List<Long>? = null,
)

@Serializable
data class CaseTaskSetResultApiRequest(
    val catasksid: Long? = null,
    val result: String? = null,
)

@Serializable
data class CaseTaskUpdateApiRequest(
    val catasksid: Long? = null,
    val locationnotes: String? = null,
    val unit: String? = null,
)
