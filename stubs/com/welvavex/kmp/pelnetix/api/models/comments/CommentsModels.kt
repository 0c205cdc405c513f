// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.models):
// comment models and requests.

package com.welvavex.kmp.pelnetix.api.models.comments

import kotlinx.serialization.Serializable

@Serializable
data class AddCommentsRequest(
    val activityId: String? = null,
    val activitySid: Int? = null,
    val type: CommentActivityType? = null,
    val comment: String? = null,
    val public: Boolean? = null,
)

@Serializable
class AddCommentsResponse

@Serializable
enum class CommentActivityType { Inspection, Request, WorkOrder }

@Serializable
data class CommentRecord(
    var comments: String? = null,
    var authorName: String? = null,
    var dateCreated: String? = null,
)

@Serializable
data class CommentsByIdsRequest(
    val activityIds: List<String>? = null,
    val type: CommentActivityType? = null,
    val public: Boolean? = null,
)
