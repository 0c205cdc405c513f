package com.welvavex.data.sync.cityworkssync.workorders

import kotlinx.serialization.Serializable

/**
 * Both fields lack defaults, so decoding fails when either is absent.
 */
@Serializable
internal data class DeletedAssetModel(
    val entityUid: String,
    val entityType: String
)
