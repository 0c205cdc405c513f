/*
 * Handles SSO login, sync planning and logout for the local app. Login opens a fresh user scope
 * and resets the stored credentials. It then loads or builds the local account, clears config
 * tables when needed, records the device user and identifies the user to analytics. getSyncTaskSet
 * picks a full or init-only sync from the last config sync record. Logout ends the remote service
 * session, resets the sync configuration, clears the credentials and closes the scope, in that
 * order.
 */
package com.welvavex.presenter.login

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

class CwLoginManager(
    private val globalDataRepository: GlobalDataRepositoryInterface,
    private val credentials: CredentialsServiceInterface,
    private val databaseFactory: DatabaseFactory,
    private val configData: ConfigDataRepositoryInterface,
    private val pelnetixService: PelnetixServiceInterface,
    private val analytics: AnalyticsInterface,

    ) : BaseLoginManager(), KoinComponent, CwLoginManagerInterface {


    /**
     * Returns the stored or newly built account. If any exception occurs, it logs the error,
     * clears the credentials and returns null instead of rethrowing.
     */
    override suspend fun login(username: String, orgName: String): UserAccount? {
        try {
            info("Initiating login for SSO organisation $orgName and user $username")
            initializeUserDatabase(orgName, username)

            // The user id stays empty until the end of a successful login, when the resolved
            // account's id replaces it.
            credentials.logout()
            credentials.saveSessionId()
            credentials.setUserId("")
            credentials.setUserName(username)

            var appUser = configData.fetchUserByUsername(
                tempDb = false,
                username = username
            )
            // This is captured before a fallback account is built, because checkAndClearTables
            // must know whether the user already existed locally.
            val isUserAlreadyCreated = appUser != null
            if (appUser == null) {
                // A new account takes its id from Sequence and stores a hash of the username. Its
                // other positional fields get fixed values.
                appUser = UserAccount(
                    Sequence.nextValStr,
                    username,
                    "",
                    null,
                    getHash(username),
                    null,
                    true,
                    false,
                    false,
                    false,
                    false,
                    false,
                    0L,
                    false,
                    false,
                )
            }
            checkAndClearTables(orgName, username, isUserAlreadyCreated)
            globalDataRepository.insertPelnetixApiUrlGlobalParameter()
            globalDataRepository.insertUserAccount(appUser)

            // The provider name is looked up only when an identity provider is selected. Otherwise
            // it stays null and is passed on as null.
            val providerID = UnityApiConfiguration.selectedIdpId
            val providerName = providerID?.let {
                val sso = globalDataRepository.queryOrganisationSSOConfig(orgName = orgName, idpId = it)
                sso?.provider_name
            }

            info("Successfully logged in (Pelnetix SSO)")

            credentials.setUserId(appUser._id)
            credentials.setUserName(appUser.username)
            updateLastLoggedInUser(orgName, username, providerName)
            val customTraits = mapOf(
                "UserId" to appUser.username,
                "UserName" to appUser.username,
            )
            analytics.identifyUser(customTraits)
            return appUser
        } catch (e: Exception) {
            errorLog("Error logging in", e)
        }
        // Reached only after an exception, because the success path returns inside the try block.
        credentials.logout()
        return null
    }

    /**
     * Clears config.db for this organisation and user only when the account already existed and
     * config sync is not marked complete. A null completion flag counts as incomplete, so the
     * tables are cleared.
     */
    private suspend fun checkAndClearTables(orgName: String, username: String, isUserAlreadyCreated: Boolean) {
        val isConfigSyncCompleted = configData.isConfigSyncCompleted()
        if (!isUserAlreadyCreated || isConfigSyncCompleted == true) {
            return
        }
        databaseFactory.clearTables("config.db", orgName, username)
    }

    override suspend fun getSyncTaskSet(userId: String, set: SyncTaskSet?): PendingSyncTasks {
        val configSync = configData.queryLastConfigSync(userId = userId)

        val timestamp = configSync?.timestamp
        // If the timestamp is null it means the sync has never been run.
        // If the upgradeRequired field has a value it contains an upgrade message from one of the endpoints.
        // If this happens we will do a full sync again.
        return if ((configSync != null && configSync.upgradeRequired.isNotEmpty()) || timestamp == null) {
            PendingSyncTasks(SyncTaskSet.PELNETIX_ALL_SYNC_TASKS)
        } else {
            // Any earlier run that has no upgrade message queues only the init task set, with the
            // extra flag set.
            PendingSyncTasks(SyncTaskSet.PELNETIX_INIT, true)
        }
    }

    override fun logout() {
        pelnetixService.logout()
        UnityApiConfiguration.resetSyncConfig()
        credentials.logout()

        clearScopeOnLogOut()
    }

    /**
     * Marks the app as logged in and then keeps the device user list current. A user who is new to
     * this organisation is added; an existing user gets their last-login time and provider name
     * updated.
     */
    private suspend fun updateLastLoggedInUser(orgCode: String, userId: String, ssoProviderName: String? = null) {
        GlobalState.loggedIn = true

        val isAdded = globalDataRepository.findUserExists(orgCode, userId)

        if (!isAdded) {
            globalDataRepository.addDeviceUser(orgCode, userId, ssoProviderName)
        } else {
            globalDataRepository.updateLastLoggedIn(orgCode, userId, ssoProviderName)
        }
    }
}
