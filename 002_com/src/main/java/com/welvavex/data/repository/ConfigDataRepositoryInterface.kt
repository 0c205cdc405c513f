package com.welvavex.data.repository

import tables.bootstrap.Config_Sync
import tables.user.UserAccount

/**
 * Most members take a tempDb flag defaulting to false; updateUpgradeByUserId and
 * fetchAndStoreOrganisationalUnits take none. isConfigSyncCompleted returns Boolean?, so callers
 * must handle null as a third outcome apart from false. queryLastConfigSync reads the "config"
 * module unless another moduleId is given. fetchAndStoreUsers may be called without credentials,
 * since username and password both default to null, and its result is nullable.
 */
interface ConfigDataRepositoryInterface {

    /**
     * Fetch and store global parameters
     */
    suspend fun fetchAndStoreGlobalParameters(tempDb: Boolean = false)

    /**
     * Fetch and store users
     */
    suspend fun fetchAndStoreUsers(
        tempDb: Boolean = false, username: String? = null, password: String? = null
    ): UserAccount?

    /**
     * Fetch user by username
     */
    suspend fun fetchUserByUsername(tempDb: Boolean = false, username: String): UserAccount?

    /**
     * Fetch user by ID
     */
    suspend fun fetchUserById(tempDb: Boolean = false, id: String): UserAccount?

    /**
     * Query last config sync
     */
    suspend fun queryLastConfigSync(
        tempDb: Boolean = false,
        userId: String,
        moduleId: String = "config"
    ): Config_Sync?

    /**
     * Check if config sync is completed
     */
    suspend fun isConfigSyncCompleted(tempDb: Boolean = false): Boolean?

    /**
     * Update config sync
     */
    suspend fun updateConfigSync(tempDb: Boolean = false, configSync: Config_Sync)

    /**
     * Update upgrade by user ID
     */
    suspend fun updateUpgradeByUserId(userId: String, upgradeType: String)

    /**
     * Fetch and store user groups
     */
    suspend fun fetchAndStoreUserGroups(tempDb: Boolean = false)

    /**
     * Fetch and store applications
     */
    suspend fun fetchAndStoreApplications(tempDb: Boolean = false, userId: String)

    /**
     * Fetch and store domain item classifications
     */
    suspend fun fetchAndStoreDomainItemClassifications(tempDb: Boolean = false, userId: String)

    /**
     * Fetch and store form definition configs
     */
    suspend fun fetchAndStoreFormDefinitionConfigs(tempDb: Boolean = false, userId: String)

    /**
     * Fetch basemap definitions
     */
    suspend fun fetchBasemapDefinitions(tempDb: Boolean = false, userId: String)

    /**
     * Fetch token for ESRI feature layers
     */
    suspend fun fetchTokenForEsriFeatureLayers(tempDb: Boolean = false, userId: String)

    /**
     * Fetch feature layer definitions
     */
    suspend fun fetchFeatureLayerDefinitions(tempDb: Boolean = false, userId: String)

    /**
     * Fetch and store organisational units
     */
    suspend fun fetchAndStoreOrganisationalUnits(userId: String)
}
