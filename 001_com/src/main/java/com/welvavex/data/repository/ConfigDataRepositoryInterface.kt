/*
 * Declares suspend operations over user accounts, Config_Sync records and configuration data such
 * as applications, form definitions, basemaps and feature layers. All but two members take a
 * tempDb flag that defaults to false, so callers may leave it out.
 */
package com.welvavex.data.repository

import tables.bootstrap.Config_Sync
import tables.user.UserAccount

interface ConfigDataRepositoryInterface {

    suspend fun fetchAndStoreGlobalParameters(tempDb: Boolean = false)

    /**
     * Returns a non-null UserAccount, and both username and password default to null, so callers
     * may leave them out.
     */
    suspend fun fetchAndStoreUsers(tempDb: Boolean = false, username: String? = null, password: String? = null): UserAccount
    /**
     * The nullable result lets callers handle a username that has no stored account.
     */
    suspend fun fetchUserByUsername(tempDb: Boolean = false, username: String): UserAccount?
    suspend fun fetchUserById(tempDb: Boolean = false, id: String): UserAccount?
    suspend fun queryLastConfigSync(tempDb: Boolean = false, userId: String, moduleId: String = "config"): Config_Sync
    suspend fun isConfigSyncCompleted(tempDb: Boolean = false): Boolean

    suspend fun updateConfigSync(tempDb: Boolean = false, configSync: Config_Sync)

    /**
     * Takes no tempDb flag, unlike most members.
     */
    suspend fun updateUpgradeByUserId(userId: String, upgradeType: String)

    suspend fun fetchAndStoreUserGroups(tempDb: Boolean = false)

    suspend fun fetchAndStoreApplications(tempDb: Boolean = false, userId: String)

    suspend fun fetchAndStoreDomainItemClassifications(tempDb: Boolean = false, userId: String)

    suspend fun fetchAndStoreFormDefinitionConfigs(tempDb: Boolean = false, userId: String)

    suspend fun fetchBasemapDefinitions(tempDb: Boolean = false, userId: String)

    suspend fun fetchTokenForEsriFeatureLayers(tempDb: Boolean = false, userId: String)

    suspend fun fetchFeatureLayerDefinitions(tempDb: Boolean = false, userId: String)

    suspend fun fetchAndStoreOrganisationalUnits(userId: String)
}
