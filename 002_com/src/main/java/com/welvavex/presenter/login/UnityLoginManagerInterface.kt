/*
 * Declares the login contract: organisation login with password, SSO login without one and local
 * login, each returning a nullable UserAccount, plus sync-task lookup, organisation SSO config
 * retrieval, logout and clearing of configuration data.
 */
package com.welvavex.presenter.login

import com.welvavex.data.sync.common.SyncTaskSet
import com.welvavex.data.sync.unitysync.PendingSyncTasks
import tables.Organisation_SSOConfig
import tables.user.UserAccount

interface UnityLoginManagerInterface {
    suspend fun login(username: String, password: String, orgName: String) : UserAccount?
    suspend fun ssoLogin(username: String, orgName: String) : UserAccount?
    suspend fun localLogin(username: String, password: String) : UserAccount?
    suspend fun getSyncTaskSet(userId: String, taskSet: SyncTaskSet? = null) : PendingSyncTasks
    fun logout()
    suspend fun getOrganisationSSOConfig(orgName: String, idpId: Long) : Organisation_SSOConfig
    suspend fun isInitialConfigSyncCompleted(): Boolean
    suspend fun clearConfigData(organisationName: String, userName: String)
}
