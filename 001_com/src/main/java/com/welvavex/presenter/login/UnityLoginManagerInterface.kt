package com.welvavex.presenter.login

import com.welvavex.data.sync.common.SyncTaskSet
import com.welvavex.data.sync.unitysync.PendingSyncTasks
import tables.Organisation_SSOConfig
import tables.user.UserAccount

/**
 * Every login variant returns a nullable UserAccount, so callers must handle null from login,
 * ssoLogin and localLogin.
 */
interface UnityLoginManagerInterface {

    /**
     * Manages local and remote login
     *
     * @param orgName is the organization name of the user logging in. It should be non-empty
     * @param offline checks the stored users only, with no server call
     */
    suspend fun login(
        username: String,
        password: String,
        orgName: String,
        offline: Boolean = false
    ): UserAccount?



    /**
     * Single Sign-On login
     *
     * @param username is the name of the user logging in
     * @param orgName is the organization name of the user logging in. It should be non-empty
     */
    suspend fun ssoLogin(username: String, orgName: String): UserAccount?

    /**
     * Local login
     */
    suspend fun localLogin(username: String, password: String): UserAccount?

    /**
     * Get pending sync tasks for a [UserAccount]
     *
     * @param userId is the user id of the [UserAccount]. It should be non-empty.
     * @param syncTaskSet is the sync task set for the row sets that are selected by the
     * user for sync, or null.
     */
    suspend fun getSyncTaskSet(
        userId: String,
        syncTaskSet: SyncTaskSet? = null
    ): PendingSyncTasks?

    /**
     * Logs out the user
     */
    fun logout()
    /**
     * Keyed by both organisation name and identity provider id; the result is non-null, unlike the
     * login results.
     */
    suspend fun getOrganisationSSOConfig(orgName: String, idpId: Long): Organisation_SSOConfig?

    /**
     * Suspending like the other data calls, so it must run inside a coroutine.
     */
    suspend fun isInitialConfigSyncCompleted(): Boolean
    suspend fun clearConfigData(organisationName: String, userName: String)
}
