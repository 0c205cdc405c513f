/*
 * Identifies where a picked document belongs: an activity attachment, an activity field, or one
 * comment.
 */
package com.welvavex.data.repository.util

sealed class DocumentActionTarget {
    data object ActivityAttachmentDocument : DocumentActionTarget()
    class ActivityFieldDocument(val columnName: String? = null, val attributeDefinitionId: String? = null) : DocumentActionTarget()
    class ActivityCommentDocument(val commentId: Long) : DocumentActionTarget()
}
