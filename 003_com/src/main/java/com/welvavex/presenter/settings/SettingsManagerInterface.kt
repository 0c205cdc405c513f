/*
 * Contract for reading and writing app and user settings. Most getters are suspend functions that
 * return Flows, so callers collect values that may be emitted more than once. The key-based
 * accessors at the end instead read single values synchronously, with a default supplied by the
 * caller.
 */
package com.welvavex.presenter.settings

import kotlinx.coroutines.flow.Flow
import tables.user.UserAccount

interface SettingsManagerInterface {
    fun isUserLoggedIn() : Boolean
    suspend fun isNewInstall() : Flow<Boolean>
    suspend fun getLoggedInUser(): UserAccount?
    suspend fun getOrganisationName(): String?

    suspend fun getLastSyncTimestamp(userId: String, subModule: String = "config"): Flow<Long?>

    /**
     * Takes Any?, so the key alone does not fix the stored value's type, and null is an accepted
     * value.
     */
    fun setSettingValue(key: String, value: Any?)

    fun deleteSettingValue(key: String)

    fun deleteUserSettingValue(key: String)
    suspend fun getUseMetricUnits(): Flow<Boolean?>
    suspend fun getOnScreenKeyboard(): Flow<Boolean>
    suspend fun getUseWelvavexMobileManager(): Flow<Boolean?>
    suspend fun getPhotoTimestamp(): Flow<Boolean>
    suspend fun getCopyPhotosToDevice(): Flow<Boolean>
    suspend fun getAntennaHeight(): Flow<Double>
    suspend fun getAutoSyncEnabled(): Flow<Boolean>
    suspend fun getAutoSyncOnWiFiOnly(): Flow<Boolean>
    suspend fun getDownloadInterval(): Flow<Long>
    suspend fun getMaxUploadFrequency(): Flow<Long>
    suspend fun getRegularSyncInterval(): Flow<Long>
    suspend fun getDirectoryServerUrl(): Flow<String>
    suspend fun getNetworkSslTrustStore(): Flow<String>
    suspend fun getNetworkSslTrustStoreType(): Flow<String>
    suspend fun getAutoDownloadAttachments(): Flow<Boolean?>
    suspend fun getTheme(): Flow<String>
    suspend fun clearArtifacts()
    suspend fun getCacheCleared(): Flow<Boolean>

    suspend fun getSecureWebmapPromptOnInitialLogin(): Flow<Boolean?>
    suspend fun getEnableWelvavexConnectLogin(): Flow<Boolean>
    suspend fun getEnableConfigSyncOption(): Flow<Boolean>
    suspend fun getEnableSmartFormsSyncOption(): Flow<Boolean>

    /**
     * Not a suspend function, unlike the typed getters, so it can be called to build a Flow
     * outside a coroutine; elements are nullable strings.
     */
    fun getSettingValueFlow(key: String): Flow<String?>

    /**
     * Returns a plain value rather than a Flow, so the caller gets one reading and does not follow
     * later changes.
     */
    fun getSettingBooleanValue(key: String, default: Boolean): Boolean

    fun getSettingStringValue(key: String, default: String): String

    suspend fun getUserTimeoutFlow(): Flow<Long?>
}
