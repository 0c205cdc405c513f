/*
 * Serializable record of a deleted asset, holding its entity uid and entity type.
 */
package com.welvavex.data.sync.cityworkssync.workorders

import kotlinx.serialization.Serializable

@Serializable
data class DeletedAssetModel(val entityUid: String, val entityType: String)
