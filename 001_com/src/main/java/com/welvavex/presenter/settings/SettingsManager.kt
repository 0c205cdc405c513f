/*
 * Reads application settings and account details from three SQLDelight databases, the credentials
 * service and preference helpers, and writes settings back through those helpers. Most getters
 * follow one pattern: look up a single key in the global preference table, turn the query into a
 * Flow that re-emits whenever the table changes, map the row or its absence on the IO dispatcher,
 * then parse the stored string. A missing row gives null, and for numbers an unparsable value also
 * gives null. Reads are reactive flows, while writes and deletes are one-shot calls into
 * GlobalPrefUtils or UserPrefUtils.
 */
package com.welvavex.presenter.settings

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.mapToOneOrNull
import com.welvavex.config.ConfigDatabase
import com.welvavex.connect.ConnectDatabase
import com.welvavex.data.GlobalPrefUtils
import com.welvavex.data.GlobalState
import com.welvavex.data.UserPrefUtils
import com.welvavex.data.repository.ConfigDataRepositoryInterface
import com.welvavex.data.repository.UserPreferenceRepositoryInterface
import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import com.welvavex.global.GlobalDatabase
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import org.koin.core.component.inject
import tables.user.UserAccount

/**
 * Combines the repositories and credentials passed in with databases resolved through property
 * delegates, so a database is only obtained the first time a query uses it.
 */
class SettingsManager(
    private val configDataRepository: ConfigDataRepositoryInterface,
    private val userPreferenceRepository: UserPreferenceRepositoryInterface,
    private val credentials: CredentialsServiceInterface
) : SettingsManagerInterface, DbClient {

    /**
     * configDatabase only serves sync timestamps and connectDatabase only the webmap prompt flag,
     * while globalDatabase backs every other database read.
     */
    private val configDatabase: ConfigDatabase by injectDB()
    private val connectDatabase: ConnectDatabase by injectDB()
    private val globalDatabase: GlobalDatabase by inject()

    /**
     * Reads the in-memory GlobalState flag directly, so it neither suspends nor touches a
     * database.
     */
    override fun isUserLoggedIn(): Boolean = GlobalState.loggedIn

    // A new install is one with no device users stored yet
    override suspend fun isNewInstall(): Flow<Boolean> = withContext(Dispatchers.IO) {
        // withContext only covers building the flow. The query runs each time the flow is
        // collected, and the flow emits again whenever the device users table changes.
        globalDatabase.device_UsersQueries.selectAll()
            .asFlow()
            .mapToList(Dispatchers.IO)
            .map { it.isEmpty() }
    }

    /**
     * Returns null without calling the repository when credentials holds no user id.
     */
    override suspend fun getLoggedInUser(): UserAccount? =
        credentials.getUserId()?.let { configDataRepository.fetchUserById(id = it) }

    /**
     * Unlike the flow getters, this is a single read of the stored preference and does not update
     * later.
     */
    override suspend fun getOrganisationName(): String? =
        GlobalPrefUtils.getStringPref("pk_login_organisation")

    /**
     * Emits null when no sync row matches both userId and subModule, otherwise that row's
     * timestamp, and re-emits on each change to the sync table.
     */
    override suspend fun getLastSyncTimestamp(
        userId: String,
        subModule: String,
    ): Flow<Long?> =
        configDatabase.config_SyncQueries
            .findByUserId(userId, subModule)
            .asFlow()
            .mapToOneOrNull(Dispatchers.IO)
            .map { it?.timestamp }

    /**
     * The value is typed as Any, so how it is stored depends entirely on GlobalPrefUtils.setPref.
     */
    override fun setSettingValue(key: String, value: Any) {
        GlobalPrefUtils.setPref(key, value)
    }

    override fun deleteSettingValue(key: String) {
        GlobalPrefUtils.removePref(key)
    }

    /**
     * Removes the key through UserPrefUtils rather than the global helper that deleteSettingValue
     * uses.
     */
    override fun deleteUserSettingValue(key: String) {
        UserPrefUtils.removePref(key)
    }

    /**
     * toBoolean is true only for "true" in any case, so "TRUE" gives true, "yes" or "1" gives
     * false, and a missing row gives null.
     */
    override suspend fun getUseMetricUnits(): Flow<Boolean?> =
        globalDatabase.globalPreferenceQueries
            .findByKey(key = "pk_units_metric")
            .asFlow()
            .mapToOneOrNull(Dispatchers.IO)
            .map { it?.value?.toBoolean() }

    override suspend fun getOnScreenKeyboard(): Flow<Boolean?> =
        globalDatabase.globalPreferenceQueries
            .findByKey(key = "pk_on_screen_keyboard")
            .asFlow()
            .mapToOneOrNull(Dispatchers.IO)
            .map { it?.value?.toBoolean() }

    override suspend fun getUseWelvavexMobileManager(): Flow<Boolean?> =
        globalDatabase.globalPreferenceQueries
            .findByKey(key = "pk_welvavex_mobile_manager")
            .asFlow()
            .mapToOneOrNull(Dispatchers.IO)
            .map { it?.value?.toBoolean() }

    override suspend fun getPhotoTimestamp(): Flow<Boolean?>  =
        globalDatabase.globalPreferenceQueries
            .findByKey(key = "pk_welvavex_photo_timestamp")
            .asFlow()
            .mapToOneOrNull(Dispatchers.IO)
            .map { it?.value?.toBoolean() }

    override suspend fun getAntennaHeight(): Flow<Double?>  =
        globalDatabase.globalPreferenceQueries
            .findByKey(key = "pk_antenna_height")
            .asFlow()
            .mapToOneOrNull(Dispatchers.IO)
            .map { it?.value?.toDoubleOrNull() }

    override suspend fun getAutoSyncEnabled(): Flow<Boolean?>  =
        globalDatabase.globalPreferenceQueries
            .findByKey(key = "pk_auto_sync_enable")
            .asFlow()
            .mapToOneOrNull(Dispatchers.IO)
            .map { it?.value?.toBoolean() }

    override suspend fun getAutoSyncOnWiFiOnly(): Flow<Boolean?>  =
        globalDatabase.globalPreferenceQueries
            .findByKey(key = "pk_auto_sync_wifi_only")
            .asFlow()
            .mapToOneOrNull(Dispatchers.IO)
            .map { it?.value?.toBoolean() }

    /**
     * The value is parsed with toLongOrNull, so "300" gives 300 but "300.0" or "5m" gives null.
     */
    override suspend fun getDownloadInterval(): Flow<Long?>  =
        globalDatabase.globalPreferenceQueries
            .findByKey(key = "pk_auto_sync_download_interval_seconds")
            .asFlow()
            .mapToOneOrNull(Dispatchers.IO)
            .map { it?.value?.toLongOrNull() }

    override suspend fun getMaxUploadFrequency(): Flow<Long?>  =
        globalDatabase.globalPreferenceQueries
            .findByKey(key = "pk_auto_sync_max_upload_frequency_seconds")
            .asFlow()
            .mapToOneOrNull(Dispatchers.IO)
            .map { it?.value?.toLongOrNull() }

    /**
     * The key string must match the stored key exactly as it is spelled here, or the flow only
     * ever emits null.
     */
    override suspend fun getRegularSyncInterval(): Flow<Long?>  =
        globalDatabase.globalPreferenceQueries
            .findByKey(key = "pk_sync_regular_interval_secconds")
            .asFlow()
            .mapToOneOrNull(Dispatchers.IO)
            .map { it?.value?.toLongOrNull() }

    /**
     * Returns the stored string unparsed, so an empty value is passed on as is rather than as
     * null.
     */
    override suspend fun getNetworkSslTrustStore(): Flow<String?>  =
        globalDatabase.globalPreferenceQueries
            .findByKey(key = "javax.net.ssl.trustStore")
            .asFlow()
            .mapToOneOrNull(Dispatchers.IO)
            .map { it?.value }

    override suspend fun getNetworkSslTrustStoreType(): Flow<String?>  =
        globalDatabase.globalPreferenceQueries
            .findByKey(key = "javax.net.ssl.trustStoreType")
            .asFlow()
            .mapToOneOrNull(Dispatchers.IO)
            .map { it?.value }

    override suspend fun getDirectoryServerUrl(): Flow<String?>  =
        globalDatabase.globalPreferenceQueries
            .findByKey(key = "pk_directory_server_url")
            .asFlow()
            .mapToOneOrNull(Dispatchers.IO)
            .map { it?.value }

    override suspend fun getAutoDownloadAttachments(): Flow<Boolean?> =
        globalDatabase.globalPreferenceQueries
            .findByKey(key = "pk_dev_attachment_auto_download")
            .asFlow()
            .mapToOneOrNull(Dispatchers.IO)
            .map { it?.value?.toBoolean() }

    /**
     * Returns the theme name as stored, without checking it against any set of known themes.
     */
    override suspend fun getTheme(): Flow<String?> =
        globalDatabase.globalPreferenceQueries
            .findByKey(key = "pk_theme")
            .asFlow()
            .mapToOneOrNull(Dispatchers.IO)
            .map { it?.value }
    override suspend fun clearArtifacts() {
        }

    /**
     * Emits null when the row is missing and false for any stored value other than "true" in any
     * case.
     */
    override suspend fun getCacheCleared(): Flow<Boolean?> =
        globalDatabase.globalPreferenceQueries
            .findByKey(key = "pk_cache_cleared")
            .asFlow()
            .mapToOneOrNull(Dispatchers.IO)
            .map { it?.value?.toBoolean() }

    /**
     * A missing row gives true and any stored value other than "true" (ignoring case) gives false,
     * so unlike the other flags this one never emits null. The coroutineScope only returns the flow,
     * and the query runs when it is collected.
     */
    override suspend fun getSecureWebmapPromptOnInitialLogin(): Flow<Boolean> = coroutineScope {
            // Reads the Connect database's preference table rather than the global table used by
            // the other flags.
            connectDatabase.preferenceQueries.findByKey(
                key = "pk_secured_webmap_prompt_on_initial_login"
            ).asFlow().mapToOneOrNull(Dispatchers.IO).map { it?.value?.toBoolean() ?: true }
    }

    override suspend fun setUserSettingValue(key: String, value: Any) {
        // coroutineScope adds no dispatcher switch, so setPref runs on the caller's dispatcher.
        coroutineScope {
            UserPrefUtils.setPref(key, value)
        }
    }

    /**
     * Follows the same Boolean pattern as the other flags: null when the row is missing, otherwise
     * true only for "true".
     */
    override suspend fun getEnableWelvavexConnectLogin(): Flow<Boolean?>  =
        globalDatabase.globalPreferenceQueries
            .findByKey(key = "pk_dev_enable_welvavex_connect")
            .asFlow()
            .mapToOneOrNull(Dispatchers.IO)
            .map { it?.value?.toBoolean() }

}
