/*
 * Downloads work orders from the Pelnetix service for the default user query and for saved "Work
 * Order" queries, persists them through allActivitySync, and records which query returned which
 * work order ids in local tables. sync runs the default query (-1) first and then each saved query
 * marked for download, skipping ids that are still UNSYNCED locally and ids already claimed by an
 * earlier query. syncWorkorderForQueryIdAsync downloads a single query while the shared
 * AllActivitySync.downloadingQueryId is set, then follows linked activities, rebuilds
 * relationships and fetches attachments. fetchWorkorderIdsForQueryId is the step both paths use to
 * get the ids and refresh the stored query-result rows.
 */
package com.welvavex.data.sync.cityworkssync.workorders

import pelnetix.CWQueryResults
import pelnetix.CWWorkOrderQueryResults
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
import com.welvavex.data.sync.cityworkssync.PELNETIX_WORKORDER_STATUS_DOMAIN_KEY
import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import com.welvavex.kmp.pelnetix.api.models.CodeDesc
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import com.welvavex.work.WorkDatabase
import kotlinx.serialization.json.Json
import tables.DomainItem

/**
 * Collaborators are passed in, and only the database is injected; the sync methods take their own
 * pelnetixService argument, while the single-query path uses the constructor one.
 */
class WorkOrderSync(
    private val credentials: CredentialsServiceInterface,
    private val pelnetixService: PelnetixServiceInterface,
    private val configCache: ConfigCacheInterface,
    private val allActivitySync: AllActivitySyncHelperInterface,
    private val workOrdersDomainItemUtil: WorkOrdersDomainItemUtilInterface,
    private val attachmentRepository: AttachmentRepositoryInterface
) : WorkOrderSyncInterface, DbClient {

    /**
     * Resolved by the injectDB delegate rather than passed in, so every method here shares this
     * one WorkDatabase instance.
     */
    private val workDatabase by injectDB<WorkDatabase>()

    /**
     * Fetches the work orders of the default user query and of all saved "Work Order" queries
     * marked for download.
     */
    override suspend fun sync(
        pelnetixService: PelnetixServiceInterface,
        userId: String,
        employeeSid: Int,
        temp: Boolean
    ): List<DomainItem> {

        // Maps each query id to the ids that query returned, so a work order that several queries
        // return is fetched only for the first one; because the default query is recorded first,
        // it always takes precedence. For example, default [5,7] and saved [7,9] fetch only 9 for
        // the saved query.
        val queryWorkorderMap = mutableMapOf<Int, List<String>>()
        val allWorkorderDomainItems = mutableListOf<DomainItem>()
        //Fetch all UNSYNCED workorder ids for which domain items are created
        val unSyncedWorkorderDomainItemIds = getUnsyncedWorkorderDomainItems()

        /**
         * Downloading DEFAULT workorders (query id -1)
         * AND FILTERING THEM OUT FROM ALL OTHER QUERY DATA TO PREVENT RE-DOWNLOAD
         */
        val workOrderIdsForDefaultUser =
            fetchWorkorderIdsForQueryId(
                pelnetixService,
                employeeSid,
                -1,
                unSyncedWorkorderDomainItemIds
            ) ?: emptyList()
        // The full list, including unsynced ids, is recorded so that later queries also skip those
        // ids.
        queryWorkorderMap[-1] = workOrderIdsForDefaultUser
        // Local edits that are not yet synced must not be overwritten by server data; default
        // [5,7,8] with unsynced [7] fetches [5,8].
        val filteredWorkorderIds = workOrderIdsForDefaultUser.minus(unSyncedWorkorderDomainItemIds)

        allWorkorderDomainItems.addAll(
            allActivitySync.fetchAndPersistWorkorders(
                pelnetixService,
                filteredWorkorderIds,
                userId,
                employeeSid,
                -1
            )
        )
        // Saved queries whose id fetch returned null, meaning the service gave no response for
        // them.
        val failedQueryIds = mutableListOf<Int>()

        //Saved queries of type "Work Order" marked for download
        val workOrdersQueriedTobeDownloaded =
            workDatabase.cWSavedQueriesQueries.findDownloadedQueriesByType(AllActivitySync.WORKORDER_QUERY_TYPE)
                .executeAsList()
        // Throws if a saved query row has a null id, which aborts the whole sync.
        workOrdersQueriedTobeDownloaded.forEach { cwSavedQuery ->
            val queryId = cwSavedQuery.id!!.toInt()
            //Fetching all workorder ids returned by a single query
            val workOrderIds = fetchWorkorderIdsForQueryId(
                pelnetixService,
                employeeSid,
                queryId,
                unSyncedWorkorderDomainItemIds
            )
            // The let block ends in an assignment, so it yields Unit; the elvis branch therefore
            // runs only when the id fetch itself returned null.
            workOrderIds?.let {
                val workOrders = workOrderIds.minus(unSyncedWorkorderDomainItemIds)
                //Ignoring workorder ids already returned by other queries
                val filteredWorkOrderIds = workOrders.filter {
                    // Checked against every list recorded so far; the current query's list is
                    // added only afterwards, so its own ids never exclude each other.
                    it !in queryWorkorderMap.values.flatten()
                }
                //Fetch all work orders related data from server
                val fetchWorkOrders =
                    allActivitySync.fetchAndPersistWorkorders(
                        pelnetixService,
                        filteredWorkOrderIds,
                        userId,
                        employeeSid,
                        queryId
                    )

                allWorkorderDomainItems.addAll(fetchWorkOrders)
                // The unfiltered list is stored, so ids skipped here still block later queries.
                queryWorkorderMap[queryId] = workOrderIds
            } ?: failedQueryIds.add(queryId)
        }

        /**
         * Marking failed queries in the saved query table
         */
        workDatabase.cWSavedQueriesQueries.transaction {
            // The default id is excluded because it has no saved query row; flag 0 is the opposite
            // of the 1 written when a query finishes downloading.
            failedQueryIds.filter { it != -1 }.forEach {
                workDatabase.cWSavedQueriesQueries.update(0, it.toLong())
            }
        }

        // Contains only the work orders fetched by the default and saved queries; linked
        // activities are not followed on this path.
        return allWorkorderDomainItems
    }

    override suspend fun syncWorkorderForQueryIdAsync(queryId: Int): Int {

        // Shared state that other code can read while this query is downloading; it is cleared
        // again below.
        AllActivitySync.downloadingQueryId = queryId

        // Every Throwable is caught, so the flag is always reset and callers get -1 instead of an
        // exception.
        val n = try {
            syncWorkorderForQueryId(queryId)
        } catch (ex: Throwable) {
            errorLog("Unable to download templates for queryId $queryId", ex)
            -1
        }

        AllActivitySync.downloadingQueryId = null

        return n
    }

    private suspend fun syncWorkorderForQueryId(queryId: Int): Int {

        // If the sid is missing, the id fetch is skipped, but the non-null assertion further down
        // then throws, and the wrapper turns that into -1.
        val employeeSid = credentials.pelnetixEmployeeSid?.toInt()
        val userId = credentials.getUserId()

        //Fetch all UNSYNCED workorder ids for which domain items are created
        val unSyncedWorkorderDomainItemIds = getUnsyncedWorkorderDomainItems()

        //Fetching all workorder ids returned by a single query
        val workOrderIds = employeeSid?.let { empSid ->
            fetchWorkorderIdsForQueryId(
                pelnetixService,
                empSid,
                queryId,
                unSyncedWorkorderDomainItemIds
            )
        } ?: emptyList<String>()

        // Unsynced work orders keep their local state and are not re-fetched.
        val workOrders = workOrderIds.minus(unSyncedWorkorderDomainItemIds)
        //Fetch all work orders related data from server
        val allWorkorderDomainItems = allActivitySync.fetchAndPersistWorkorders(
            pelnetixService,
            workOrders,
            userId!!,
            employeeSid!!, queryId
        )
        val allDomainItems = mutableListOf<DomainItem>().apply { addAll(allWorkorderDomainItems) }


        // Seeded with the external ids of the work orders just fetched and with empty
        // accumulators; the result lists linked activities that are not available locally,
        // together with the links themselves.
        val activityLinkModel = allActivitySync.fetchActivityLinksRecursively(
            ActivityIds(
                allWorkorderDomainItems.mapNotNull { it.externaldomainitemid }.toMutableList(),
                mutableListOf(),
                mutableListOf()
            ),
            ActivityIdLinkModel(
                unavailableActivityIds = ActivityIds(mutableListOf(), mutableListOf(), mutableListOf()),
                activityLinks = ActivityLinks(mutableListOf(), mutableListOf(), mutableListOf())
            ),
            pelnetixService,
            allWorkorderDomainItems
        )

        //Fetch all inspections for workorders that are not available
        val otherUserRelatedInspectionDomainItems = allActivitySync.fetchAndPersistInspections(
            pelnetixService = pelnetixService,
            inspectionIds = (activityLinkModel.unavailableActivityIds.inspectionActivityIds.map { it.toInt() }).toList(),
            userId = userId,
            employeeSid = employeeSid,
            queryId = null
        )
        info("otherUserRelatedInspectionDomainItems $otherUserRelatedInspectionDomainItems ${otherUserRelatedInspectionDomainItems.size}")
        allDomainItems.addAll(otherUserRelatedInspectionDomainItems)

        //Fetch all workorders that are not available
        val otherUserRelatedWorkorderDomainItems = allActivitySync.fetchAndPersistWorkorders(
            pelnetixService,
            activityLinkModel.unavailableActivityIds.workorderActivityIds.toList(),
            userId,
            employeeSid,
            null
        )
        // Linked work orders are fetched with a null query id, so they are not tied to this query.
        info("otherUserRelatedWorkorderDomainItems $otherUserRelatedWorkorderDomainItems ${otherUserRelatedWorkorderDomainItems.size}")
        allDomainItems.addAll(otherUserRelatedWorkorderDomainItems)

        //Fetch all service requests that are not available
        val otherUserRelatedServiceRequestDomainItems =
            allActivitySync.fetchAndPersistServiceRequests(
                pelnetixService = pelnetixService,
                filteredServiceRequestIds = (activityLinkModel.unavailableActivityIds.serviceRequestActivityIds.map { it.toInt() }).toList(),
                userId = userId,
                employeeSid = employeeSid,
                queryId = null
            )
        info("otherUserRelatedServiceRequestDomainItems $otherUserRelatedServiceRequestDomainItems ${otherUserRelatedServiceRequestDomainItems.size}")
        allDomainItems.addAll(otherUserRelatedServiceRequestDomainItems)

        //create relationship
        val workorderDomainItemRelationship =
            allActivitySync.createDomainItemRelationships(
                activityLinkModel.activityLinks.let {
                    // All three link kinds are resolved together against the query's items and
                    // every linked item fetched above.
                    it.inspectionActivityLinks + it.workorderActivityLinks + it.serviceRequestActivityLinks
                },
                allDomainItems
            )

        //Remove existing relationships
        allActivitySync.removeExistingRelationshipForActivities(
            (allWorkorderDomainItems + otherUserRelatedWorkorderDomainItems)
                .mapNotNull { it.externaldomainitemid }
        )
        workDatabase.insertDomainItemRelationShip(workorderDomainItemRelationship)

        // Attachments are fetched only for the query's own work orders, not for linked ones.
        if (allWorkorderDomainItems.isNotEmpty()) {
            info("Update Local WorkOrder Attachments")
            fetchAndPersistAttachments(
                pelnetixService,
                allWorkorderDomainItems
            )
        }

        /**
         * Marking the query as downloaded
         */
        workDatabase.cWSavedQueriesQueries.update(1, queryId.toLong())

        // With results [5,7,9] and 7 unsynced, if items come back for 5 and 9 the count is 2 + 1 =
        // 3.
        return allWorkorderDomainItems.size +
                workOrderIds.intersect(unSyncedWorkorderDomainItemIds).size // unsynced workorders of the query are counted as downloaded
    }

    /**
     * Returns null only when a saved query gets no response; the default branch always returns a
     * list, which may be empty.
     */
    suspend fun fetchWorkorderIdsForQueryId(
        pelnetixService: PelnetixServiceInterface,
        employeeSid: Int,
        queryId: Int,
        unSyncedWorkorderDomainItemIds: List<String>
    ): List<String>? {
        if (queryId == AllActivitySync.DEFAULT_USER_QUERY_ID) {
            // Every work order status id from the cached domain, as strings.
            val statusList =
                configCache.queryDomainValues(PELNETIX_WORKORDER_STATUS_DOMAIN_KEY).values.map { it.id.toString() }

            /**
             *  Excluding the WorkOrder Status that completes the work Order
             */
            val completeStatusJSON = UserPrefUtils.getStringPref("pk_pelnetix_wo_end_status")

            var filteredStatusList = statusList
            if (completeStatusJSON.isNotEmpty()) {
                val completeStatusCodeDesc =
                    Json.decodeFromString(CodeDesc.serializer(), completeStatusJSON)

                // Statuses ["1","2","3"] with code "3" become ["1","2"], so completed work orders
                // are not requested.
                filteredStatusList = statusList.filter { it != completeStatusCodeDesc.code }
            }

            info("-- WorkOrder Ids --")
            val workOrderIdsResult =
                pelnetixService.fetchDefaultWorkOrderQueryResponse(
                    employeeSid,
                    filteredStatusList
                )
            // A null response or null results both give an empty list, so the default query never
            // counts as failed.
            val workOrderIds =
                workOrderIdsResult?.results?.map { it.workOrderSid.toString() } ?: listOf()
            info(workOrderIds.joinToString(","))
            info("")

            // These rows are written with query id -1 no matter which id was passed, while the
            // delete below uses queryId.
            val cwWorkorderQueryResults =
                workOrderIds.map { CWWorkOrderQueryResults(-1, it.toLong()) }

            // The stale-row delete and the fresh inserts run in one transaction, so readers never
            // see a partly refreshed result set.
            workDatabase.cWWorkOrderQueryResultsQueries.transaction {

                with(workDatabase.cWWorkOrderQueryResultsQueries) {
                    this.deleteByWorkOrderIdNotIn(
                        unSyncedWorkorderDomainItemIds.map { it.toLong() },
                        queryId.toLong()
                    )
                }
                cwWorkorderQueryResults.forEach {
                    workDatabase.cWWorkOrderQueryResultsQueries.insert(it)
                }
            }
            return workOrderIds
        } else {

            val workOrderQueryResponse =
                pelnetixService.fetchWorkOrderUserQueryResponse(queryId)

            // The caller treats null as a failed query and flags it in the saved query table.
            if (workOrderQueryResponse == null)
                return null
            else {

                //Store the query response returned from server
                val cwQueryResults = CWQueryResults(
                    queryId = queryId.toLong(),
                    queryType = AllActivitySync.WORKORDER_QUERY_TYPE,
                    resultJson = workOrderQueryResponse.toString()
                )

                workDatabase.cWQueryResultsQueries.transaction {
                    workDatabase.cWQueryResultsQueries.insert(cwQueryResults)
                }

                val workOrderIds =
                    workOrderQueryResponse.results?.map { results -> results.workOrderSid!!.toString() }
                        ?: listOf()

                val cwWorkOrderQueryResults = workOrderIds.map {
                    CWWorkOrderQueryResults(queryId.toLong(), it.toLong())
                }

                // The delete is passed the unsynced ids along with the query id before the fresh
                // rows are inserted.
                workDatabase.cWWorkOrderQueryResultsQueries.transaction {
                    with(workDatabase.cWWorkOrderQueryResultsQueries) {
                        deleteByWorkOrderIdNotIn(
                            unSyncedWorkorderDomainItemIds.map { it.toLong() },
                            queryId.toLong()
                        )
                    }
                    cwWorkOrderQueryResults.forEach {
                        workDatabase.cWWorkOrderQueryResultsQueries.insert(it)
                    }
                }

                return workOrderIds
            }
        }
    }

    /**
     * Returns the external ids of Pelnetix work orders whose sync_status is exactly "UNSYNCED";
     * items without an external id are dropped.
     */
    private fun getUnsyncedWorkorderDomainItems() =
        workOrdersDomainItemUtil.findPelnetixWorkOrders()
            .filter { domainItem ->
                /**
                 * UNSYNCED: not synced with server
                 */
                domainItem.sync_status == "UNSYNCED"
            }
            .mapNotNull { it.externaldomainitemid }


    /**
     * Fetches and stores attachments for the given work orders.
     */
    override suspend fun fetchAndPersistAttachments(
        pelnetixService: PelnetixServiceInterface,
        allWorkOrderDomainItems: List<DomainItem>
    ) {
        val workOrderIds = allWorkOrderDomainItems.mapNotNull { it.externaldomainitemid }
        //nothing to fetch without work order ids
        if (workOrderIds.isEmpty())
            return

        info("-- WorkOrder Attachments --")
        val workOrderAttachments =
            pelnetixService.fetchWorkOrderAttachments(workOrderIds)
        workOrderAttachments.forEach {
            info("${it.workOrderId}, ${it.attachment}")
        }
        info("")

        //store fetched attachments
        attachmentRepository.persistWorkOrderAttachments(
            allWorkOrderDomainItems,
            workOrderAttachments
        )
    }
}
