/*
 * Counts a user's active domain items per application. Status ids from the config database filter
 * the counts in the work database, and the config database's application-to-type rows assign those
 * counts to applications. Both public methods first resolve the user id and the status list, then
 * join counts to applications by domain item type id. One method returns a single snapshot that
 * also rolls counts up to parent applications. The other returns a flow of per-application counts
 * that refreshes as the work query's results change.
 */
package com.welvavex.data.repository.appchooser

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.welvavex.config.ConfigDatabase
import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.work.WorkDatabase
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal class ApplicationCounts(
    private val credentials: CredentialsServiceInterface,
    private val dispatcher: CoroutineDispatcher
) : ApplicationCountsInterface, DbClient {
    private val configDatabase: ConfigDatabase by injectDB()
    private val workDatabase: WorkDatabase by injectDB()

    /**
     * Applications whose types have no active items are left out of the map rather than mapped to
     * zero.
     */
    override suspend fun getApplicationCountsMap(): Map<String, Int> {
        // Throws IllegalStateException when no user is signed in, before any query runs.
        val userId = checkNotNull(credentials.userId)
        val domainItemStatusGroupData = withContext(Dispatchers.IO) {
            configDatabase.domainItemStatus_GroupQueries.getGroupDomainItemTypesByFieldReleventId()
                .executeAsList()
        }
        val domainItemStatuses =
            domainItemStatusGroupData.map { it.domainitemstatus_id }
        val activeDomainItemCountsData = withContext(Dispatchers.IO) {
            workDatabase.domainItemQueries.getActiveDomainItemCountsForUser(
                userId,
                domainItemStatuses
            ).executeAsList().map {
                // Null new or sync counts become 0, and only typeCount is used by the snapshot
                // below.
                DomainItemCountsData(
                    it.domainitemtype_id,
                    it.typeCount.toInt(),
                    it.newCount?.toInt() ?: 0,
                    it.syncCount?.toInt() ?: 0
                )
            }.associateBy { it.domainItemTypeId }
        }
        val applicationDomainItems = withContext(Dispatchers.IO) {
            configDatabase.applicationQueries.getApplicationsDomainItemTypes().executeAsList()
        }

        return buildMap {
            applicationDomainItems.forEach {
                // Example: app A has types t1 (3 items) and t2 (2 items) and parent P, so A ends
                // at 5 and P gains 5 on top of its own counts.
                activeDomainItemCountsData[it.domainitemtype_id]?.let { data ->
                    this += Pair(it.id, getOrElse(it.id) { 0 } + data.typeCount)
                    // Counts are also added to the parent application
                    if (it.parentAppId != null) {
                        this += Pair(
                            it.parentAppId,
                            getOrElse(it.parentAppId) { 0 } + data.typeCount
                        )
                    }
                }
            }
        }
    }

    /**
     * Status ids and application rows are read once here, so later emissions do not see changes to
     * them; only the work query is observed.
     */
    override suspend fun getApplicationCountsMapFlow(): Flow<Map<String, DomainItemCountsByApplication>> {
        val userId = checkNotNull(credentials.userId)
        val domainItemStatusGroupData = withContext(dispatcher) {
            configDatabase.domainItemStatus_GroupQueries.getGroupDomainItemTypesByFieldReleventId()
                .executeAsList()
        }
        val domainItemStatuses =
            domainItemStatusGroupData.map { it.domainitemstatus_id }
        // Grouping by application id gives each application its list of type rows, so every
        // application appears in each emission, even at zero.
        val applicationDomainItems = withContext(Dispatchers.IO) {
            configDatabase.applicationQueries.getApplicationsDomainItemTypes()
                .executeAsList()
                .groupBy { it.id }
        }
        return withContext(Dispatchers.IO) {
            // mapToList runs the query on the injected dispatcher whenever the tables it reads are
            // notified as changed.
            val activeDomainItemCountsData = workDatabase
                .domainItemQueries
                .getActiveDomainItemCountsForUser(
                    userId,
                    domainItemStatuses
                )
                .asFlow()
                .mapToList(dispatcher)

            // Unlike the snapshot method, counts here are not rolled up to parent applications.
            activeDomainItemCountsData
                .map { queryList -> queryList.associateBy { it.domainitemtype_id } }
                .map { itemTypeCount ->
                    applicationDomainItems.mapValues { (applicationId, domainItemTypes) ->
                        domainItemTypes.fold(
                            initial = DomainItemCountsByApplication(applicationId, 0, 0, 0)
                        ) { domainItemCounts, domainItemType ->
                            itemTypeCount[domainItemType.domainitemtype_id]?.let(domainItemCounts::plusAssign)
                            // A fresh zero accumulator is built for each application in each
                            // emission, and plusAssign adds each matched type's counts into it.
                            domainItemCounts
                        }
                    }
                }
        }
    }
}
