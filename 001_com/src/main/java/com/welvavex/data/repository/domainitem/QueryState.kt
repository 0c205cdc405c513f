/*
 * Immutable per-query state; change it by copying with new values.
 */
package com.welvavex.data.repository.domainitem

data class QueryState(
    val queryId: Long = 0L,
    val title: String = "",
    val isSelected: Boolean = false,
    val downloadStatus: DownloadStatus = DownloadStatus.DOWNLOADED,
    val count: String = "--",
    val clearActivityInProgress: Boolean = false,
)
