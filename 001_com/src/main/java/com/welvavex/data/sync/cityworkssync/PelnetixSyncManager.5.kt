package com.welvavex.data.sync.cityworkssync

import com.welvavex.data.ConfigDatabaseUtil
import com.welvavex.data.sync.common.BaseSyncManager
import com.welvavex.data.sync.common.SimpleTaskResult
import com.welvavex.data.sync.unitysync.UnityApiConfiguration
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text

/*
 * Suspending sync tasks that show a progress message and then run one Pelnetix
 * upload or fetch through the sync manager's repository. Each task is skipped
 * when no Pelnetix base URL is configured.
 */

private suspend fun BaseSyncManager.pelnetixWorkActivitiesUpload(): SimpleTaskResult {
    if (UnityApiConfiguration.pelnetixBaseURL.isNotEmpty()) {
        syncProgress.showSyncProgress(text(SharedRes.strings.sync_pushing_pelnetix_activities))
    } else {
        // A missing Pelnetix URL counts as success, so skipping never fails the sync run, and no
        // progress message is shown.
        return SimpleTaskResult.SUCCESS
    }
    pelnetixDataRepository.uploadPelnetixActivities()
    // SUCCESS is returned whenever the call completes. The repository's outcome is not inspected,
    // and any exception it throws leaves this task uncaught.
    return SimpleTaskResult.SUCCESS
}

private suspend fun BaseSyncManager.pelnetixAttachmentPush(): SimpleTaskResult {
    // This follows the same skip rule as the activities upload, with its own progress text.
    if (UnityApiConfiguration.pelnetixBaseURL.isNotEmpty()) {
        syncProgress.showSyncProgress(text(SharedRes.strings.pelnetix_sync_uploading_attachments))
    } else {
        return SimpleTaskResult.SUCCESS
    }
    pelnetixDataRepository.uploadPelnetixAttachments()
    return SimpleTaskResult.SUCCESS
}

private suspend fun BaseSyncManager.pelnetixSavedQueriesPullTask(): SimpleTaskResult {
    if (UnityApiConfiguration.pelnetixBaseURL.isNotEmpty()) {
        // Saved queries are fetched under the activities progress text rather than a message of
        // their own.
        syncProgress.showSyncProgress(text(SharedRes.strings.sync_fetching_pelnetix_activities))
    } else {
        return SimpleTaskResult.SUCCESS
    }
    pelnetixDataRepository.fetchAndPersistSavedQueries()
    return SimpleTaskResult.SUCCESS
}

// Cases are only fetched when the permit module is licensed.
private suspend fun BaseSyncManager.pelnetixCasePullTask(): SimpleTaskResult {
    // Both checks must pass. With a URL but no permit license, the task reports success without
    // showing a message or fetching cases.
    if (UnityApiConfiguration.pelnetixBaseURL.isNotEmpty() && ConfigDatabaseUtil.isPermitLicensed()) {
        syncProgress.showSyncProgress(text(SharedRes.strings.sync_fetching_pelnetix_cases))
    } else {
        return SimpleTaskResult.SUCCESS
    }
    pelnetixDataRepository.fetchAndPersistCases()
    return SimpleTaskResult.SUCCESS
}

private suspend fun BaseSyncManager.pelnetixInspectionPullTask(): SimpleTaskResult {
    if (UnityApiConfiguration.pelnetixBaseURL.isNotEmpty()) {
        syncProgress.showSyncProgress(text(SharedRes.strings.sync_fetching_pelnetix_inspections))
    } else {
        return SimpleTaskResult.SUCCESS
    }
    pelnetixDataRepository.fetchAndPersistInspections()
    return SimpleTaskResult.SUCCESS
}

private suspend fun BaseSyncManager.pelnetixWorkorderPullTask(): SimpleTaskResult {
    if (UnityApiConfiguration.pelnetixBaseURL.isNotEmpty()) {
        syncProgress.showSyncProgress(text(SharedRes.strings.sync_fetching_pelnetix_workorders))
    } else {
        return SimpleTaskResult.SUCCESS
    }
    pelnetixDataRepository.fetchAndPersistWorkorders()
    return SimpleTaskResult.SUCCESS
}

private suspend fun BaseSyncManager.pelnetixServiceRequestPullTask(): SimpleTaskResult {
    if (UnityApiConfiguration.pelnetixBaseURL.isNotEmpty()) {
        syncProgress.showSyncProgress(text(SharedRes.strings.sync_fetching_pelnetix_servicerequests))
    } else {
        return SimpleTaskResult.SUCCESS
    }
    pelnetixDataRepository.fetchAndPersistServiceRequests()
    return SimpleTaskResult.SUCCESS
}
