/*
 * Contract for global data: organisations and their SSO configurations, the users who have logged
 * in on this device, user accounts, and settings such as backend type, analytics and unit
 * preference. Every member suspends except findUserExists and cancelOrganisationSync, which are
 * plain calls.
 */
package com.welvavex.data.repository

import com.welvavex.data.BackendType
import com.welvavex.unity.api.model.Organisation

import kotlinx.coroutines.flow.Flow

import tables.Device_Users
import tables.Organisation_SSOConfig
import tables.user.UserAccount

interface GlobalDataRepositoryInterface {
    fun findUserExists(orgName: String, userName: String): Boolean
    /**
     * Returns the API model, whereas queryOrganisation returns the stored table row.
     */
    suspend fun fetchAndStoreOrganisation(orgName: String): Organisation?
    suspend fun queryOrganisation(): tables.Organisation?
    suspend fun queryOrganisationSSOConfigs(orgName: String): List<Organisation_SSOConfig>?
    suspend fun queryOrganisationSSOConfig(orgName: String, idpId: Long): Organisation_SSOConfig?

    suspend fun addDeviceUser(orgName: String, userName: String, ssoProviderName: String?)
    suspend fun updateLastLoggedIn(orgName: String, userName: String, ssoProviderName: String?)
    suspend fun queryLastLoggedInUser(): Device_Users?
    suspend fun queryDeviceUsers(): List<Device_Users>?
    suspend fun removeDeviceUser(orgName: String, username: String)
    suspend fun removeAllOrganisations()
    suspend fun removeAllOrganisationSSOConfigs()
    suspend fun removeAllTasks()

    suspend fun insertUserAccount(userAccount: UserAccount)
    suspend fun insertPelnetixApiUrlGlobalParameter()
    suspend fun getBackendType(): BackendType?
    suspend fun getAnalyticConfig(): Map<String, String>?
    fun cancelOrganisationSync()

    suspend fun updateAnalytics(organisationId: String?, enableAnalytics: Boolean)
    /**
     * Returns a Flow, so callers receive the preference again whenever it changes, and it may be
     * null.
     */
    suspend fun getUseMetricUnits(): Flow<Boolean?>
}
