/*
 * Holds only detail actions, with no list or context-action lists.
 */
package com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig

data class QuickActions(val detailActions: List<QuickActionItem>)
