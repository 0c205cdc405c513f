/*
 * Holds detail, domain-item context and list quick actions; when decoded with
 * kotlinx.serialization all three lists are required, while a missing showViewOnMap becomes false.
 */
package com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig

import kotlinx.serialization.Serializable

@Serializable
data class QuickActionConfig(
    val detailActions: List<QuickActionItem>,
    val domainItemContextActions: List<QuickActionItem>,
    val listActions: List<QuickActionItem>,
    val showViewOnMap: Boolean = false
)
