/*
 * Immutable per-query state whose defaults describe an unselected, downloaded entry showing count
 * "--".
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
) {
    /**
     * Depends only on shared GlobalState, not on this instance's fields.
     */
    fun isGisQuery(): Boolean = GlobalState.isAssetClassification()
}
