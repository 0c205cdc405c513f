/*
 * Declares the settings operations a presenter depends on: login state, the signed-in account,
 * sync timestamps and individual preferences. Most readers suspend and return a Flow that callers
 * collect, and their nullable element types allow for absent values. The sync timestamp reader
 * defaults subModule to "config".
 */
package com.welvavex.presenter.settings

import kotlinx.coroutines.flow.Flow

import tables.user.UserAccount

interface SettingsManagerInterface {
    /**
     * This does not suspend, so it can be called outside a coroutine.
     */
    fun isUserLoggedIn(): Boolean
    suspend fun isNewInstall(): Flow<Boolean>
    /**
     * The non-null return type means an implementation must yield an account or throw.
     */
    suspend fun getLoggedInUser(): UserAccount
    suspend fun getOrganisationName(): String?
    suspend fun getLastSyncTimestamp(userId: String, subModule: String = "config"): Flow<Long?>
    fun setSettingValue(key: String, value: Any)
    fun deleteSettingValue(key: String)
    /**
     * Setting and deleting app values, and deleting user values, do not suspend, unlike
     * setUserSettingValue.
     */
    fun deleteUserSettingValue(key: String)
    suspend fun getUseMetricUnits(): Flow<Boolean?>
    suspend fun getOnScreenKeyboard(): Flow<Boolean?>
    suspend fun getUseWelvavexMobileManager(): Flow<Boolean?>
    suspend fun getPhotoTimestamp(): Flow<Boolean?>
    suspend fun getAntennaHeight(): Flow<Double?>
    suspend fun getAutoSyncEnabled(): Flow<Boolean?>
    suspend fun getAutoSyncOnWiFiOnly(): Flow<Boolean?>
    suspend fun getDownloadInterval(): Flow<Long?>
    suspend fun getMaxUploadFrequency(): Flow<Long?>
    suspend fun getRegularSyncInterval(): Flow<Long?>
    suspend fun getDirectoryServerUrl(): Flow<String?>
    suspend fun getNetworkSslTrustStore(): Flow<String?>
    suspend fun getNetworkSslTrustStoreType(): Flow<String?>
    suspend fun getAutoDownloadAttachments(): Flow<Boolean?>
    suspend fun getTheme(): Flow<String?>
    suspend fun clearArtifacts()
    suspend fun getCacheCleared(): Flow<Boolean?>
    suspend fun getSecureWebmapPromptOnInitialLogin(): Flow<Boolean?>

    /** Persists a user-scoped setting value. */
    suspend fun setUserSettingValue(key: String, value: Any)
    suspend fun getEnableWelvavexConnectLogin(): Flow<Boolean?>
    suspend fun getEnableConfigSyncOption(): Flow<Boolean?>
    suspend fun getEnableSmartFormsSyncOption(): Flow<Boolean?>
}
