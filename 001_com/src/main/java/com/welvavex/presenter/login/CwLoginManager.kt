/*
 * Coordinates a Pelnetix login: it opens a fresh session scope through the base class, resets and
 * refills the stored credentials, loads or creates the user account, stores it in the global data,
 * records the device user and identifies the user to analytics. Any exception in that sequence is
 * logged, the credentials are logged out again and null is returned instead of an account. Logout
 * runs the service, sync config and credential resets before closing the session scope.
 * getSyncTaskSet chooses between the full and the initial task set from the user's last recorded
 * config sync.
 */
package com.welvavex.presenter.login

import androidx.compose.runtime.internal.StabilityInferred
import com.welvavex.data.GlobalState
import com.welvavex.data.Sequence
import com.welvavex.data.getHash
import com.welvavex.data.repository.ConfigDataRepositoryInterface
import com.welvavex.data.repository.DatabaseFactory
import com.welvavex.data.repository.GlobalDataRepositoryInterface
import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface
import com.welvavex.data.sync.common.SyncTaskSet
import com.welvavex.data.sync.unitysync.PendingSyncTasks
import com.welvavex.data.sync.unitysync.UnityApiConfiguration
import com.welvavex.kmp.core.analytics.AnalyticsInterface
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import org.koin.core.component.KoinComponent
import tables.user.UserAccount

/**
 * Responsible for the orchestration of tasks for logging in or out of CW.
 */
@StabilityInferred(parameters = 0)
internal class CwLoginManager(
    private val globalDataRepository: GlobalDataRepositoryInterface,
    private val credentials: CredentialsServiceInterface,
    private val databaseFactory: DatabaseFactory,
    private val configData: ConfigDataRepositoryInterface,
    private val pelnetixService: PelnetixServiceInterface,
    private val analytics: AnalyticsInterface
) : BaseLoginManager(), KoinComponent, CwLoginManagerInterface {

    /**
     * Login to Pelnetix.
     * @param username account username
     * @param orgName name of org
     */
    override suspend fun login(username: String, orgName: String): UserAccount? {
        try {
            info("Initiating login for SSO organisation $orgName and user $username")
            // This must come first: it closes any scope left open, creates the session scope for
            // this org and user, and clears the caches, so the lookups that follow read this
            // user's data.
            initializeUserDatabase(orgName, username)
            credentials.logout()
            credentials.saveSessionId()
            // The id is blanked here because the account is not known yet; it is set to the
            // account's id only after the account has been stored.
            credentials.setUserId("")
            credentials.setUserName(username)

            // A null result means no stored account, so a local account is built with the next
            // sequence value as its id, a hash of the username as its workgroup and a zero
            // timestamp.
            val userAccount = configData.fetchUserByUsername(false, username)
            val newUser = userAccount === null

            val user = userAccount ?: UserAccount(
                _id = Sequence.getNextValStr(),
                username = username,
                password = "",
                email = null,
                workgroup = getHash(username),
                id_token = null,
                local = true,
                admin = false,
                isManager = false,
                sign_sync_required = false,
                mobile_tagging = false,
                dirty = false,
                timestamp = 0,
                accepted = false,
                limit_locating_permission = false
            )
            // A new user passes false and nothing is cleared; an existing user has the config
            // tables cleared only while config sync is still incomplete.
            checkAndClearTables(orgName, username, !newUser)

            globalDataRepository.insertPelnetixApiUrlGlobalParameter()
            globalDataRepository.insertUserAccount(user)

            // For SSO login, get the provider_name from organisation_ssoconfig
            var ssoProviderName: String? = null
            // The provider name stays null unless an identity provider is selected and an SSO
            // config row exists for this org and provider id.
            val selectedIdpId = UnityApiConfiguration.selectedIdpId
            if (selectedIdpId != null) {
                val ssoConfig = globalDataRepository.queryOrganisationSSOConfig(orgName, selectedIdpId)
                if (ssoConfig != null) {
                    ssoProviderName = ssoConfig.provider_name
                }
            }

            info("Successfully logged in (Pelnetix SSO)")
            credentials.setUserId(user._id)
            credentials.setUserName(user.username)
            updateLastLoggedInUser(orgName, username, ssoProviderName)

            analytics.identifyUser(
                mapOf(
                    "UserId" to user.username,
                    "UserName" to user.username
                )
            )

            return user
        } catch (e: Exception) {
            // Logging out the credentials here undoes the session id and user name saved at the
            // start of the attempt, and the null return tells the caller the login failed.
            errorLog("Error logging in", e)
            credentials.logout()
            return null
        }
    }

    /**
     * Clears the config tables if the user already existed but config sync has not completed.
     */
    private suspend fun checkAndClearTables(orgName: String, userName: String, isUserAlreadyCreated: Boolean) {
        val isConfigSyncCompleted = configData.isConfigSyncCompleted()
        // For example, an existing user with completed config sync returns here, as does every new
        // user.
        if (!isUserAlreadyCreated || isConfigSyncCompleted) return

        val dbName = "config.db"
        databaseFactory.clearTables(dbName, orgName, userName)
    }

    /**
     * Determines which sync task set to run.
     */
    override suspend fun getSyncTaskSet(userId: String, set: SyncTaskSet?): PendingSyncTasks {
        val configSync = configData.queryLastConfigSync(userId = userId)
        val lastSyncTime = configSync?.timestamp
        val upgradeRequired = configSync?.upgradeRequired
        // A full sync runs when no config sync has been recorded or when an upgrade is pending.
        // For example, a timestamp with empty upgradeRequired gives PELNETIX_INIT.
        return if ((upgradeRequired != null && upgradeRequired.isNotEmpty()) || lastSyncTime == null) {
            PendingSyncTasks(SyncTaskSet.PELNETIX_ALL_SYNC_TASKS)
        } else {
            PendingSyncTasks(SyncTaskSet.PELNETIX_INIT, true)
        }
    }

    /**
     * The Pelnetix service and sync config are reset before the credentials. The session scope is
     * closed last.
     */
    override fun logout() {
        pelnetixService.logout()
        UnityApiConfiguration.resetSyncConfig()
        credentials.logout()
        clearScopeOnLogOut()
    }

    /**
     * Sets logged in user and org.
     */
    private suspend fun updateLastLoggedInUser(
        orgName: String,
        username: String,
        ssoProviderName: String? = null
    ) {
        GlobalState.loggedIn = true
        // The first login of this org and user pair on the device adds a device user row; later
        // logins update the existing row, both passing the SSO provider name, which may be null.
        if (!globalDataRepository.findUserExists(orgName, username)) {
            globalDataRepository.addDeviceUser(orgName, username, ssoProviderName)
        } else {
            globalDataRepository.updateLastLoggedIn(orgName, username, ssoProviderName)
        }
    }
}
