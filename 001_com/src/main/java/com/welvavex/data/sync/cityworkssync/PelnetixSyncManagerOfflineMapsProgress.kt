package com.welvavex.data.sync.cityworkssync

import com.welvavex.data.sync.common.BaseSyncManager
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text

/**
 * Shows the offline maps download progress in the sync progress display.
 */
internal suspend fun BaseSyncManager.showOfflineMapsDownloadProgress(chunkCount: Int) {
    // chunkCount is substituted as the format argument of the localised progress string.
    val progressText = text(SharedRes.strings.sync_downloading_offline_maps_with_progress, chunkCount)
    syncProgress.showSyncProgress(progressText)
}
