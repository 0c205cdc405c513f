/*
 * Serializable pairing of an action label with its position in a list.
 */
package com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig

import kotlinx.serialization.Serializable

@Serializable
 data class QuickActionItem(val action: String, val sortOrder: Int)
