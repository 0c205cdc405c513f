package com.welvavex.presenter.settings

import kotlinx.coroutines.flow.Flow
import tables.user.UserAccount

/**
 * Exposes configuration values through flows.
 */
interface SettingsManagerInterface {
    /**
     * Plain synchronous check, unlike most members here, which return flows.
     */
    fun isUserLoggedIn(): Boolean

    /**
     * Returns a [Flow] which emits a [Boolean] indicating whether this is a new install.
     */
    suspend fun isNewInstall(): Flow<Boolean>

    /**
     * May return null, so callers must handle the case where no user account is found.
     */
    suspend fun getLoggedInUser(): UserAccount?

    suspend fun getOrganisationName(): String?

    /**
     * Get the last sync timestamp for a given user and subModule
     *
     * @param userId The User ID to retrieve sync details for.
     * @param subModule The subModuleType to retrieve sync details for.
     *
     * @return a [Flow] which will emit the last sync timestamp for the specified
     * [userId] and [subModule]
     */
    suspend fun getLastSyncTimestamp(userId: String, subModule: String = "config"): Flow<Long>

    /**
     * Set a configuration value.
     * @param key property to set
     * @param value data to associate with the property.
     */
    fun setSettingValue(key: String, value: Any)

    /**
     * Removes the value stored under key; user-level values have their own delete through
     * deleteUserSettingValue.
     */
    fun deleteSettingValue(key: String)

    /**
     * User-level counterpart of deleteSettingValue.
     */
    fun deleteUserSettingValue(key: String)

    /**
     * Returns a [Flow] which emits a [Boolean] indicating whether Metric units should be
     * configured for the current user.
     */
    suspend fun getUseMetricUnits() : Flow<Boolean>

    /**
     * Returns a [Flow] which emits a [Boolean] indicating whether On Screen Keyboard
     * should be enabled for the current user.
     */
    suspend fun getOnScreenKeyboard() : Flow<Boolean>

    /**
     * Returns a [Flow] which emits a [Boolean] indicating whether Welvavex Mobile Manager
     * should be used for the current user.
     */
    suspend fun getUseWelvavexMobileManager() : Flow<Boolean>

    /**
     * Returns a [Flow] which emits a [Boolean] indicating whether photos should be stamped
     * with date/time for the current user.
     */
    suspend fun getPhotoTimestamp() : Flow<Boolean>

    /**
     * Returns a [Flow] which emits a [Double] indicating the antenna height
     * for the current user.
     */
    suspend fun getAntennaHeight() : Flow<Double>

    /**
     * Returns a flow indicating whether or not auto sync is enabled for the current user.
     */
    suspend fun getAutoSyncEnabled(): Flow<Boolean>

    /**
     * Returns a flow indicating whether or not auto sync on wi-fi only is enabled for the current user.
     */
    suspend fun getAutoSyncOnWiFiOnly(): Flow<Boolean>

    /**
     * Returns a flow indicating the download interval.
     */
    suspend fun getDownloadInterval(): Flow<Long>

    /**
     * Returns a flow indicating the max upload frequency.
     */
    suspend fun getMaxUploadFrequency(): Flow<Long>

    /**
     * Returns a flow indicating the regular sync interval.
     */
    suspend fun getRegularSyncInterval(): Flow<Long>


    /**
     * Returns a flow indicating the server URL used for the directory service.
     */
    suspend fun getDirectoryServerUrl(): Flow<String>

    /**
     * Return the trust store that is set for the network.
     */
    suspend fun getNetworkSslTrustStore(): Flow<String>

    /**
     * Returns the type of the trust store that is set for the network.
     */
    suspend fun getNetworkSslTrustStoreType(): Flow<String>

    /**
     * Returns a flow indicating whether attachments should be auto downloaded.
     */
    suspend fun getAutoDownloadAttachments(): Flow<Boolean>

    /**
     * Emits the theme as a raw String; callers interpret its value.
     */
    suspend fun getTheme(): Flow<String>

    /**
     * Deletes local artifacts from the directory that contains all cached or downloaded artifacts.
     */
    suspend fun clearArtifacts()

    /**
     * Returns a [Flow] that emits `true` if the cache has been cleared, and `false` otherwise.
     *
     * @return A [Flow] of [Boolean] indicating the cache clear status.
     */
    suspend fun getCacheCleared(): Flow<Boolean>

    /**
     * The flow emits a nullable Boolean, so null is a separate state that callers must handle
     * apart from false.
     */
    suspend fun getSecureWebmapPromptOnInitialLogin(): Flow<Boolean?>

    /**
     * Unlike setSettingValue, this suspends and must be called from a coroutine.
     */
    suspend fun setUserSettingValue(key: String, value: Any)

    /**
     * Also emits nullable values; treat null separately from false.
     */
    suspend fun getEnableWelvavexConnectLogin(): Flow<Boolean?>
}
