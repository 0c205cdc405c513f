/*
 * Four status values for child attribute items, plus shared string keys for item status, item id,
 * comment ids, author name, creation date and public visibility.
 */
package com.welvavex.data.repository.attributedefinition

enum class ChildAttributeStatus(
) {
    ADDED, SYNCED, EDITED, DELETED,
}

internal const val MULTI_ATTRIBUTE_ITEM_STATUS_KEY = "_status"

internal const val MULTI_ATTRIBUTE_ITEM_ID_KEY = "_id"

internal const val COMMENT_ID_KEY = "comment_id"

internal const val PARENT_COMMENT_ID_KEY = "parent_comment_id"

internal const val AUTHOR_NAME = "author_name"

internal const val DATE_CREATED = "date_created"

internal const val IS_PUBLIC = "is_public"
