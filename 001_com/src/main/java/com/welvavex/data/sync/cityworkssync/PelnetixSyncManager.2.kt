package com.welvavex.data.sync.cityworkssync

import com.welvavex.data.sync.common.BaseSyncManager
import com.welvavex.data.sync.common.SimpleTaskResult
import com.welvavex.data.sync.unitysync.UnityApiConfiguration
import com.welvavex.kmp.oauth.OAuthType
import com.welvavex.kmp.oauth.loginAuthConfig
import com.welvavex.kmp.util.info
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text

/*
* Performs TID integration login for Pelnetix
 *
 * Only runs when the login auth type is TID; otherwise it succeeds straight away.
 *
 * @receiver The base sync manager context
 * @return SimpleTaskResult indicating success or failure
 */
suspend fun BaseSyncManager.performTidIntegrationLogin(): SimpleTaskResult {
    // Non-TID logins need no integration login, so SUCCESS lets the sync carry on.
    if (loginAuthConfig.authType != OAuthType.TID) {
        return SimpleTaskResult.SUCCESS
    }
    syncProgress.showSyncProgress(text(SharedRes.strings.sync_perform_integration_login))
    val response = pelnetixDataRepository.performIntegrationLogin()
    return if (response) SimpleTaskResult.SUCCESS
    else SimpleTaskResult.FAILURE.apply {
        message = text(SharedRes.strings.integration_login_failed)
    }
}/**
 * Checks offline map areas in Pelnetix
 *
 * This method checks the available offline map areas from the Pelnetix repository.
 *
 * @receiver The base sync manager context
 * @return SimpleTaskResult indicating success
 */
private suspend fun BaseSyncManager.checkOfflineMapAreas(): SimpleTaskResult {
    syncProgress.showSyncProgress(text(SharedRes.strings.sync_initialising_pelnetix_sync))
    pelnetixDataRepository.checkOfflineMapAreas()
    // Always SUCCESS; the check's outcome does not change this step's result.
    return SimpleTaskResult.SUCCESS
}

/**
 * Downloads offline maps in Pelnetix
 *
 * This method downloads offline maps for the current user from the Pelnetix repository.
 *
 * @receiver The base sync manager context
 * @return SimpleTaskResult indicating success
 */
private suspend fun BaseSyncManager.downloadOfflineMaps(): SimpleTaskResult {
    syncProgress.showSyncProgress(text(SharedRes.strings.sync_downloading_offline_maps))
    // Each progress update is forwarded together with this manager so the sync UI can report
    // download progress.
    pelnetixDataRepository.downloadOfflineMapsForUser(false) {
        downloadOfflineMapsProgress(this, it)
    }
    return SimpleTaskResult.SUCCESS
}

/**
 * Callback function executed after Pelnetix sync completes
 *
 * It clears temporary cache data from the repository.
 *
 * @receiver The base sync manager context
 * @return SimpleTaskResult indicating success
 */
private fun BaseSyncManager.onSynComplete(): SimpleTaskResult {
    // Not suspending, so the cache is cleared synchronously on the calling thread.
    pelnetixDataRepository.clearTempCache()
    return SimpleTaskResult.SUCCESS
}

/**
 * Initializes Pelnetix sync
 *
 * This method initializes the Pelnetix sync process by setting up the Pelnetix configuration.
 *
 * @receiver The base sync manager context
 * @return SimpleTaskResult indicating success
 */
private suspend fun BaseSyncManager.initPelnetixSync(): SimpleTaskResult {
    syncProgress.showSyncProgress(text(SharedRes.strings.sync_initialising_pelnetix_sync))
    pelnetixDataRepository.initPelnetixConfig()
    return SimpleTaskResult.SUCCESS
}/**
 * Gets token payload for Pelnetix
 *
 * This method retrieves the token payload from the Pelnetix repository.
 * Without a network connection it fails without trying.
 *
 * @receiver The base sync manager context
 * @return SimpleTaskResult indicating success or failure
 */
private suspend fun BaseSyncManager.getTokenPayload(): SimpleTaskResult {
    // Reads the connection state once. Offline, this step reports FAILURE rather than being
    // skipped with SUCCESS like the other optional steps.
    if (connectivityUtil.isConnected().value) {
        syncProgress.showSyncProgress(text(SharedRes.strings.sync_initialising_pelnetix_sync))
        return if (pelnetixDataRepository.getTokenPayload()) SimpleTaskResult.SUCCESS else SimpleTaskResult.FAILURE
    } else {
        info("No network connection, skipping getTokenPayload")
        return SimpleTaskResult.FAILURE
    }
}

/**
 * Checks Pelnetix licenses
 *
 * This method downloads the Pelnetix user details and checks if the user has valid Pelnetix licenses.
 * Succeeds without checking when no Pelnetix base URL is configured.
 *
 * @receiver The base sync manager context
 * @return SimpleTaskResult indicating success or failure
 */
private suspend fun BaseSyncManager.checkPelnetixLicenses(): SimpleTaskResult {
    // An empty Pelnetix base URL means there are no licences to check, so the step passes.
    if (UnityApiConfiguration.pelnetixBaseURL.isNotEmpty()) {
        syncProgress.showSyncProgress(text(SharedRes.strings.sync_fetching_pelnetix_licenses))
        pelnetixDataRepository.downloadPelnetixUserDetails()

        // Only an active licence gives SUCCESS. FAILURE here carries no message, unlike the
        // integration-login failure.
        val licenceActive = pelnetixDataRepository.checkPelnetixLicenses()
        if (licenceActive) {
            return SimpleTaskResult.SUCCESS
        }
        return SimpleTaskResult.FAILURE
    } else {
        return SimpleTaskResult.SUCCESS
    }

}
