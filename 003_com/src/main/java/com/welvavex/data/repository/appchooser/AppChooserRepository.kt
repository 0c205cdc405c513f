/*
 * Builds the list items for an app chooser from the config database, joining each application with
 * its domain item counts, web map config, child flag and searchable fields. The one-shot methods
 * query once, while the Flow variants use SQLDelight's asFlow so a new list is emitted when an
 * observed query changes. Item counts come from the injected ApplicationCountsInterface. Per-type
 * counts of an application's domain items come from the work database, scoped to the user id
 * returned by the credentials service.
 */
package com.welvavex.data.repository.appchooser

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.welvavex.config.ConfigDatabase
import com.welvavex.data.DatabaseUtil
import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.work.WorkDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import tables.apps.Application_WebMapConfig
import tables.apps.GetChildApplicationsSearchableFields

class AppChooserRepository(
    private val applicationCounts: ApplicationCountsInterface,
    private val credentialsService: CredentialsServiceInterface
) : AppChooserRepositoryInterface, DbClient {

    /**
     * The config database holds applications, web map configs and domain item types; the work
     * database below holds the domain items that get counted per type.
     */
    private val configDatabase: ConfigDatabase by injectDB()
    private val workDatabase: WorkDatabase by injectDB()

    override suspend fun getApplicationsList(userId: String): List<AppListDisplayItem> {
        return configDatabase.applicationQueries
            .getApplicationsByUserId(userId)
            .executeAsList()
            .map {
                // The counts map is requested again for every application row; an id missing from
                // it counts as 0 items.
                val countsMap = getApplicationCountsMap()
                val domainItemsCount = countsMap[it.id] ?: 0
                val applicationWebMapConfig = findApplicationWebMapConfigForApplicationId(it.id)
                // A web map config with a non-null webmapid and webmapenabled of 1 forces the item
                // on; otherwise the application's own enabled column decides. For example,
                // webmapid set and webmapenabled 0 with enabled 1 gives true through the else
                // branch, while no config and enabled 0 gives false.
                val applicationEnabled = when {
                    applicationWebMapConfig?.webmapid != null &&
                            applicationWebMapConfig.webmapenabled?.toInt() == 1 -> true

                    else -> it.enabled.toInt() == 1
                }
                // hasChildren runs one extra query per application and expects it to return
                // exactly one row.
                it.toApplicationDisplayItem(
                    domainItemsCount = domainItemsCount,
                    isEnabled = applicationEnabled,
                    hasChildren = configDatabase.applicationQueries.hasChildApplications(
                        it.id
                    ).executeAsOne()
                )
            }
    }

    /**
     * Only the applications query is observed; counts and web map config are read each time it
     * emits, so a change to them alone does not by itself produce a new list.
     */
    override suspend fun getApplicationsListFLow(userId: String): Flow<List<AppListDisplayItem>> {
        return configDatabase.applicationQueries
            .getApplicationsByUserId(userId)
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map {
                it.map { application ->
                    val countsMap = getApplicationCountsMap()
                    val domainItemsCount = countsMap[application.id] ?: 0
                    val applicationWebMapConfig =
                        findApplicationWebMapConfigForApplicationId(application.id)
                    val applicationEnabled = when {
                        applicationWebMapConfig?.webmapid != null &&
                                applicationWebMapConfig.webmapenabled?.toInt() == 1 -> true

                        else -> application.enabled.toInt() == 1
                    }
                    application.toApplicationDisplayItem(
                        domainItemsCount = domainItemsCount,
                        isEnabled = applicationEnabled,
                        hasChildren = configDatabase.applicationQueries.hasChildApplications(
                            application.id
                        ).executeAsOne()
                    )
                }
            }
    }

    override suspend fun getApplicationCountsMap(): Map<String, Int> {
        return applicationCounts.getApplicationCountsMap()
    }

    override suspend fun getApplicationCountsMapFlow(): Flow<Map<String, DomainItemCountsByApplication>> {
        return applicationCounts.getApplicationCountsMapFlow()
    }

    /**
     * with(DatabaseUtil) brings safeExecuteAsOneOrNull into scope; a null result is handled by
     * callers as having no web map config.
     */
    override fun findApplicationWebMapConfigForApplicationId(id: String): Application_WebMapConfig? {
        return with(DatabaseUtil) {
            configDatabase.application_WebMapConfigQueries
                .findApplicationWebMapConfigForApplicationId(id)
                .safeExecuteAsOneOrNull()
        }
    }

    /**
     * Counts and searchable fields are loaded once, before the child query runs, and all of the
     * work runs on Dispatchers.IO. Child items are always marked enabled.
     */
    override suspend fun getChildApplications(
        userId: String,
        shortCode: String
    ): List<AppListDisplayItem> = withContext(Dispatchers.IO) {
        val countsMap = getApplicationCountsMap()
        val searchableFieldsMap = getSearchableFieldsMap(userId)
        configDatabase.applicationQueries
            .getChildApplications(userId, shortCode)
            .executeAsList()
            .map {
                val domainItemsCount = countsMap[it.id] ?: 0
                val searchableFields = searchableFieldsMap[it.id] ?: emptyMap()

                it.toApplicationDisplayItem(
                    domainItemsCount = domainItemsCount,
                    isEnabled = true,
                    customRows = searchableFields
                )
            }
    }

    override suspend fun getChildApplicationsFlow(
        userId: String,
        shortCode: String,
        imageDir: String?
    ): Flow<List<AppListDisplayItem>> {

        val searchableFieldsFlow = getSearchableFieldsMapFlow(userId)
        val applications = configDatabase.applicationQueries
            .getChildApplications(userId, shortCode).asFlow()
            .mapToList(Dispatchers.IO)

        val countsMapFlow = getApplicationCountsMapFlow()

        // combine emits nothing until each of the three flows has emitted once, then rebuilds the
        // whole list whenever any of them emits. Missing counts for an application default to 0.
        return combine(
            applications, countsMapFlow, searchableFieldsFlow
        ) { applicationList, countsMap, searchableFieldsMap ->
            applicationList.map { app ->
                val domainItemsCount = countsMap[app.id]?.typeCount ?: 0
                val syncedItemsCount = countsMap[app.id]?.syncCount ?: 0
                val searchableFields = searchableFieldsMap[app.id] ?: emptyMap()

                app.toApplicationDisplayItem(
                    domainItemsCount = domainItemsCount,
                    isEnabled = true,
                    imageDir = imageDir,
                    customRows = searchableFields,
                    syncItemsCount = syncedItemsCount
                )
            }
        }
    }

    /**
     * The searchable fields query always uses the short code "EB", whatever short code the caller
     * passed for the child applications.
     */
    private fun getSearchableFieldsMap(userId: String): Map<String, Map<String, String>> {
        val searchableFields = configDatabase.applicationQueries
            .getChildApplicationsSearchableFields(
                userId = userId,
                shortCode = "EB"
            )
            .executeAsList()

        return searchableFields.toMapByApplicationAndField()
    }


    private fun getSearchableFieldsMapFlow(userId: String) =
        configDatabase.applicationQueries
            .getChildApplicationsSearchableFields(
                userId = userId,
                shortCode = "EB"
            )
            .asFlow()
            .mapToList(Dispatchers.IO)
            .map { searchableFields ->
                return@map searchableFields.toMapByApplicationAndField()
            }

    /**
     * Produces applicationId to (alias to value). Rows for application A with aliases Name and
     * Code become {A: {Name: v1, Code: v2}}. A null alias becomes "", so within one application
     * such rows share a key and associate keeps the last one.
     */
    private fun List<GetChildApplicationsSearchableFields>.toMapByApplicationAndField(): Map<String, Map<String, String>> {
        return groupBy { field -> field.applicationId }
            .mapValues { (_, dbResults) ->
                dbResults.associate { field ->
                    val alias = field.aliasName ?: ""

                    // Looks up the row's columnName in its valuesJson; a missing JSON or value
                    // becomes an empty string on the next line.
                    val jsonMap = field.valuesJson?.getValueForKey(field.columnName)?.toString()

                    alias to (jsonMap ?: "")
                }
            }
    }

    /**
     * Returns null when no user id is available. Otherwise it takes the ids of the application's
     * domain item types and observes the work database's items for those ids.
     */
    override suspend fun getSyncedDomainItemCountForApplicationId(applicationId: String): Flow<Map<String, Int>>? {
        val userId = credentialsService.getUserId() ?: return null
        val applicationDomainItemTypeIds = configDatabase.domainItemTypeQueries
            .getApplicationDomainItemTypes(applicationId, true, userId).executeAsList().map { it._id }
        return workDatabase.domainItemQueries
            .findDomainItemsForApplication(applicationDomainItemTypeIds)
            .asFlow()
            .mapToList(Dispatchers.IO)
            .map {
                // Counts items per type id, so items of types [t1, t1, t2] give {t1: 2, t2: 1}. A
                // type with no items does not appear in the map.
                val flowData = it.groupingBy { entity -> entity.domainitemtype_id }
                    .eachCount()
                flowData
            }.flowOn(Dispatchers.IO)
    }


}
