/*
 * Fetches configuration from a remote service and writes it into a local ConfigDatabase, picking
 * per call, through the tempDb flag, between the main database and a second one qualified "temp".
 * Global parameters, user groups and organisational units are mapped from service models to table
 * rows here, while applications, map layers, classifications, form definitions, basemaps and
 * feature layers are handed to injected sync objects. User and Config_Sync reads use the same
 * tempDb choice, but organisational units and upgrade flags always go to the main database. Read
 * failures are either rethrown as IllegalStateException or turned into null or false, depending on
 * the method.
 */
package com.welvavex.data.repository

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.DatabaseUtil.safeExecuteAsOneOrNull
import com.welvavex.data.repository.util.toLong
import com.welvavex.data.sync.common.ApplicationSyncInterface
import com.welvavex.data.sync.common.FormDefinitionsSync
import com.welvavex.data.sync.common.MapSyncInterface
import com.welvavex.data.sync.unitysync.DomainItemClassificationsSync
import com.welvavex.data.sync.unitysync.UserAccountSync
import com.welvavex.di.Computed
import com.welvavex.di.DbClient
import com.welvavex.kmp.util.errorLog
import com.welvavex.unity.api.UnityServiceInterface
import org.koin.core.qualifier.named
import tables.apps.OrganisationalUnit
import tables.bootstrap.Config_Sync
import tables.bootstrap.GlobalParameter
import tables.forms.DomainValue
import tables.user.UserAccount
import tables.user.UserGroup

/**
 * Implements the repository interface and is a DbClient, which supplies the getKoin() used by the
 * database delegates below.
 */
class ConfigDataRepository(private val unityService: UnityServiceInterface,
                           private val applicationSync: ApplicationSyncInterface,
                           private val domainItemClassificationsSync: DomainItemClassificationsSync,
                           private val userAccountSync: UserAccountSync,
                           private val formDefinitionsSync :FormDefinitionsSync,
                           private val mapSync: MapSyncInterface) : ConfigDataRepositoryInterface, DbClient {
    // Both databases are resolved from the Koin session scope; the temporary one is qualified as "temp".
    private val configDatabase: ConfigDatabase by Computed {
        getKoin().getScope("SESSION_SCOPE").get<ConfigDatabase>()
    }

    /**
     * Every method taking tempDb reads or writes this database when the flag is true and
     * configDatabase otherwise.
     */
    private val configTempDatabase: ConfigDatabase by Computed {
        getKoin().getScope("SESSION_SCOPE").get<ConfigDatabase>(qualifier = named("temp"))
    }

    /**
     * Rows are inserted one at a time with no surrounding transaction; a null list from the
     * service writes nothing, and a parameter without a name throws at name!!, leaving rows
     * already inserted for earlier parameters in place.
     */
    override suspend fun fetchAndStoreGlobalParameters(tempDb: Boolean) {
        val globalParameters = unityService.getGlobalParameters()
        val db = if (tempDb) configTempDatabase else configDatabase
        // Ids are stored as text, so a parameter with id 7 becomes the row key "7"; application
        // and userAccount stay null when absent.
        globalParameters?.forEach { globalParameter ->
            db.globalParameterQueries.insertInto(GlobalParameter(
                _id= globalParameter.id.toString(),
                application= globalParameter.application?.toString(),
                description= globalParameter.description,
                name = globalParameter.name!!,
                userAccount = globalParameter.userAccount?.toString(),
                val_= globalParameter.`val`,
                version  = globalParameter.version?.toLong()
            ))
        }
    }

    /**
     * The result, including null, comes straight from userAccountSync, which also decides where
     * the fetched users are stored.
     */
    override suspend fun fetchAndStoreUsers(tempDb: Boolean, username: String?, password: String?): UserAccount? {
        return userAccountSync.fetchAndStoreUsers(tempDb, username, password)
    }

    override suspend fun fetchUserByUsername(tempDb: Boolean, username: String): UserAccount? {
        // Any lookup exception is logged and rethrown as IllegalStateException whose message
        // embeds the original's text; the original is not attached as its cause.
        return try {
            val data = if (tempDb) configTempDatabase.userAccountQueries.findByUsername(username).safeExecuteAsOneOrNull() else configDatabase.userAccountQueries.findByUsername(username).safeExecuteAsOneOrNull()
            data
        } catch (e: Exception) {
            errorLog("Exception while fetching user", e)
            throw IllegalStateException("Exception while fetching user $e")
        }
    }

    override suspend fun fetchUserById(tempDb: Boolean, id: String): UserAccount? {
        // Same handling as the username lookup, keyed by the account id instead.
        return try {
            val data = if (tempDb) configTempDatabase.userAccountQueries.findById(id).safeExecuteAsOneOrNull() else configDatabase.userAccountQueries.findById(id).safeExecuteAsOneOrNull()
            data
        } catch (e: Exception) {
            errorLog("Exception while fetching user", e)
            throw IllegalStateException("Exception while fetching user $e")
        }
    }

    override suspend fun queryLastConfigSync(tempDb: Boolean, userId: String, moduleId: String): Config_Sync? {
        // Lookup is by both user and sub-module, and unlike the user lookups a failure is logged
        // and returned as null, so callers see the same result for an error as for a missing
        // record.
        return try {
            if (tempDb) configTempDatabase.config_SyncQueries.findByUserId(user_id = userId, subModule = moduleId).safeExecuteAsOneOrNull() else configDatabase.config_SyncQueries.findByUserId(user_id = userId, subModule = moduleId).safeExecuteAsOneOrNull()
        } catch (e: Exception) {
            errorLog("Exception while fetching ConfigSync data", e)
            null
        }
    }

    override suspend fun isConfigSyncCompleted(tempDb: Boolean): Boolean {
        // Completion only means that at least one Config_Sync row of any user or module exists in
        // the chosen database; a query error also reports false.
        return try {
            if (tempDb) configTempDatabase.config_SyncQueries.selectAll().executeAsList().isNotEmpty() else configDatabase.config_SyncQueries.selectAll().executeAsList().isNotEmpty()
        } catch (e: Exception) {
            errorLog("Exception while fetching ConfigSync data", e)
            false
        }
    }

    override suspend fun updateConfigSync(tempDb: Boolean, configSync: Config_Sync) {
        // A failed insert is rethrown as IllegalStateException without being logged first.
        try {
            if (tempDb) configTempDatabase.config_SyncQueries.insertInto(configSync) else configDatabase.config_SyncQueries.insertInto(configSync)
        } catch (e: Exception) {
            throw IllegalStateException("Exception while fetching ConfigSync data $e")
        }
    }

    override suspend fun updateUpgradeByUserId(userId: String, upgradeType: String) {
        // Always writes to the main database, whatever database the sync itself used.
        try {
            configDatabase.config_SyncQueries.updateUpgradeByUserId(upgradeRequired = upgradeType, userId = userId)
        } catch (e: Exception) {
            throw IllegalStateException("Exception while updating ConfigSync upgrade type $e")
        }
    }

    override suspend fun fetchAndStoreUserGroups(tempDb: Boolean) {
        val userGroups = unityService.getUserGroups()
        val db = if (tempDb) configTempDatabase else configDatabase
        // A null data list writes nothing; each group is inserted as soon as it is mapped.
        userGroups.data?.forEach { userGroup ->
            val parentUg = userGroups.linked?.parent?.models?.get(userGroup.id.toString())
            db.userGroupQueries.insertInto(
                UserGroup(
                    active = userGroup.active.toLong(),
                    description = userGroup.description,
                    id = userGroup.id.toString(),
                    parent_usergroup_id = parentUg?.id?.toString(),
                    version = userGroup.version
                )
            )
        }
    }

    override suspend fun fetchAndStoreApplications(tempDb: Boolean, userId: String) {
        // Applications are stored before map layers, both in the database chosen by tempDb.
        applicationSync.fetchAndStoreApplications(tempDb, userId)
        applicationSync.fetchAndStoreMapLayers(tempDb, userId)
    }

    override suspend fun fetchAndStoreDomainItemClassifications(tempDb: Boolean, userId: String) {
        // Only tempDb is passed on; userId does not reach the sync.
        domainItemClassificationsSync.fetchAndStoreDomainItemClassifications(tempDb)
    }

    override suspend fun fetchAndStoreFormDefinitionConfigs(tempDb: Boolean, userId: String) {
        // Only tempDb is passed on to the form definition sync.
        formDefinitionsSync.fetchAndStoreFormDefinition(tempDb)
    }

    override suspend fun fetchBasemapDefinitions(tempDb: Boolean, userId: String) {
        // Basemap definitions are handled by the application sync, not the map sync.
        applicationSync.fetchOnlineBaseMapDefinitions(tempDb, userId)
    }

    override suspend fun fetchTokenForEsriFeatureLayers(tempDb: Boolean, userId: String) {
       // Both this and the feature layer call go to mapSync with the same tempDb and userId.
       mapSync.fetchTokenForEsriFeatureLayers(tempDb, userId)
    }

    override suspend fun fetchFeatureLayerDefinitions(tempDb: Boolean, userId: String) {
        mapSync.fetchFeatureLayerDefinitions(tempDb, userId)
    }

    override suspend fun fetchAndStoreOrganisationalUnits(userId: String) {
        // The network call finishes before the transaction opens, so no database transaction is
        // held during the fetch.
        val orgUnitResults = unityService.getOrganisationalUnits()
        // Unit rows and their matching domain values are written in one transaction, so an
        // exception inside the block leaves neither set half-written.
        configDatabase.transaction {
            // A failed Result or null data writes nothing; a missing description or short code is
            // stored as an empty string, and an id of 42 gives id "42" and sort_order 42.
            orgUnitResults.getOrNull()?.data?.forEach { orgUnit ->
                configDatabase.organisationalUnitQueries.insertInto(OrganisationalUnit(
                    active = orgUnit.isActive.toLong(),
                    description = orgUnit.description ?: "",
                    id = orgUnit.id.toString(),
                    shortCode = orgUnit.shortCode ?: "",
                    version = orgUnit.version.toLong()
                ))
                // Each unit is also stored as a domain value under the "organisational_unit"
                // domain name, with a LONG key type, id holding the unit id as a string and
                // sort_order the same id as a number.
                configDatabase.domainValueQueries.insertInto(
                    DomainValue(
                        domainname = "organisational_unit",
                        id = orgUnit.id.toString(),
                        description = orgUnit.description ?: "",
                        categoryvalue = null,
                        score = null,
                        sort_order = orgUnit.id,
                        keytype = FormDefinitionsSync.DomainValueKeyType.LONG.typeId.toLong(),
                        active = orgUnit.isActive.toLong(),
                        applicationId = null,
                        values_json = null
                    )
                )
            }
        }
    }
}
