/*
 * Downloads inspections from the Pelnetix service into the local work database and keeps a table
 * recording which inspection ids each query returned. `sync` runs the default query, passed as -1,
 * and then each saved inspection query. It skips ids whose local items are still unsynced and ids
 * that an earlier query already returned. `syncInspectionForQueryIdAsync` handles a single query,
 * then follows activity links to pull in linked inspections, work orders and service requests,
 * rebuilds their relationships and fetches attachments. Both paths read unsynced ids first and go
 * through `fetchInspectionIdsForQueryId`, which rewrites the query-result rows for the query.
 */
package com.welvavex.data.sync.cityworkssync.inspections

import pelnetix.CWInspectionQueryResults
import pelnetix.CWQueryResults
import com.welvavex.data.UserPrefUtils
import com.welvavex.data.WorkDatabaseUtil
import com.welvavex.data.WorkDatabaseUtil.insertDomainItemRelationShip
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.attachments.AttachmentRepositoryInterface
import com.welvavex.data.sync.cityworkssync.ActivityIdLinkModel
import com.welvavex.data.sync.cityworkssync.ActivityIds
import com.welvavex.data.sync.cityworkssync.ActivityLinks
import com.welvavex.data.sync.cityworkssync.AllActivitySync
import com.welvavex.data.sync.cityworkssync.AllActivitySyncHelperInterface
import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface
import com.welvavex.data.sync.cityworkssync.PELNETIX_INSPECTION_STATUS_DOMAIN_KEY
import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import com.welvavex.kmp.pelnetix.api.models.CodeDesc
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.debug
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import com.welvavex.work.WorkDatabase
import kotlinx.serialization.json.Json
import tables.DomainItem

/**
 * The `credentials` value is read only on the single-query path. The `pelnetixService` property
 * serves that path and attachments, while `sync` uses the service passed in as a parameter.
 */
internal class InspectionSync(
    private val credentials: CredentialsServiceInterface,
    private val allActivitySync: AllActivitySyncHelperInterface,
    private val pelnetixService: PelnetixServiceInterface,
    private val configCache: ConfigCacheInterface,
    private val attachmentRepository: AttachmentRepositoryInterface,
    private val inspectionsDomainItemUtil: InspectionsDomainItemUtilInterface,
) : InspectionSyncInterface, DbClient {

    /**
     * Obtained through the `injectDB` delegate rather than the constructor; every query table used
     * below is reached through it.
     */
    private val workDatabase: WorkDatabase by injectDB()

    /**
     * Returns the inspection domain items gathered from the default query and all saved queries.
     * Unlike the single-query path, it builds no relationships and fetches no attachments.
     */
    override suspend fun sync(
        pelnetixService: PelnetixServiceInterface,
        userId: String,
        employeeSid: Int,
        temp: Boolean
    ): List<DomainItem> {
        // Maps each query id to the ids that query returned, so an inspection appearing in several
        // queries is fetched and persisted only once.
        val queryInspectionMap = mutableMapOf<Int, List<Int>>()
        val allInspectionDomainItems = arrayListOf<DomainItem>()

        // Read once before any download, so locally edited inspections that are not yet uploaded
        // are never refetched over.
        val unSyncedInspectionDomainItemIds = getUnSyncedInspectionDomainItems()

        //Fetch All Default Inspections
        val inspectionIds = fetchInspectionIdsForQueryId(
            pelnetixService,
            employeeSid,
            -1, unSyncedInspectionDomainItemIds
        ) ?: listOf()

        // Recording the default results under key -1 makes every saved query below skip them.
        queryInspectionMap[-1] = inspectionIds

        val filteredInspectionIds = inspectionIds.filter { !unSyncedInspectionDomainItemIds.contains(it) }

        allInspectionDomainItems.addAll(
            allActivitySync.fetchAndPersistInspections(
                pelnetixService,
                filteredInspectionIds,
                userId,
                employeeSid,
                -1
            )
        )

        // Fetch Inspection Ids for Queries needed to be downloaded
        val failedQueryIds = arrayListOf<Int>()
        val inspectionQueriesTobeDownloaded =
            workDatabase.cWSavedQueriesQueries.findDownloadedQueriesByType(AllActivitySync.INSPECTION_QUERY_TYPE).executeAsList()
        inspectionQueriesTobeDownloaded.forEach { cwSavedQuery ->
            val queryId = cwSavedQuery.id!!.toInt()
            fetchInspectionIdsForQueryId(
                pelnetixService,
                employeeSid,
                queryId, unSyncedInspectionDomainItemIds
            )?.let { inspectionIds ->
                val filteredInspectionIdsForQuery = inspectionIds.filter {
                    !unSyncedInspectionDomainItemIds.contains(it)
                }
                val queryFilteredInspectionIdsForQuery = filteredInspectionIdsForQuery.filter {
                    // Drops ids already claimed by an earlier query. For example, if the default
                    // query gave [5, 6] and query 12 returns [6, 7], only 7 is fetched for query
                    // 12.
                    !queryInspectionMap.values.flatten().contains(it)
                }
                allInspectionDomainItems.addAll(
                    allActivitySync.fetchAndPersistInspections(
                        pelnetixService,
                        queryFilteredInspectionIdsForQuery,
                        userId,
                        employeeSid,
                        queryId
                    )
                )
                // Stores the unfiltered list, so ids skipped here still count as claimed for later
                // queries.
                queryInspectionMap[queryId] = inspectionIds
            } ?: run {
                // A null result means the service returned no response for this query; the query
                // is collected here to have its downloaded flag cleared.
                failedQueryIds.add(queryId)
            }
        }
        //Mark failed queries as not downloaded
        workDatabase.cWSavedQueriesQueries.transaction {
            // All flag updates run inside one transaction.
            failedQueryIds.filter { it != -1 }.forEach {
                workDatabase.cWSavedQueriesQueries.update(0L, it.toLong())
            }
        }
        return allInspectionDomainItems
    }

    override suspend fun syncInspectionForQueryIdAsync(queryId: Int): Int {
        // Shared static marker of the query being downloaded. It is cleared after the try/catch,
        // so it is reset on failure as well.
        AllActivitySync.downloadingQueryId = queryId
        // Any `Throwable` is logged and turned into -1, so callers see failure only through that
        // return value.
        val totalInspections = try {
            syncInspectionForQueryId(queryId)
        } catch (throwable: Throwable) {
            errorLog("Exception while downloading query Id $queryId", throwable)
            -1
        }
        AllActivitySync.downloadingQueryId = null
        return totalInspections
    }

    private suspend fun syncInspectionForQueryId(queryId: Int): Int {
        // If no employee sid is stored, the id list is empty, but `employeeSid!!` below then
        // throws and the wrapper returns -1.
        val employeeSid = credentials.pelnetixEmployeeSid?.toInt()
        val userId = credentials.userId
        val unSyncedInspectionDomainItemIds = getUnSyncedInspectionDomainItems()

        val inspectionIds = employeeSid?.let {
            fetchInspectionIdsForQueryId(
                pelnetixService,
                it, queryId, unSyncedInspectionDomainItemIds
            )
        } ?: listOf()

        val filteredInspectionIdsForQuery = inspectionIds.filter { !unSyncedInspectionDomainItemIds.contains(it) }

        val allInspectionDomainItems = allActivitySync.fetchAndPersistInspections(
            pelnetixService, filteredInspectionIdsForQuery,
            userId!!, employeeSid!!, queryId
        )
        val allDomainItems = arrayListOf<DomainItem>()
        allDomainItems.addAll(allInspectionDomainItems)

        //Check if any of the other activities are associated to other user
        val activityLinkModelRecursive = allActivitySync.fetchActivityLinksRecursively(
            ActivityIds(
                allInspectionDomainItems.mapNotNull { it.externaldomainitemid }.toMutableList(),
                mutableListOf(),
                mutableListOf()
            ),
            ActivityIdLinkModel(
                ActivityIds(mutableListOf(), mutableListOf(), mutableListOf()),
                ActivityLinks(mutableListOf(), mutableListOf(), mutableListOf())
            ),
            pelnetixService, allInspectionDomainItems
        )
        val unavailableActivityIds = activityLinkModelRecursive.unavailableActivityIds
        // Linked activities reported as unavailable are fetched with a null query id instead of
        // `queryId`.
        val otherUserRelatedInspectionDomainItems = allActivitySync.fetchAndPersistInspections(
            pelnetixService, unavailableActivityIds.inspectionActivityIds.map { it.toInt() },
            userId,
            employeeSid,
            null
        )
        debug("otherUserRelatedInspectionDomainItems ${otherUserRelatedInspectionDomainItems} ${otherUserRelatedInspectionDomainItems.size}")
        allDomainItems.addAll(otherUserRelatedInspectionDomainItems)

        val otherUserRelatedWorkorderDomainItems = allActivitySync.fetchAndPersistWorkorders(
            pelnetixService, unavailableActivityIds.workorderActivityIds,
            userId,
            employeeSid,
            null
        )
        debug("otherUserRelatedWorkorderDomainItems ${otherUserRelatedWorkorderDomainItems} ${otherUserRelatedWorkorderDomainItems.size}")
        allDomainItems.addAll(otherUserRelatedWorkorderDomainItems)

        val otherUserRelatedServiceRequestDomainItems = allActivitySync.fetchAndPersistServiceRequests(
            pelnetixService, unavailableActivityIds.serviceRequestActivityIds.map { it.toInt() },
            userId,
            employeeSid,
            null
        )
        debug("otherUserRelatedServiceRequestDomainItems ${otherUserRelatedServiceRequestDomainItems} ${otherUserRelatedServiceRequestDomainItems.size}")
        allDomainItems.addAll(otherUserRelatedServiceRequestDomainItems)
        val activityLinks = activityLinkModelRecursive.activityLinks

        //Create Relationships
        val inspectionDomainItemRelationshipObject = allActivitySync.createDomainItemRelationships(
            activityLinks.inspectionActivityLinks + activityLinks.workorderActivityLinks + activityLinks.serviceRequestActivityLinks,
            allDomainItems
        )

        // Only inspection items, from this query and from the links, have their existing
        // relationships removed. The removal runs before the new relationships are inserted.
        val activityIds = allInspectionDomainItems + otherUserRelatedInspectionDomainItems
        //Remove Existing Relationships
        allActivitySync.removeExistingRelationshipForActivities(activityIds.mapNotNull { it.externaldomainitemid })
        //Persist Relationship Items
        workDatabase.insertDomainItemRelationShip(inspectionDomainItemRelationshipObject)
        //Update downloaded queries
        workDatabase.cWSavedQueriesQueries.update(1L, queryId.toLong())

        // Attachments are requested only when at least one inspection item came back.
        if (activityIds.isNotEmpty()) {
            info("Persist Inspection Attachments...")
            persistInspectionAttachments(allInspectionDomainItems + otherUserRelatedInspectionDomainItems)
        }

        // Counts downloaded items plus the query's ids that were skipped as unsynced. For example,
        // a query returns [1, 2, 3] with 2 unsynced; if items for 1 and 3 are persisted, the
        // result is 2 + 1 = 3.
        return allInspectionDomainItems.size + inspectionIds.intersect(unSyncedInspectionDomainItemIds).size
    }

    override suspend fun fetchInspectionIdsForQueryId(
        pelnetixService: PelnetixServiceInterface,
        employeeSid: Int,
        queryId: Int,
        unSyncedInspectionDomainItemIds: List<Int>
    ): List<Int>? {
        // The default query is filtered by status and not by a saved query id.
        if (queryId == AllActivitySync.DEFAULT_USER_QUERY_ID) {
            val states = configCache.queryDomainValues(PELNETIX_INSPECTION_STATUS_DOMAIN_KEY).values
            val codes = states.map { it.id.toString() }
            // The preference holds a JSON-encoded `CodeDesc` for the completed status. If it is
            // set, that code is removed from the requested statuses. For example, status ids 1, 2
            // and 3 with a complete code of "3" request only "1" and "2".
            val completeStatusJSON = UserPrefUtils.getStringPref("pk_pelnetix_insp_end_status")
            val filteredStatusIds = if (completeStatusJSON.isNotEmpty()) {
                val completeStatus = Json.decodeFromString(CodeDesc.serializer(), completeStatusJSON)
                codes.filter { it != completeStatus.code }
            } else {
                codes
            }
            info("-- Inspection Ids --")
            val inspectionIds = pelnetixService.fetchDefaultInspectionQueryResponse(employeeSid, filteredStatusIds)?.results?.map {
                 // The `!!` throws if any result lacks an inspection id, which fails the default
                 // query.
                 it.inspectionId!!.toInt()
            } ?: emptyList()

            inspectionIds.forEach {
                debug(it.toString())
            }
            info("")

            //Update downloaded inspection ids for Default query
            val inspectionQueryResults = inspectionIds.map {
                // Default results are stored with query id -1.
                CWInspectionQueryResults(it.toLong(), -1L)
            }
            workDatabase.cWInspectionQueryResultsQueries.transaction {
                // The delete, keyed by the unsynced ids and this query id, runs before the inserts
                // inside one transaction, so the table moves from the old rows to the new ones in
                // a single step.
                workDatabase.cWInspectionQueryResultsQueries.deleteByInspectionIdNotIn(
                    unSyncedInspectionDomainItemIds.map {
                        it.toLong()
                    },
                    queryId.toLong(),
                )
                inspectionQueryResults.forEach {
                    workDatabase.cWInspectionQueryResultsQueries.insert(it)
                }
            }

            return inspectionIds
        } else {
            // A null response returns null before anything is cached or rewritten, leaving this
            // query's earlier rows in place.
            val inspectionQueryResponse = pelnetixService.fetchInspectionUserQueryResponse(queryId) ?: return null
            // The response's string form is cached under this query id and the inspection query
            // type.
            val netQueryResult = CWQueryResults(
                queryId.toLong(),
                AllActivitySync.INSPECTION_QUERY_TYPE,
                inspectionQueryResponse.toString()
            )

            //Cache the query response
            workDatabase.cWQueryResultsQueries.transaction {
                workDatabase.cWQueryResultsQueries.insert(netQueryResult)
            }

            val inspectionIds = inspectionQueryResponse.results?.map {
                // As in the default branch, a result without an inspection id throws here.
                it.inspectionId!!.toInt()
            } ?: emptyList()
            val inspectionQueryResults = inspectionIds.map {
                CWInspectionQueryResults(it.toLong(), queryId.toLong())
            }

            workDatabase.cWInspectionQueryResultsQueries.transaction {
                // This is the same delete-then-insert rewrite, scoped to this saved query's id.
                workDatabase.cWInspectionQueryResultsQueries.deleteByInspectionIdNotIn(
                    unSyncedInspectionDomainItemIds.map {
                        it.toLong()
                    },
                    queryId.toLong()
                )
                inspectionQueryResults.forEach {
                    workDatabase.cWInspectionQueryResultsQueries.insert(it)
                }
            }
            return inspectionIds
        }
    }

    override suspend fun persistInspectionAttachments(allInspectionDomainItems: List<DomainItem>) {
        // Items without an external id are dropped; a non-numeric id throws in `toInt`.
        val inspectionIds = allInspectionDomainItems.mapNotNull { it.externaldomainitemid?.toInt() }
        // An empty id list makes no network call and persists nothing.
        if (inspectionIds.isNotEmpty()) {
            info("-- Inspection Attachments --")
            val inspectionAttachments = pelnetixService.fetchInspectionAttachments(inspectionIds)
            inspectionAttachments.forEach {
                debug("${it.inspectionId}, ${it.attachment}")
            }
            info("")
            // The full item list is passed together with the fetched attachments so that the
            // repository can match the two.
            attachmentRepository.persistInspectionAttachments(allInspectionDomainItems, inspectionAttachments)
        }
    }

    private fun getUnSyncedInspectionDomainItems(): List<Int> {
        return inspectionsDomainItemUtil.findAllPelnetixInspections().filter {
            // Only the exact status "UNSYNCED" counts; an item with any other status may be
            // downloaded again.
            it.sync_status == "UNSYNCED"
        }.mapNotNull { it.externaldomainitemid?.toInt() }
    }

}
