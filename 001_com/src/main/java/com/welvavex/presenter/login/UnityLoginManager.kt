/*
 * Signs a user in, either with a password checked against locally stored accounts or through SSO,
 * and fetches accounts from the config repository when no local match exists. Both login paths
 * follow the same steps: prepare the user database, reset stored credentials, resolve the account,
 * store its id and name, record the device user, then identify the user to analytics. Any
 * exception ends the attempt with credentials cleared and a null result. The class also decides
 * which sync set is pending from the last config sync time, and tears down session state on
 * logout.
 */
package com.welvavex.presenter.login

import com.welvavex.data.GlobalState
import com.welvavex.data.verifyPassword
import com.welvavex.data.repository.ConfigDataRepositoryInterface
import com.welvavex.data.repository.DatabaseFactory
import com.welvavex.data.repository.GlobalDataRepositoryInterface
import com.welvavex.data.sync.common.SyncTaskSet
import com.welvavex.data.sync.unitysync.PendingSyncTasks
import com.welvavex.data.sync.unitysync.UnityApiConfiguration
import com.welvavex.kmp.core.analytics.AnalyticsInterface
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import com.welvavex.unity.api.UnityServiceInterface
import kotlinx.datetime.Clock
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import tables.Organisation_SSOConfig
import tables.bootstrap.Config_Sync
import tables.user.UserAccount

class UnityLoginManager(
    private val configData: ConfigDataRepositoryInterface,
    private val unityService: UnityServiceInterface,
    private val credentials: CredentialsServiceInterface,
    private val analytics: AnalyticsInterface,
) : BaseLoginManager(), KoinComponent, UnityLoginManagerInterface {

    /**
     * Resolved lazily through Koin rather than passed to the constructor like the other
     * dependencies.
     */
    private val globalDataRepository : GlobalDataRepositoryInterface by inject()
    private val databaseFactory : DatabaseFactory by inject()

    override suspend fun login(
        username: String,
        password: String,
        orgName: String,
        offline: Boolean
    ): UserAccount? {
        // Any exception in the block below is logged and falls through to the logout and null
        // return after the catch.
        try {
            info("Initiating login for organisation $orgName and user $username")
            // Runs before the credential reset and before any account lookup.
            initializeUserDatabase(orgName, username)

            // Reset the stored credentials before logging in
            credentials.logout()
            // Id and name are blanked so that a failed attempt cannot leave a previous user's
            // identity stored.
            credentials.saveSessionId()
            credentials.setUserId("")
            credentials.setUserName("")
            // When offline is true, this local check is the only way to log in.
            var userAccount = localLogin(username, password)

            // No matching local user, fetch and store the users (not offline)
            if (userAccount == null && !offline)
            {
                // Remote fallback using the same username and password, which may still return
                // null.
                userAccount = configData.fetchAndStoreUsers(username = username, password = password)
            }

            if (userAccount == null)
            {
                // This early return skips the logout after the catch, but credentials were already
                // reset above.
                return null
            }

            info("Successful local login for $orgName and user $username")

            credentials.setUserId(userAccount._id)

            credentials.setUserName(userAccount.username)

            // Records the device user without an SSO provider, because the parameter defaults to
            // null.
            updateLastLoggedInUser(orgName, username)

            // Identify user for analytics
            analytics.identifyUser(
                mapOf(
                    "UserId" to userAccount._id,
                    "UserName" to userAccount.username
                )
            )

            return userAccount
        } catch (e : Exception) {
            errorLog("Error logging in", e)
        }

        // Reached only when an exception was caught.
        credentials.logout()
        return null
    }

    override suspend fun ssoLogin(username: String, orgName: String): UserAccount? {
        try {
            info("Initiating login for SSO organisation $orgName and user $username")
            initializeUserDatabase(orgName, username)

            // Reset the stored credentials before logging in
            credentials.logout()
            credentials.saveSessionId()
            credentials.setUserId("")
            credentials.setUserName("")

            // Unlike localLogin, this lookup needs no password.
            var userAccount: UserAccount? = configData.fetchUserByUsername(false, username)

            // If the user does not exist locally, fetch and store it
            if (userAccount == null)
            {
                userAccount = configData.fetchAndStoreUsers(username = username, password = "") // We don't need the password for SSO login
            }

            // Get the sso provider
            val idpId = UnityApiConfiguration.selectedIdpId
            var ssoProvider: String? = null
            if (idpId != null)
            {
                val ssoConfig = globalDataRepository.queryOrganisationSSOConfig(orgName, idpId)
                if (ssoConfig != null)
                {
                    ssoProvider = ssoConfig.provider_name
                }
            }

            // A missing user returns null even if a provider was found.
            if (userAccount == null)
            {
                return null
            }

            info("Successfully logged in (SSO)")

            credentials.setUserId(userAccount._id)

            credentials.setUserName(userAccount.username)

            // For SSO logins the provider name is also stored, and it stays null when no IdP is
            // selected or no config matches.
            updateLastLoggedInUser(orgName, username, ssoProvider)

            // Identify user for analytics
            analytics.identifyUser(
                mapOf(
                    "UserId" to userAccount._id,
                    "UserName" to userAccount.username
                )
            )

            return userAccount
        } catch (e : Exception) {
            errorLog("Error logging in", e)
        }

        credentials.logout()
        return null
    }

    override suspend fun localLogin(username: String, password: String): UserAccount? {

        val userAccount = configData.fetchUserByUsername(username = username) ?: return null
        // A user without a local password hash cannot log in locally
        if (userAccount.local_password_hash?.let { verifyPassword(it, password) } ?: false) {
            analytics.identifyUser(
                mapOf(
                    "UserId" to userAccount._id,
                    "UserName" to userAccount.username
                )
            )
            return userAccount
        }

        return null
    }


    private suspend fun updateLastLoggedInUser(orgName: String, username: String, ssoProviderName: String? = null) {
        // The flag is set before the DeviceUser write, so it stays true even if that write throws.
        GlobalState.loggedIn = true

        // No data in DeviceUser table - insert user
        if(!globalDataRepository.findUserExists(orgName, username)) {
            globalDataRepository.addDeviceUser(orgName, username, ssoProviderName)
        }
        else {
            globalDataRepository.updateLastLoggedIn(orgName, username, ssoProviderName)
        }
    }

    override suspend fun getOrganisationSSOConfig(orgName: String, idpId: Long): Organisation_SSOConfig? {
        return globalDataRepository.queryOrganisationSSOConfig(orgName, idpId)
    }

    override suspend fun getSyncTaskSet(
        userId: String,
        set: SyncTaskSet?
    ): PendingSyncTasks {
        // we don't currently use the passed set
        val lastConfigSync: Config_Sync? =
            configData.queryLastConfigSync(
                userId = userId
            )
        // A null value, from missing sync data, leads to a full sync.
        val lastConfigTS: Long? = lastConfigSync?.timestamp

        // get the current time
        val endSV: Long = Clock.System.now().epochSeconds

        // Timestamps are compared in epoch seconds. For example, a last sync at 1000 with now at
        // 2000 yields PELNETIX_INIT, while a null timestamp or a future one such as 3000 yields
        // FULL.
        if (lastConfigTS != null && lastConfigTS <= endSV) {
            // a config sync has already been done
            return PendingSyncTasks(
                SyncTaskSet.PELNETIX_INIT,
                false
            )
        }
        // no earlier config sync, do a full sync
        return PendingSyncTasks(SyncTaskSet.FULL)
    }

    /**
     * Clears the API token and sync configuration first, then credentials, then stops analytics,
     * and finally clears the scope.
     */
    override fun logout() {
        // clear the api token
        unityService.clearToken()
        UnityApiConfiguration.resetSyncConfig()
        credentials.logout()
        analytics.stopAnalytics()
        clearScopeOnLogOut()
    }

    override suspend fun isInitialConfigSyncCompleted(): Boolean {
        // Comparing with true means a null result counts as not completed.
        return configData.isConfigSyncCompleted() == true
    }

    override suspend fun clearConfigData(organisationName: String, userName: String) {
        // Clears the tables of config.db for this particular organisation and user pair only.
        databaseFactory.clearTables("config.db", organisationName, userName)
    }
}
