package com.welvavex.data.sync.cityworkssync

import com.welvavex.data.sync.common.BaseSyncManager
import com.welvavex.data.sync.common.SimpleTaskResult
import com.welvavex.data.sync.unitysync.UnityApiConfiguration
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private suspend fun BaseSyncManager.pelnetixRelatedActivitiesPullTask(): SimpleTaskResult {
    // An empty base URL skips the fetch and still reports success.
    if (UnityApiConfiguration.pelnetixBaseURL.isEmpty()) return SimpleTaskResult.SUCCESS

    syncProgress.showSyncProgress(SharedRes.strings.sync_fetching_pelnetix_relatedactivities.text())
    // The fetch result is not inspected; the task always reports success.
    pelnetixDataRepository.fetchAndPersistRelatedActivities()
    return SimpleTaskResult.SUCCESS
}

private fun BaseSyncManager.downloadOfflineMapsLambda2(index: Int) {
    // Returns at once; the download runs in a fresh scope on Dispatchers.Default, so no caller's
    // cancellation reaches it.
    CoroutineScope(Dispatchers.Default).launch {
        downloadOfflineMapsCoroutine(index)
    }
}
