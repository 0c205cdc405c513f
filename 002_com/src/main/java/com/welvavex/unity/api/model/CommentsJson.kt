/*
 * Serializable comment text and status, read from the JSON keys comments_comment and _status.
 */
package com.welvavex.unity.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CommentsJson(
    @SerialName("comments_comment")
    var comment: String? = null,
    @SerialName("_status")
    var commentStatus: String? = null,
)
