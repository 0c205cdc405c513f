/*
 * Coordinates the login session: thin pass-through queries for organisation, SSO config, last user
 * and config sync; a logout that tears down shared app state before handing off to the
 * backend-specific login managers; and a persisted login-attempt throttle. All collaborators are
 * injected lazily through Koin. The attempt counter lives in two global preferences that both the
 * throttle and logout write, and the throttle and clearConfigData each end by calling logout.
 */
package com.welvavex.presenter.login

import com.welvavex.data.GlobalState
import com.welvavex.data.PrefUtilsInterface
import com.welvavex.data.PreferenceType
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

import kotlin.time.Clock
import kotlin.time.ExperimentalTime

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.qualifier.named

import tables.Device_Users
import tables.Organisation
import tables.Organisation_SSOConfig
import tables.bootstrap.Config_Sync

import unnamed.OAuthFlowFactory

/**
 * Handles login related operations.
 * Retrieves login details from databases and triggers actions in other parts of the app, whenever there is Login change.
 */
class OneMobileLoginManager: KoinComponent{
    /**
     * Throttle limits read by isValidLoginAttempt: three counted attempts inside a 60,000 ms
     * window force a logout.
     */
    companion object{
        const val MAX_LOGIN_ATTEMPTS: Int = 3
        const val MAX_ATTEMPT_ALLOWED_TIME_WINDOW_MS: Int = 60*1000      //1 minutes = 60 seconds.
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
    /**
     * Global-scope preferences that hold the attempt count and first-attempt time across launches.
     */
    private val globalPreferences: PrefUtilsInterface by inject(qualifier = named(PreferenceType.GLOBAL))

    suspend fun getLastConfigSync(userId: String): Config_Sync? {
        return configDataRepository.queryLastConfigSync(userId = userId)
    }

    suspend fun getOrganisationSSOConfig(orgName: String, idpId: Long): Organisation_SSOConfig? {
        return globalDataRepository.queryOrganisationSSOConfig(orgName, idpId)
    }

    suspend fun getLastLoggedInUser(): Device_Users? {
        return globalDataRepository.queryLastLoggedInUser()
    }

    suspend fun getOrganisation(): Organisation? {
        return globalDataRepository.queryOrganisation()
    }

    suspend fun performWorkSync(
        userId: String,
        syncTaskSet: SyncTaskSet
    ) {
        syncManager.performSync(userId, false, syncTaskSet)
    }

    suspend fun updateUpgradeByUserId(upgradeType: String, userId: String) {
        configDataRepository.updateUpgradeByUserId(userId, upgradeType)
    }

    /**
     * Shows the logout message with progress on, then always clears it with an empty message and
     * false before returning. The non-eBuilder path always returns true. The eBuilder path returns
     * ebLogin's result.
     */
    suspend fun logout(
        isTimeOut: Boolean,
        isAppLaunch: Boolean = false,
        isOffline: Boolean = false,
        updateProgress: (String, Boolean) -> Unit = { _, _ -> },
    ): Boolean {
        info("onemobileloginmanager: logout")
        updateProgress(text(SharedRes.strings.log_out_message), true)

        // Local state is torn down first, so it is gone even when the backend logout later fails.
        syncManager.cancelAutoSync()

        filterConfig.clearFilterConfig()

        GlobalState.reset()

        mapHelperInterface.reset()

        mapHolderInterface.reset()

        // At app launch the SSO session and the attempt counters are left intact. Any other logout
        // resets the throttle, which includes the forced logout from isValidLoginAttempt.
        if(!isAppLaunch){
            ssoLogout()

            globalPreferences.setPref("pk_login_attempt_count", 0)
            globalPreferences.setPref("pk_first_login_attempt_time", 0)
        }

        val organisation = globalDataRepository.queryOrganisation()
        // A missing organisation counts as not eBuilder, so the Unity and CW managers are logged
        // out.
        val isEbuilderBackend = organisation?.isEbuilderBackend() == true
        
        return if (!isEbuilderBackend) {
            unityLogin.logout()
            cwLogin.logout()
            
            updateProgress("", false)
            true
        } else {
            val ebuilderLogoutResult = ebLogin.logout(isTimeOut)
            // Stored credentials are cleared only when the eBuilder logout reports success.
            if(ebuilderLogoutResult){
                credentialsService.logout()
            }
            updateProgress("", false)
            ebuilderLogoutResult
        }
    }

    private suspend fun ssoLogout(){
        // Passes true when there is no connectivity, so the OAuth flow is told it is offline.
        OAuthFlowFactory.getOAuthFlowInterface().logout(!connectivityUtil.isConnected().value)
        credentialsService.removePelnetixEmployeeId()
    }

    suspend fun clearConfigData() {
        val user = globalDataRepository.queryLastLoggedInUser()
        // Acts only when a last user exists and Unity reports an incomplete initial config sync.
        // Otherwise it does nothing.
        if (user != null && !unityLogin.isInitialConfigSyncCompleted()) {
            warn("Due to an incomplete configuration sync, the system is deleting existing config tables and user caches")

            // The user was read before logout, so its organisation and user names are still
            // available for the clear that follows.
            logout(isTimeOut = false)

            return unityLogin.clearConfigData(user.organisation_name, user.user_name)
        }
    }

    //true = valid login attempt
    //false = max login attempts crossed, need to forcefully login again.
    @OptIn(ExperimentalTime::class)
    suspend fun isValidLoginAttempt(): Boolean {
        // Worked example. On the first call the stored time is 0, so it becomes now and the count
        // becomes 1, returning true. A third call within 60 s brings the count to 3, which forces
        // a logout and returns false. A call more than 60 s after the first resets both values and
        // returns true without counting itself, and the next call opens a new window.
        var loginAttemptCount: Int = globalPreferences.getIntPref("pk_login_attempt_count", 0)
        var firstLoginAttemptTime = globalPreferences.getLongPref("pk_first_login_attempt_time", 0L)
        val presentTime = Clock.System.now().toEpochMilliseconds()

        if(firstLoginAttemptTime == 0L) {
            globalPreferences.setPref("pk_login_attempt_count", 0)
            globalPreferences.setPref("pk_first_login_attempt_time", presentTime)
            firstLoginAttemptTime = presentTime
        }

        // The boundary is strict, so a call exactly 60,000 ms after the first still counts inside
        // the window.
        if(presentTime - firstLoginAttemptTime > MAX_ATTEMPT_ALLOWED_TIME_WINDOW_MS) {
            info("Attempt - Resetting Login Attempt Properties")

            globalPreferences.setPref("pk_login_attempt_count", 0)
            globalPreferences.setPref("pk_first_login_attempt_time", 0)
        }
        else {
            loginAttemptCount++
            info("Attempt - Login Attempt $loginAttemptCount")

            globalPreferences.setPref("pk_login_attempt_count", loginAttemptCount)
            globalPreferences.setPref("pk_first_login_attempt_time", if(firstLoginAttemptTime == 0L) presentTime else firstLoginAttemptTime)

            // The automation flag lets tests exceed the limit without being logged out.
            if(loginAttemptCount >= MAX_LOGIN_ATTEMPTS && !GlobalState.AUTOMATION_DISABLE_AUTO_LOGIN_LIMIT) {          //maximum login attempts.. force login
                warn("Attempt - crossed MAX LOGIN ATTEMPTS within Certain Time Window!.. Force Logging out")
                logout(isTimeOut = false, isAppLaunch = false)
                return false
            }
        }

        return true
    }

    suspend fun retrieveCredentials(onCompletion: (String?, String?)-> Unit) {
        // When auto-login is disabled for automation, onCompletion is never invoked, so callers
        // must not wait on it.
        if(!GlobalState.AUTOMATION_DISABLE_AUTO_LOGIN) {
            authCredentialsManagerInterface.requestSavedCredentials(onCompletion)
        }
    }

    suspend fun saveCredentials(username: String, password: String) {
        // Under the same automation flag the credentials are silently not saved.
        if(!GlobalState.AUTOMATION_DISABLE_AUTO_LOGIN) {
            authCredentialsManagerInterface.saveCredentials(username, password)
        }
    }

    /**
     * Resolves the TID SSO config through the eBuilder login manager rather than the global
     * repository used by getOrganisationSSOConfig.
     */
    suspend fun getTidConfig(organisation: Organisation): Organisation_SSOConfig? {
    return ebLogin.getTidConfigData(organisation)
}
}
