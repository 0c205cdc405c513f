// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.models):
// case and case task comment requests.

package com.welvavex.kmp.pelnetix.api.models.pll.casetaskcomments

import kotlinx.serialization.Serializable

@Serializable
data class CaseObjectCommentsAddApiRequest(
    val caObjectId: Long? = null,
    val commentText: String? = null,
)

@Serializable
data class CaseObjectCommentsByCaObjectIdsApiRequest(
    val caObjectIds: List<Long>? = null,
)

@Serializable
data class CaseTaskCommentsAddApiRequest(
    val caTaskId: Long? = null,
    val commentText: String? = null,
)

@Serializable
data class CaseTaskCommentsByCaTaskIdsApiRequest(
    val caTaskIds: List<Long>? = null,
)
