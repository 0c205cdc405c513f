package com.welvavex.data.sync.cityworkssync

import com.welvavex.data.ConfigDatabaseUtil
import com.welvavex.data.sync.common.BaseSyncManager
import com.welvavex.data.sync.common.SimpleTaskResult
import com.welvavex.data.sync.unitysync.UnityApiConfiguration
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text

// Suspend pull tasks that fetch Pelnetix configuration, preferences, storerooms and
// stock values and store them through the data repository.
private suspend fun BaseSyncManager.pelnetixMapConfigPullTask(userId: String): SimpleTaskResult {
    // An empty Pelnetix base URL skips this task with SUCCESS and no progress message, so a sync
    // without Pelnetix does not fail. Later tasks use the same guard.
    if (UnityApiConfiguration.pelnetixBaseURL.isNotEmpty()) {
        syncProgress.showSyncProgress(text(SharedRes.strings.sync_fetching_pelnetix_map_config))
    } else {
        return SimpleTaskResult.SUCCESS
    }
    pelnetixDataRepository.persistPelnetixApplication(userId)
    // The delete runs before every insert below, so nothing this pass writes is removed by it.
    pelnetixDataRepository.deletePelnetixConfigsReceivedFromUnityServer()
    // Case classifications are written only for permit-licensed setups. Inspection and
    // service-request classifications are always written.
    if (ConfigDatabaseUtil.isPermitLicensed()) {
        pelnetixDataRepository.insertCaseDomainItemClassification()
    }
    pelnetixDataRepository.insertInspectionDomainItemClassification()
    pelnetixDataRepository.insertClassificationAndRelatedConfigs()
    pelnetixDataRepository.insertServiceRequestDomainItemClassification()
    pelnetixDataRepository.insertMapConfig()
    pelnetixDataRepository.downloadMapConfigForUser()
    // SUCCESS is returned only if no repository call threw; exceptions are not caught here.
    return SimpleTaskResult.SUCCESS
}

private suspend fun BaseSyncManager.pelnetixConfigPullTask(): SimpleTaskResult {
    if (UnityApiConfiguration.pelnetixBaseURL.isNotEmpty()) {
        syncProgress.showSyncProgress(text(SharedRes.strings.sync_fetching_pelnetix_config))
    } else {
        return SimpleTaskResult.SUCCESS
    }
    pelnetixDataRepository.downloadAssetGroupsAndEntityTypes()
    pelnetixDataRepository.downloadPelnetixConfig()
    pelnetixDataRepository.fetchAndPersistEmployeePermissions()
    if (ConfigDatabaseUtil.isPermitLicensed()) {
        pelnetixDataRepository.fetchAndPersistCaseUsers()
    }
    return SimpleTaskResult.SUCCESS
}

private suspend fun BaseSyncManager.pelnetixGlobalPreferencePullTask(): SimpleTaskResult {
    if (UnityApiConfiguration.pelnetixBaseURL.isNotEmpty()) {
        syncProgress.showSyncProgress(text(SharedRes.strings.sync_fetching_pelnetix_global_preference))
    } else {
        return SimpleTaskResult.SUCCESS
    }
    pelnetixDataRepository.downloadPelnetixGlobalPreference()
    return SimpleTaskResult.SUCCESS
}

private suspend fun BaseSyncManager.pelnetixDownloadStoreroomDomainsTask(): SimpleTaskResult {
    // Both conditions must hold: a Pelnetix base URL and a storeroom license for the current
    // user. Otherwise the task is skipped with SUCCESS.
    if (UnityApiConfiguration.pelnetixBaseURL.isNotEmpty() && ConfigDatabaseUtil.isStoreroomLicensed(credentialsServiceInterface.userId)) {
        syncProgress.showSyncProgress(text(SharedRes.strings.sync_fetching_pelnetix_storerooms))
    } else {
        return SimpleTaskResult.SUCCESS
    }
    pelnetixDataRepository.downloadStoreroomDomains()
    return SimpleTaskResult.SUCCESS
}

private suspend fun BaseSyncManager.pelnetixDownloadStockValuesForStoreroomTask(): SimpleTaskResult {
    if (UnityApiConfiguration.pelnetixBaseURL.isNotEmpty() && ConfigDatabaseUtil.isStoreroomLicensed(credentialsServiceInterface.userId)) {
        syncProgress.showSyncProgress(text(SharedRes.strings.sync_fetching_pelnetix_storeroom_stock))
    } else {
        return SimpleTaskResult.SUCCESS
    }
    pelnetixDataRepository.downloadStockValuesForStoreroom()
    return SimpleTaskResult.SUCCESS
}
