/*
 * Enum mapping each comment attribute to its lowercase string key used by sync.
 */
package com.welvavex.data.sync.ebuildersync

enum class CommentCoreAttributes(val value: String) {
    CommentText("comment_text"),
    CommentID("comment_id"),
    CommentDate("comment_date"),
    CommentUserName("comment_username"),
    CommentIsPrivate("comment_isPrivate"),
    CommentFiles("comment_files"),
}
