package com.welvavex.data.sync.cityworkssync

import com.welvavex.data.repository.attributedefinition.ChildAttributeStatus

/**
 * Status of a comment in a "cw_comments_json" list. Comments carry the same statuses as the
 * other child items (ADDED, SYNCED, EDITED, DELETED), stored as the constant's name.
 */
typealias CommentsStatus = ChildAttributeStatus
