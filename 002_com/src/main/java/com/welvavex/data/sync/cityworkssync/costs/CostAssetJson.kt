/*
 * Serializable entity type and uid pair; missing keys decode as empty strings.
 */
package com.welvavex.data.sync.cityworkssync.costs

import kotlinx.serialization.Serializable

@Serializable
data class CostAssetJson(
    var entityType: String? = "",
    var entityUid: String? = ""
)
