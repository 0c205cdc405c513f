/*
 * Reads and writes app settings for the presenter layer: key-value preferences via two preference
 * stores, typed setting flows via database preference rows, and user and sync data via the config
 * database. Each typed getter looks up one preference row by key and watches it with SQLDelight's
 * asFlow, so it re-emits whenever that row's query is notified of a change. The getter then parses
 * the stored string into a Boolean, Double, Long or String, and falls back to a fixed default when
 * the row or its value is missing. Login state comes from GlobalState, and the current user's id
 * comes from the credentials service.
 */
package com.welvavex.presenter.settings

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.mapToOneOrNull
import com.welvavex.config.ConfigDatabase
import com.welvavex.connect.ConnectDatabase
import com.welvavex.data.DatabaseUtil.safeExecuteAsOneOrNull
import com.welvavex.data.GlobalState
import com.welvavex.data.PrefUtilsInterface
import com.welvavex.data.PreferenceType
import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import com.welvavex.global.GlobalDatabase
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.errorLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.map
import org.koin.core.component.inject
import org.koin.core.qualifier.named
import tables.user.UserAccount

/**
 * Implements SettingsManagerInterface. Its databases and preference stores are obtained by
 * delegated injection (injectDB and Koin inject) rather than passed into the constructor.
 */
class SettingsManager(
    private val credentials: CredentialsServiceInterface
): SettingsManagerInterface, DbClient {
    /**
     * The config database holds user accounts and per-user sync records.
     */
    private val configDatabase: ConfigDatabase by injectDB()
    private val connectDatabase: ConnectDatabase by injectDB()
    /**
     * Almost every typed setting getter below reads from this database's globalPreferenceQueries.
     */
    private val globalDatabase: GlobalDatabase by inject()
    /**
     * The USER and GLOBAL qualifiers pick two separate preference stores. Only
     * deleteUserSettingValue touches the user store; every other key-value method uses the global
     * one.
     */
    private val userPreferences: PrefUtilsInterface by inject(named(PreferenceType.USER))
    private val globalPreferences: PrefUtilsInterface by inject(named(PreferenceType.GLOBAL))

    /**
     * Returns a snapshot of GlobalState.loggedIn, not a stream. getUserTimeoutFlow uses the flow
     * form of the same state.
     */
    override fun isUserLoggedIn(): Boolean {
        return GlobalState.loggedIn
    }

    /**
     * withContext only wraps building the flow. The query itself runs on Dispatchers.IO through
     * mapToList when the flow is collected.
     */
    override suspend fun isNewInstall() = withContext(Dispatchers.IO) {
        // Emits true while the device_Users table has no rows and false once it has any, and emits
        // again whenever that table changes.
        globalDatabase.device_UsersQueries.selectAll().asFlow().mapToList(Dispatchers.IO).map { itemList ->
            itemList.isEmpty()
        }
    }

    /**
     * Returns null in three cases: the credentials service has no user id, no account row matches
     * it, or the lookup throws.
     */
    override suspend fun getLoggedInUser(): UserAccount? {
        var user: UserAccount? = null
        val userId = credentials.getUserId()
        userId?.let {
            try {
                user =
                    configDatabase.userAccountQueries.findById(it)
                        .safeExecuteAsOneOrNull()
            } catch (e:Exception){
                // The exception is logged and swallowed, so callers cannot tell a failed lookup
                // from a missing user.
                errorLog("Exception while fetching user", e)
            }
        }
        return user
    }

    /**
     * Uses the one-argument getStringPref, so when the key is absent the result is whatever
     * default the global preference store supplies.
     */
    override suspend fun getOrganisationName(): String {
        return globalPreferences.getStringPref(
            "pk_login_organisation"
        )
    }

    /**
     * Emits the stored sync timestamp for one user and sub-module pair. It emits null while no
     * matching record exists and re-emits whenever the record changes.
     */
    override suspend fun getLastSyncTimestamp(userId: String, subModule: String): Flow<Long?> {
        return configDatabase.config_SyncQueries.findByUserId(
            userId,
            subModule
        ).asFlow()
            .mapToOneOrNull(Dispatchers.IO)
            .map { it?.timestamp }
    }

    /**
     * The value is typed Any? and passed through unchanged, so how each type (or null) is stored
     * is left to the global preference store.
     */
    override fun setSettingValue(key: String, value: Any?) {
        globalPreferences.setPref(key, value)
    }

    /**
     * Streams the string form of a global preference, unlike the one-shot getters below.
     */
    override fun getSettingValueFlow(key: String): Flow<String> {
        return globalPreferences.getStringPrefFlow(key)
    }

    override fun getSettingBooleanValue(key: String, defaultValue: Boolean): Boolean {
        return globalPreferences.getBooleanPref(key,defaultValue)
    }

    override fun getSettingStringValue(key: String, default: String): String {
        return globalPreferences.getStringPref(key,default)
    }

    override fun deleteSettingValue(key: String) {
        globalPreferences.removePref(key)
    }
    override fun deleteUserSettingValue(key: String) {
        userPreferences.removePref(key)
    }

    /**
     * The stored value is text. toBoolean yields true only for "true", ignoring case, so "1" or
     * "yes" reads as false, as does a missing row.
     */
    override suspend fun getUseMetricUnits() =
        globalDatabase.globalPreferenceQueries.findByKey("pk_units_metric")
            .asFlow()
            .mapToOneOrNull(Dispatchers.IO)
            .map { preference ->
                preference?.value_?.toBoolean() ?: false
            }

    override suspend fun getOnScreenKeyboard() =
        globalDatabase.globalPreferenceQueries.findByKey("pk_on_screen_keyboard")
            .asFlow()
            .mapToOneOrNull(Dispatchers.IO)
            .map { preference ->
                preference?.value_?.toBoolean() ?: false
            }

    override suspend fun getUseWelvavexMobileManager() =
        globalDatabase.globalPreferenceQueries.findByKey("pk_welvavex_mobile_manager")
            .asFlow()
            .mapToOneOrNull(Dispatchers.IO)
            .map { preference ->
                preference?.value_?.toBoolean() ?: false
            }

    /**
     * Although named a timestamp, this value is parsed as a Boolean with a default of false.
     */
    override suspend fun getPhotoTimestamp() =
        globalDatabase.globalPreferenceQueries.findByKey("pk_welvavex_photo_timestamp")
            .asFlow()
            .mapToOneOrNull(Dispatchers.IO)
            .map { preference ->
                preference?.value_?.toBoolean() ?: false
            }

    override suspend fun getCopyPhotosToDevice() =
        globalDatabase.globalPreferenceQueries.findByKey("pk_welvavex_copy_photos_to_device")
            .asFlow()
            .mapToOneOrNull(Dispatchers.IO)
            .map { preference ->
                preference?.value_?.toBoolean() ?: false
            }

    /**
     * A missing row or a value that is not a number, such as "abc", yields 0.0.
     */
    override suspend fun getAntennaHeight() =
        globalDatabase.globalPreferenceQueries.findByKey("pk_antenna_height")
            .asFlow()
            .mapToOneOrNull(Dispatchers.IO)
            .map { preference ->
                preference?.value_?.toDoubleOrNull() ?: 0.0
            }

    override suspend fun getAutoSyncEnabled() =
        globalDatabase.globalPreferenceQueries.findByKey("pk_auto_sync_enable")
            .asFlow()
            .mapToOneOrNull(Dispatchers.IO)
            .map { preference ->
                preference?.value_?.toBoolean() ?: false
            }

    override suspend fun getAutoSyncOnWiFiOnly() =
        globalDatabase.globalPreferenceQueries.findByKey("pk_auto_sync_wifi_only")
            .asFlow()
            .mapToOneOrNull(Dispatchers.IO)
            .map { preference ->
                preference?.value_?.toBoolean() ?: false
            }

    /**
     * The default is 60 * 60 * 5 = 18000 seconds, which is five hours. Unparseable text falls back
     * to the same value.
     */
    override suspend fun getDownloadInterval() =
        globalDatabase.globalPreferenceQueries.findByKey("pk_auto_sync_download_interval_seconds")
            .asFlow()
            .mapToOneOrNull(Dispatchers.IO)
            .map { preference ->
                preference?.value_?.toLongOrNull() ?: 60 * 60 * 5L
            }

    /**
     * The default is 5 * 60 = 300 seconds.
     */
    override suspend fun getMaxUploadFrequency() =
        globalDatabase.globalPreferenceQueries.findByKey("pk_auto_sync_max_upload_frequency_seconds")
            .asFlow()
            .mapToOneOrNull(Dispatchers.IO)
            .map { preference ->
                preference?.value_?.toLongOrNull() ?: 5 * 60L
            }


    /**
     * The key is looked up exactly as written. It has the same 18000-second default as the
     * download interval.
     */
    override suspend fun getRegularSyncInterval() =
        globalDatabase.globalPreferenceQueries.findByKey("pk_sync_regular_interval_secconds")
            .asFlow()
            .mapToOneOrNull(Dispatchers.IO)
            .map { preference ->
                preference?.value_?.toLongOrNull() ?: 60 * 60 * 5L
            }

    /**
     * The same "jks" default applies to this key and to the trust store type below.
     */
    override suspend fun getNetworkSslTrustStore() =
        globalDatabase.globalPreferenceQueries.findByKey("javax.net.ssl.trustStore")
            .asFlow()
            .mapToOneOrNull(Dispatchers.IO)
            .map { preference ->
                preference?.value_ ?: "jks"
            }

    override suspend fun getNetworkSslTrustStoreType() =
        globalDatabase.globalPreferenceQueries.findByKey("javax.net.ssl.trustStoreType")
            .asFlow()
            .mapToOneOrNull(Dispatchers.IO)
            .map { preference ->
                preference?.value_ ?: "jks"
            }

    /**
     * An empty string means no directory server URL is stored.
     */
    override suspend fun getDirectoryServerUrl() =
        globalDatabase.globalPreferenceQueries.findByKey("pk_directory_server_url")
            .asFlow()
            .mapToOneOrNull(Dispatchers.IO)
            .map { preference ->
                preference?.value_ ?: ""
            }


    override suspend fun getAutoDownloadAttachments() =
        globalDatabase.globalPreferenceQueries.findByKey("pk_dev_attachment_auto_download")
            .asFlow()
            .mapToOneOrNull(Dispatchers.IO)
            .map { preference ->
                preference?.value_?.toBoolean() ?: false
            }

    override suspend fun getTheme() =
        globalDatabase.globalPreferenceQueries.findByKey("pk_theme")
            .asFlow()
            .mapToOneOrNull(Dispatchers.IO)
            .map { preference ->
                preference?.value_ ?: ""
            }

    /**
     * Intentionally empty, as the existing comment says; calling it has no effect.
     */
    override suspend fun clearArtifacts() {
        // Nothing to clear here.
    }

    override suspend fun getCacheCleared() =
        globalDatabase.globalPreferenceQueries.findByKey("pk_cache_cleared")
            .asFlow()
            .mapToOneOrNull(Dispatchers.IO)
            .map { preference ->
                preference?.value_?.toBoolean() ?: false
            }

    /**
     * Unlike the other getters, this reads from the connect database's preference table and
     * defaults to true when no value is stored. coroutineScope only wraps building the flow.
     */
    override suspend fun getSecureWebmapPromptOnInitialLogin(): Flow<Boolean?> =
        coroutineScope {
            connectDatabase.preferenceQueries.findByKey("pk_secured_webmap_prompt_on_initial_login")
                .asFlow().mapToOneOrNull(Dispatchers.IO)
                .map { preference ->
                    preference?.value_?.toBoolean() ?: true
                }
        }

    override suspend fun getEnableWelvavexConnectLogin() =
        globalDatabase.globalPreferenceQueries.findByKey("pk_dev_enable_welvavex_connect")
            .asFlow()
            .mapToOneOrNull(Dispatchers.IO)
            .map { preference ->
                preference?.value_?.toBoolean() ?: false
            }

    override suspend fun getEnableConfigSyncOption() =
        globalDatabase.globalPreferenceQueries.findByKey("pk_dev_enable_config_sync")
            .asFlow()
            .mapToOneOrNull(Dispatchers.IO)
            .map { preference ->
                preference?.value_?.toBoolean() ?: false
            }

    override suspend fun getEnableSmartFormsSyncOption() =
        globalDatabase.globalPreferenceQueries.findByKey("pk_dev_enable_smart_forms_sync")
            .asFlow()
            .mapToOneOrNull(Dispatchers.IO)
            .map { preference ->
                preference?.value_?.toBoolean() ?: false
            }

    /**
     * Returns a flow of the session timeout of the current user.
     * Emits 0 when no user is logged in, else the logged-in user's timeout value.
     */
    override suspend fun getUserTimeoutFlow(): Flow<Long?> {
        // Uses channelFlow so the inner database collection can emit into the same output flow.
        // collectLatest cancels the previous user's row collection whenever the login state
        // changes.
        return channelFlow {
            GlobalState.isLoggedInFlow.collectLatest {
                if (!it) {
                    // If isLoggedIn->false then return timeout as 0
                    // Do not do anything in case of isLoggedIn->true, as it is handled in the second collector
                    this.trySend(0L)
                    return@collectLatest
                }
                // When logged in but the credentials service has no user id, nothing is emitted
                // for this login state, so collectors keep the last value.
                val userId = credentials.getUserId() ?: return@collectLatest
                // Re-emits each time the account row changes. If the row is deleted,
                // mapToOneOrNull gives null and that null is emitted as the timeout.
                configDatabase.userAccountQueries.findById(userId)
                    .asFlow()
                    .mapToOneOrNull(Dispatchers.IO)
                    .collect {
                        this.trySend(it?.sessionTimeout)
                    }
            }
        }
    }
}
