/*
 * Handles sign-out, cleanup of partial config and a cap on login attempts, passing the work to
 * injected repositories, the sync manager and per-backend login managers. The attempt counter and
 * the first-attempt timestamp live in the preferences "pk_login_attempt_count" and
 * "pk_first_login_attempt_time". isValidLoginAttempt updates these two, and logout resets them.
 * logout clears in-memory state first, then picks a backend path from the stored organisation.
 * clearConfigData and the attempt check both end in logout.
 */
package com.welvavex.presenter.login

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

class OneMobileLoginManager : KoinComponent {

    companion object {
        /**
         * Number of attempts inside one window that forces a logout; the third counted attempt
         * trips it.
         */
        const val MAX_LOGIN_ATTEMPTS = 3
        /**
         * Length of the attempt window in milliseconds (60 × 1000 = 60,000, one minute), measured
         * from the first recorded attempt.
         */
        const val MAX_ATTEMPT_ALLOWED_TIME_WINDOW_MS = 60 * 1000
    }

    private val globalDataRepository: GlobalDataRepositoryInterface by inject()
    private val ebLogin: EbLoginManagerInterface by inject()
    private val unityLogin: UnityLoginManagerInterface by inject()
    private val cwLogin: CwLoginManagerInterface by inject()
    private val credentialsService: CredentialsServiceInterface by inject()
    private val filterConfig: FilterConfigHelperInterface by inject()
    private val syncManager: SyncInterface by inject()
    private val mapHelperInterface: MapHelperInterface by inject()
    private val connectivityUtil: ConnectivityUtil by inject()
    private val mapHolderInterface: MapHolderInterface by inject()
    private val configDataRepository: ConfigDataRepositoryInterface by inject()
    private val authCredentialsManagerInterface: AuthCredentialsManagerInterface by inject()

    suspend fun getLastConfigSync(userId: String): Config_Sync? =
        configDataRepository.queryLastConfigSync(userId = userId)

    suspend fun getOrganisationSSOConfig(orgName: String, idpId: Long): Organisation_SSOConfig? =
        globalDataRepository.queryOrganisationSSOConfig(orgName, idpId)

    suspend fun getLastLoggedInUser(): Device_Users? = globalDataRepository.queryLastLoggedInUser()

    suspend fun getOrganisation(): Organisation? = globalDataRepository.queryOrganisation()

    suspend fun performWorkSync(userId: String, syncTaskSet: SyncTaskSet) {
        syncManager.performSync(userId, false, syncTaskSet)
    }

    suspend fun updateUpgradeByUserId(upgradeType: String, userId: String) {
        configDataRepository.updateUpgradeByUserId(userId, upgradeType)
    }

    /**
     * Returns true on the Unity/Cw path; on the Ebuilder path it returns whatever ebLogin.logout
     * reports.
     */
    suspend fun logout(
        isTimeOut: Boolean,
        isAppLaunch: Boolean = false,
        isOffline: Boolean = false,
        updateProgress: (String, Boolean) -> Unit = { _, _ -> },
    ): Boolean {
        info("onemobileloginmanager: logout")

        updateProgress.invoke(text(SharedRes.strings.log_out_message), true)

        syncManager.cancelAutoSync()

        filterConfig.clearFilterConfig()
        GlobalState.reset()
        mapHelperInterface.reset()
        mapHolderInterface.reset()

        // When logging out during app launch, the SSO session and the attempt counters are left as
        // they are.
        if (!isAppLaunch) {
            ssoLogout()
            GlobalPrefUtils.setPref("pk_login_attempt_count", 0)
            GlobalPrefUtils.setPref("pk_first_login_attempt_time", 0)
        }

        val organization = globalDataRepository.queryOrganisation()

        // A missing organisation takes the same path as a non-Ebuilder backend, so both the Unity
        // and Cw logouts run.
        if (organization == null || !organization.isEbuilderBackend()) {
            unityLogin.logout()
            cwLogin.logout()
            updateProgress.invoke("", false)
            return true
        }

        val ebuilderLogoutResponse = ebLogin.logout(isTimeOut)
        // Stored credentials are cleared only if the Ebuilder logout reports success.
        if (ebuilderLogoutResponse) {
            credentialsService.logout()
        }
        return ebuilderLogoutResponse
    }

    private suspend fun ssoLogout() {
        // Passes true when there is no network connection, so the OAuth flow is told the logout is
        // offline.
        OAuthFlowFactory.getOAuthFlowInterface()
            .logout(!connectivityUtil.isConnected.value)
        credentialsService.removePelnetixEmployeeId()
    }

    suspend fun clearConfigData() {
        // Nothing is done when no user has logged in on the device or when the initial config sync
        // finished.
        val deviceUser = globalDataRepository.queryLastLoggedInUser() ?: return
        val isSyncCompleted = unityLogin.isInitialConfigSyncCompleted()
        if (isSyncCompleted) {
            return
        }
        warn("Due to an incomplete configuration sync, the system is deleting existing config tables and user caches")
        // deviceUser was read before logout, so its organisation and user names are still at hand
        // for the cleanup below.
        logout(isTimeOut = false)
        unityLogin.clearConfigData(deviceUser.organisation_name, deviceUser.user_name)
    }

    /**
     * Example: with no stored time, the first call starts the window at now and counts attempt 1,
     * returning true. A second call within 60 s counts 2. A third counts 3, reaches
     * MAX_LOGIN_ATTEMPTS, logs out and returns false. A call more than 60 s after the first
     * instead zeroes both prefs and returns true without counting, so the next call opens a new
     * window.
     */
    suspend fun isValidLoginAttempt(): Boolean {
        val attemptCount = GlobalPrefUtils.getIntPref("pk_login_attempt_count", 0)
        var firstLoginTime = GlobalPrefUtils.getLongPref("pk_first_login_attempt_time", 0L)
        val currentTime = Clock.System.now().toEpochMilliseconds()

        if (firstLoginTime == 0L) {
            GlobalPrefUtils.setPref("pk_login_attempt_count", 0)
            GlobalPrefUtils.setPref("pk_first_login_attempt_time", currentTime)
            firstLoginTime = currentTime
        }

        if (currentTime - firstLoginTime > MAX_ATTEMPT_ALLOWED_TIME_WINDOW_MS) {
            info("Attempt - Resetting Login Attempt Properties")
            GlobalPrefUtils.setPref("pk_login_attempt_count", 0)
            GlobalPrefUtils.setPref("pk_first_login_attempt_time", 0)
        } else {
            val updatedAttemptCount = attemptCount + 1
            info("Attempt - Login Attempt $updatedAttemptCount")
            GlobalPrefUtils.setPref("pk_login_attempt_count", updatedAttemptCount)
            GlobalPrefUtils.setPref(
                "pk_first_login_attempt_time",
                if (firstLoginTime == 0L) currentTime else firstLoginTime
            )

            if (updatedAttemptCount >= MAX_LOGIN_ATTEMPTS) {
                warn("Attempt - crossed MAX LOGIN ATTEMPTS within Certain Time Window!.. Force Logging out")
                // This is not an app-launch logout, so it also zeroes both counters, and the next
                // attempt starts a fresh window.
                logout(false, false)
                return false
            }
        }

        return true
    }

    suspend fun retrieveCredentials(onCompletion: (userName: String, password: String) -> Unit) {
        // The callback receives the user name and password found by the credentials manager.
        authCredentialsManagerInterface.requestSavedCredentials(onCompletion)
    }
}
