package com.welvavex.unity.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so JSON missing any of these keys still decodes and callers must
 * null-check each value. The status key is "_status", with a leading underscore.
 */
@Serializable
data class CommentsJson(
    /**
     * The display name of the author.
     */
    @SerialName("author_name")
    var authorName: String? = null,
    /**
     * Comment Text.
     */
    @SerialName("comments_comment")
    var comment: String? = null,
    /**
     * Unique ID of Comment.
     */
    @SerialName("comment_id")
    var commentId: Long? = null,
    /**
     * Text description of comment status.
     */
    @SerialName("_status")
    var commentStatus: String? = null,
    /**
     * Date comment was added.
     */
    @SerialName("date_created")
    var dateCreated: String? = null,
    /**
     * Flag indicating public or private.
     */
    @SerialName("is_public")
    var isPublic: Boolean? = null,
    /**
     * ID of comment this comment is responding to
     */
    @SerialName("parent_comment_id")
    var parentCommentId: Long? = null
)
