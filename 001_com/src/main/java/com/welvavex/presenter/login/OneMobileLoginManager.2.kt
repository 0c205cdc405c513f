/*
 * Coordinates the login lifecycle by delegating to repositories, a sync manager and
 * backend-specific login managers obtained through Koin. Most methods are thin pass-throughs to
 * one repository or manager. logout resets shared runtime state, then picks the eBuilder path or
 * the Unity and cw path based on the stored organisation. logout and isValidLoginAttempt share the
 * two attempt-counter preferences: logout zeroes them unless called at app launch, and the
 * throttle check reads, increments and resets them. clearConfigData calls logout before wiping the
 * stored config of the last user.
 */
package com.welvavex.presenter.login

import androidx.compose.runtime.internal.StabilityInferred
import com.welvavex.data.GlobalPrefUtils
import com.welvavex.data.GlobalState
import com.welvavex.data.repository.AuthCredentialsManagerInterface
import com.welvavex.data.repository.ConfigDataRepositoryInterface
import com.welvavex.data.repository.GlobalDataRepositoryInterface
import com.welvavex.data.repository.domainitem.FilterConfigHelperInterface
import com.welvavex.data.repository.map.MapHelperInterface
import com.welvavex.data.repository.map.MapHolderInterface
import com.welvavex.data.repository.util.ConnectivityUtil
import com.welvavex.data.sync.common.SyncInterface
import com.welvavex.data.sync.common.SyncTaskSet
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.info
import com.welvavex.kmp.util.warn
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import kotlinx.datetime.Clock
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import tables.Device_Users
import tables.Organisation
import tables.Organisation_SSOConfig
import tables.bootstrap.Config_Sync
import unnamed.OAuthFlowFactory

/**
 * Central coordinator for one-mobile authentication and login lifecycle operations.
 */
@StabilityInferred(parameters = 0)
class OneMobileLoginManager : KoinComponent {

    /**
     * Each dependency is resolved lazily through Koin's inject delegate, so a missing binding
     * surfaces on first use rather than at construction.
     */
    private val globalDataRepository by inject<GlobalDataRepositoryInterface>()
    private val ebLogin by inject<EbLoginManagerInterface>()
    private val unityLogin by inject<UnityLoginManagerInterface>()
    private val cwLogin by inject<CwLoginManagerInterface>()
    private val credentialsService by inject<CredentialsServiceInterface>()
    private val filterConfig by inject<FilterConfigHelperInterface>()
    private val syncManager by inject<SyncInterface>()
    private val mapHelperInterface by inject<MapHelperInterface>()
    private val connectivityUtil by inject<ConnectivityUtil>()
    private val mapHolderInterface by inject<MapHolderInterface>()
    private val configDataRepository by inject<ConfigDataRepositoryInterface>()
    private val authCredentialsManagerInterface by inject<AuthCredentialsManagerInterface>()

    /**
     * Returns the latest configuration sync record for the provided user.
     */
    suspend fun getLastConfigSync(userId: String): Config_Sync? {
        return configDataRepository.queryLastConfigSync(userId = userId)
    }

    /**
     * Resolves SSO configuration for organisation and provider identifiers.
     */
    suspend fun getOrganisationSSOConfig(
        orgName: String,
        idpId: Long,
    ): Organisation_SSOConfig? {
        return globalDataRepository.queryOrganisationSSOConfig(orgName, idpId)
    }

    /**
     * Returns the last logged-in user.
     */
    suspend fun getLastLoggedInUser(): Device_Users? {
        return globalDataRepository.queryLastLoggedInUser()
    }

    /**
     * Returns the currently persisted organisation context.
     */
    suspend fun getOrganisation(): Organisation? {
        return globalDataRepository.queryOrganisation()
    }

    /**
     * Triggers work-data sync using the supplied user and sync scope.
     */
    suspend fun performWorkSync(
        userId: String,
        syncTaskSet: SyncTaskSet,
    ) {
        // The second argument is always false from this entry point; only the user and task set
        // vary.
        syncManager.performSync(userId, false, syncTaskSet)
    }

    /**
     * Stores the upgrade type for the given user.
     */
    suspend fun updateUpgradeByUserId(
        upgradeType: String,
        userId: String,
    ) {
        // Parameter order differs from the repository call, which takes userId first, so keep
        // named or positional order aligned when editing.
        configDataRepository.updateUpgradeByUserId(userId, upgradeType)
    }

    /**
     * Executes backend-specific logout and clears local login runtime state.
     */
    suspend fun logout(
        isTimeOut: Boolean,
        isAppLaunch: Boolean = false,
        isOffline: Boolean = false,
        updateProgress: (String, Boolean) -> Unit = { _, _ -> },
    ): Boolean {
        info("onemobileloginmanager: logout")
        updateProgress(text(SharedRes.strings.log_out_message), true)
        // Auto-sync is cancelled before the shared state below is reset.
        syncManager.cancelAutoSync()
        filterConfig.clearFilterConfig()
        GlobalState.reset()
        mapHelperInterface.reset()
        mapHolderInterface.reset()
        // At app launch the SSO session and the attempt counters are kept; every other logout ends
        // the SSO session and zeroes both counters, so the next isValidLoginAttempt starts a fresh
        // window.
        if (!isAppLaunch) {
            ssoLogout()
            GlobalPrefUtils.setPref("pk_login_attempt_count", 0)
            GlobalPrefUtils.setPref("pk_first_login_attempt_time", 0)
        }

        val organisation = globalDataRepository.queryOrganisation()
        // For an eBuilder backend the result is the backend logout result, and stored credentials
        // are cleared only when it succeeds. Otherwise both the Unity and Pelnetix logouts run,
        // the progress indicator is hidden, and the result is always true.
        if (organisation != null && organisation.isEbuilderBackend()) {
            val ebuilderLogoutResponse = ebLogin.logout(isTimeOut)
            if (ebuilderLogoutResponse) credentialsService.logout()
            return ebuilderLogoutResponse
        } else {
            unityLogin.logout()
            cwLogin.logout()
            updateProgress("", false)

            return true
        }
    }

    private suspend fun ssoLogout() {
        val oAuthFlowInterface = OAuthFlowFactory.getOAuthFlowInterface()
        // The flag passed is true when the device is offline, since it negates the current
        // connectivity value.
        oAuthFlowInterface.logout(!connectivityUtil.isConnected().value)
        credentialsService.removePelnetixEmployeeId()
    }

    /**
     * Removes cached configuration/state when the previous config sync was incomplete.
     */
    suspend fun clearConfigData() {
        // With no last logged-in user there is nothing to clear, so this returns immediately; the
        // user is read here, before logout runs.
        val lastConfigSyncUser = getLastLoggedInUser() ?: return
        val isInitialConfigSyncCompleted = unityLogin.isInitialConfigSyncCompleted()
        if (isInitialConfigSyncCompleted) {
            return
        }
        warn("Due to an incomplete configuration sync, the system is deleting existing config tables and user caches")
        // Called with isAppLaunch left false, so the SSO logout and counter reset also run before
        // the config tables are deleted.
        logout(isTimeOut = false)
        unityLogin.clearConfigData(
            lastConfigSyncUser.organisation_name,
            lastConfigSyncUser.user_name,
        )
    }

    /**
     * Enforces short-window login throttling and forces logout when limits are exceeded.
     */
    suspend fun isValidLoginAttempt(): Boolean {
        // Example with a limit of 3 in 60000 ms: the first call finds windowStart 0, stores now,
        // and the count becomes 1; calls at +10 s and +20 s give 2 and 3, and the third one forces
        // logout and returns false.
        var loginAttemptCount = GlobalPrefUtils.getIntPref("pk_login_attempt_count", 0)
        var windowStart = GlobalPrefUtils.getLongPref("pk_first_login_attempt_time", 0L)
        val now = Clock.System.now().toEpochMilliseconds()
        // A zero start time marks no active window, which is also what logout and the reset branch
        // leave behind.
        if (windowStart == 0L) {
            GlobalPrefUtils.setPref("pk_login_attempt_count", 0)
            GlobalPrefUtils.setPref("pk_first_login_attempt_time", now)
            windowStart = now
        }

        // Strictly greater, so a call exactly 60000 ms after the window start still counts toward
        // the limit.
        if (now - windowStart > MAX_ATTEMPT_ALLOWED_TIME_WINDOW_MS) {
            info("Attempt - Resetting Login Attempt Properties")
            // The reset branch does not count this attempt and returns true; the next call opens a
            // new window and counts as attempt 1.
            GlobalPrefUtils.setPref("pk_login_attempt_count", 0)
            GlobalPrefUtils.setPref("pk_first_login_attempt_time", 0)
        } else {
            loginAttemptCount += 1
            info("Attempt - Login Attempt $loginAttemptCount")
            GlobalPrefUtils.setPref("pk_login_attempt_count", loginAttemptCount)
            GlobalPrefUtils.setPref(
                "pk_first_login_attempt_time",
                if (windowStart == 0L) now else windowStart,
            )

            if (loginAttemptCount >= MAX_LOGIN_ATTEMPTS) {
                warn("Attempt - crossed MAX LOGIN ATTEMPTS within Certain Time Window!.. Force Logging out")
                // Because this logout is not an app launch, it zeroes both counters, so throttling
                // starts over after the forced logout.
                logout(isTimeOut = false, isAppLaunch = false)
                return false
            }
        }

        return true
    }

    /**
     * Requests saved credentials and passes them to the given callback.
     */
    suspend fun retrieveCredentials(onCompletion: (username: String, password: String) -> Unit) {
        // The callback is forwarded unchanged; whether and when it runs is up to the credentials
        // manager.
        authCredentialsManagerInterface.requestSavedCredentials(onCompletion)
    }

    /**
     * The attempt limit and the window length in milliseconds used by isValidLoginAttempt.
     */
    companion object {
        const val MAX_LOGIN_ATTEMPTS = 3
        const val MAX_ATTEMPT_ALLOWED_TIME_WINDOW_MS = 60000
    }
}
