/*
 * Holds one query row's display state as an immutable value with ready-made defaults.
 */
package com.welvavex.data.repository.domainitem

import com.welvavex.data.GlobalState

data class QueryState(
    val queryId: Long = 0,
    val title: String = "",
    val isSelected: Boolean = false,
    val downloadStatus: DownloadStatus = DownloadStatus.DOWNLOADED,
    val count: String = "--",
    val showCountText: Boolean = true,
    val clearActivityInProgress: Boolean = false,
    val isNone: Boolean = false,
    val classificationId: String? = null
){
    /**
     * Recomputed from GlobalState on each read, ignoring this row's classificationId, so all rows
     * give the same answer at once.
     */
    val isGisQuery get() = GlobalState.isAssetClassification()
}
