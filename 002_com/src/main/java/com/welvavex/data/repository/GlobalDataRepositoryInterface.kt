/*
 * Declares the contract for the repository of device-wide data: organisations and their SSO
 * configurations, the users who have signed in on the device, user accounts, and global settings
 * such as backend type, analytics, metric units and directory URL info. Most members are suspend
 * functions; findUserExists and cancelOrganisationSync are the plain ones. A few queries return a
 * Flow instead of a one-off value.
 */
package com.welvavex.data.repository

import com.welvavex.data.BackendType
import com.welvavex.unity.api.model.Organisation
import kotlinx.coroutines.flow.Flow
import tables.Device_Users
import tables.Organisation_SSOConfig
import tables.user.UserAccount

public interface GlobalDataRepositoryInterface {
    public fun findUserExists(
        orgName: String,
        userName: String
    ): Boolean

    /**
     * Returns the API Organisation model, while queryOrganisation returns the stored
     * tables.Organisation row.
     */
    public suspend fun fetchAndStoreOrganisation(orgName: String): Organisation?

    public suspend fun queryOrganisation(): tables.Organisation?

    public suspend fun queryOrganisationSSOConfigs(orgName: String): List<Organisation_SSOConfig>?

    public suspend fun queryOrganisationSSOConfig(
        orgName: String,
        idpId: Long
    ): Organisation_SSOConfig?

    public suspend fun addDeviceUser(
        orgName: String,
        userName: String,
        ssoProviderName: String?
    )

    public suspend fun updateLastLoggedIn(
        orgName: String,
        userName: String,
        ssoProviderName: String?
    )

    public suspend fun queryLastLoggedInUser(): Device_Users?

    public suspend fun queryDeviceUsers(): List<Device_Users>?

    public suspend fun queryDeviceUsersFlow(): Flow<List<Device_Users>>?

    public suspend fun removeDeviceUser(orgName: String, username: String)

    public suspend fun removeAllOrganisations()

    public suspend fun removeAllOrganisationSSOConfigs()

    public suspend fun removeAllTasks()

    public suspend fun insertUserAccount(userAccount: UserAccount)

    public suspend fun insertPelnetixApiUrlGlobalParameter()

    public suspend fun getBackendType(): BackendType?

    public suspend fun getAnalyticConfig(): Map<String, String>?

    public fun cancelOrganisationSync()

    public suspend fun updateAnalytics(
        organisationId: String?,
        enableAnalytics: Boolean
    )

    /**
     * The element type is nullable, so the flow may emit null as well as true or false.
     */
    public suspend fun getUseMetricUnits(): Flow<Boolean?>

    public suspend fun getDirectoryUrlInfo(): Flow<GlobalDataRepository.DirectoryUrlInfo>?
}
