/*
 * Lists four states for child items, plus constant key names for an item's status and id.
 */
package com.welvavex.data.repository.attributedefinition

enum class ChildAttributeStatus(
) {
    ADDED, SYNCED, EDITED, DELETED,
}

const val MULTI_ATTRIBUTE_ITEM_STATUS_KEY = "_status"
const val MULTI_ATTRIBUTE_ITEM_ID_KEY = "_id"
