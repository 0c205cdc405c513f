/*
 * Downloads service requests from the Pelnetix service and stores them, their query results and
 * their attachments in the local work database. sync() runs the default user query and then each
 * saved service request query returned by findDownloadedQueriesByType. It skips ids that belong to
 * locally unsynced items or that an earlier query already returned. syncSRForQueryIdAsync()
 * downloads a single query, follows activity links to pull related inspections, work orders and
 * service requests, and rewrites their relationships. Both paths get their ids from
 * fetchServiceRequestIdsForQueryId(), which also replaces the cached result rows for the query,
 * and both write the saved query row through cWSavedQueriesQueries.update.
 */
package com.welvavex.data.sync.cityworkssync.servicerequests

import pelnetix.CWQueryResults
import pelnetix.CWServiceRequestQueryResults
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
import com.welvavex.data.sync.cityworkssync.PELNETIX_SERVICE_REQUEST_STATUS_DOMAIN_KEY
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
 * Holds no mutable state of its own; the only shared state it touches is
 * AllActivitySync.downloadingQueryId.
 */
class ServiceRequestSync(
    private val credentials: CredentialsServiceInterface,
    private val pelnetixService: PelnetixServiceInterface,
    private val configCache: ConfigCacheInterface,
    private val allActivitySync: AllActivitySyncHelperInterface,
    private val serviceRequestDomainItemUtil: ServiceRequestDomainItemUtilInterface,
    private val attachmentRepository: AttachmentRepositoryInterface
) : ServiceRequestSyncInterface, DbClient {

    private val workDatabase: WorkDatabase by injectDB()

    /**
     * The pelnetixService parameter shadows the property. The fetchAndPersist calls here use the
     * parameter, while fetchServiceRequestIdsForQueryId and fetchAndPersistAttachments use the
     * property.
     */
    override suspend fun sync(
        pelnetixService: PelnetixServiceInterface,
        userId: String,
        employeeSid: Int,
        temp: Boolean
    ): List<DomainItem> {
        // Maps each query id to the ids it returned, before filtering, so a later query does not
        // fetch a request an earlier query already fetched.
        val queryServiceRequestMap: MutableMap<Int, List<Int>> = mutableMapOf()
        val allServiceRequestDomainItems = mutableListOf<DomainItem>()

        // Read once and reused for every query in this run, so items that become unsynced during
        // the run are not seen.
        val unSyncedServiceRequestDomainItemIds: List<Int> = getUnSyncedSRDomainItems()
        // Query id -1 stands for the default query of the current user
        val serviceRequestIdsForDefaultUser =
            fetchServiceRequestIdsForQueryId(
                employeeSid, -1,
                unSyncedServiceRequestDomainItemIds
            ) ?: arrayListOf()

        queryServiceRequestMap[-1] =
            serviceRequestIdsForDefaultUser
        val filteredServiceRequestIds = serviceRequestIdsForDefaultUser as List<Int>
        // Removes ids that have a local item with status UNSYNCED, so
        // fetchAndPersistServiceRequests never receives them.
        val filteredServiceRequestIdsForDefaultUser =
            (filteredServiceRequestIds - unSyncedServiceRequestDomainItemIds.toSet())
        allServiceRequestDomainItems.addAll(
            allActivitySync.fetchAndPersistServiceRequests(
                pelnetixService,
                filteredServiceRequestIdsForDefaultUser,
                userId,
                employeeSid,
                -1
            )
        )

        // Collects the saved queries whose id fetch returned null; queries that succeed are not
        // recorded here.
        val failedQueryIds = arrayListOf<Int>()
        val requestQueriesTobeDownloaded =
            workDatabase.cWSavedQueriesQueries.findDownloadedQueriesByType(AllActivitySync.SERVICE_REQUEST_QUERY_TYPE)
                .executeAsList()

        requestQueriesTobeDownloaded.forEach {
            val queryId = it.id!!.toInt()
            val requestIds = fetchServiceRequestIdsForQueryId(
                employeeSid, queryId, unSyncedServiceRequestDomainItemIds)
            if (requestIds != null) {
                // Example: the default query returned [1, 2], this query returns [2, 3] and
                // nothing is unsynced, so only 3 is fetched, because 2 is already among the map's
                // values.
                val filteredInspectionIdsForQuery =
                    (requestIds as List<Int> - unSyncedServiceRequestDomainItemIds.toSet()).filter { it !in queryServiceRequestMap.values.flatten() }
                val queryDomainItems: List<DomainItem> =
                    allActivitySync.fetchAndPersistServiceRequests(
                        pelnetixService,
                        filteredInspectionIdsForQuery,
                        userId,
                        employeeSid,
                        queryId
                    )
                allServiceRequestDomainItems.addAll(queryDomainItems)
                // Stores the unfiltered ids, so later queries in the loop also skip every id this
                // query returned.
                queryServiceRequestMap.put(queryId, requestIds)
            } else {
                failedQueryIds.add(queryId)
            }
        }
        // Passes 0 as the first argument of update for each failed saved query, all in one
        // transaction; -1 is filtered out so the default query is never written.
        workDatabase.cWSavedQueriesQueries.transaction {
            failedQueryIds.filterNot { it.equals(-1) }.forEach {
                workDatabase.cWSavedQueriesQueries.update(0, it.toLong())
            }
        }

        // Attachments are fetched only for items stored in this run, not for ids that were
        // skipped.
        if (allServiceRequestDomainItems.isNotEmpty()) {
            info("Persist ServiceRequest Attachments...")
            fetchAndPersistAttachments(allServiceRequestDomainItems)
        }
        return allServiceRequestDomainItems
    }

    override suspend fun syncSRForQueryIdAsync(queryId: Int): Int {
        // Set before the download and cleared afterwards; runCatching catches exceptions, so the
        // clear still runs when the download throws.
        AllActivitySync.downloadingQueryId = queryId
        // Any exception is logged, and the caller gets -1 instead of a count.
        val ids = kotlin.runCatching {
            syncServiceRequestForQueryId(queryId)
        }.onFailure { exception ->
            errorLog("Exception while downloading queryId $queryId ", exception)
        }.getOrDefault(-1)
        AllActivitySync.downloadingQueryId = null
        return ids
    }

    private suspend fun syncServiceRequestForQueryId(queryId: Int): Int {
        val employeeSid = credentials.getPelnetixEmployeeSid()?.toInt()
        val userId = credentials.userId

        val unSyncedSRDomainItemIds: List<Int> = getUnSyncedSRDomainItems()
        val requestIds: List<Int> = (if (employeeSid != null) {
            fetchServiceRequestIdsForQueryId(employeeSid, queryId, unSyncedSRDomainItemIds)
        } else null) ?: emptyList()

        // Unsynced ids are removed here, but the full requestIds list is kept for the count in the
        // return value.
        val filteredRequestIdsForQuery = requestIds - unSyncedSRDomainItemIds
        val allRequestDoaminItems = allActivitySync.fetchAndPersistServiceRequests(
                pelnetixService, filteredRequestIdsForQuery, userId!!, employeeSid!!, queryId)

        val allDomainItems = arrayListOf<DomainItem>()
        allDomainItems.addAll(allRequestDoaminItems)

        //Check the relations for all SR in the query and fetch missing items
        val requestIdsStrings = allRequestDoaminItems.mapNotNull {
            it.externaldomainitemid
        }

        // Seeds the link walk with the external ids of the service requests just stored; the
        // inspection and work order seed lists start empty.
        val activityIds = ActivityIds(
            requestIdsStrings.toMutableList(),
            mutableListOf(),
            mutableListOf()
        )
        // Empty accumulator of ids and links, filled by fetchActivityLinksRecursively as it walks.
        val activityIdLink = ActivityIdLinkModel(
            ActivityIds(mutableListOf(), mutableListOf(), mutableListOf()),
            ActivityLinks(mutableListOf(), mutableListOf(), mutableListOf())
        )
        val activityLinkModel = allActivitySync.fetchActivityLinksRecursively(
            activityIds, activityIdLink,
            pelnetixService, allRequestDoaminItems
        )

        // Ids the link walk reported as unavailable are fetched with a null query id, so they are
        // stored without being tied to this query.
        val inspectionIds = activityLinkModel.unavailableActivityIds.inspectionActivityIds.map { it.toInt() }
        val otherUserRelatedInspectionDomainItems = allActivitySync.fetchAndPersistInspections(
            pelnetixService,
            inspectionIds,
            userId, employeeSid, null)

        info("otherUserRelatedInspectionDomainItems $otherUserRelatedInspectionDomainItems ${otherUserRelatedInspectionDomainItems.size}")
        allDomainItems.addAll(otherUserRelatedInspectionDomainItems)

        val workorderActivityIds = activityLinkModel.unavailableActivityIds.workorderActivityIds

        val otherUserRelatedWorkorderDomainItems = allActivitySync.fetchAndPersistWorkorders(
            pelnetixService,
            workorderActivityIds,
            userId, employeeSid, null
        )

        info("otherUserRelatedWorkorderDomainItems $otherUserRelatedWorkorderDomainItems ${otherUserRelatedWorkorderDomainItems.size}")
        allDomainItems.addAll(otherUserRelatedWorkorderDomainItems)

        val serviceRequestIds = activityLinkModel.unavailableActivityIds.serviceRequestActivityIds.map { it.toInt() }
        val otherUserRelatedServiceRequestDomainItems = allActivitySync.fetchAndPersistServiceRequests(
            pelnetixService,
            serviceRequestIds,
            userId, employeeSid, null
        )

        info("otherUserRelatedServiceRequestDomainItems $otherUserRelatedServiceRequestDomainItems ${otherUserRelatedServiceRequestDomainItems.size}")
        allDomainItems.addAll(otherUserRelatedServiceRequestDomainItems)

        //Create Realationships for SR
        val serviceRequestDomainItemRelationship = allActivitySync.createDomainItemRelationships(
            activityLinkModel.activityLinks.inspectionActivityLinks +
                    activityLinkModel.activityLinks.workorderActivityLinks +
                    activityLinkModel.activityLinks.serviceRequestActivityLinks, allDomainItems
        )


        //remove if any other relationship id exists for SR or related WO
        allActivitySync.removeExistingRelationshipForActivities(
            allRequestDoaminItems.plus(otherUserRelatedWorkorderDomainItems).mapNotNull {
                it.externaldomainitemid
            }
        )

        //Save relationship in workdb
        workDatabase.insertDomainItemRelationShip(
                serviceRequestDomainItemRelationship
            )
        // Passes 1 for this query, where sync() passes 0 for a query whose ids could not be
        // fetched.
        workDatabase.cWSavedQueriesQueries.update(1, queryId.toLong())
        // Counts the stored items plus the query's ids that were held back as unsynced. Example:
        // the query returns [10, 11, 12] and 12 is unsynced; if 10 and 11 are both stored, the
        // result is 2 + 1 = 3.
        return allRequestDoaminItems.size + requestIds.intersect(unSyncedSRDomainItemIds.toSet()).size
    }

    private suspend fun fetchServiceRequestIdsForQueryId(
        employeeSid: Int,
        queryId: Int,
        unSyncedServiceRequestDomainItemIds: List<Int>
    ): List<Int>? {
        // The default branch searches by submitter and status; the other branch runs a saved query
        // on the server by its id.
        return if (queryId == AllActivitySync.DEFAULT_USER_QUERY_ID) {
            // Starts from every status id in the service request status domain of the config
            // cache.
            val statusList =
                configCache.queryDomainValues(
                    PELNETIX_SERVICE_REQUEST_STATUS_DOMAIN_KEY
                ).values.map { it.id.toString() }

            val completeStatusJSON =
                UserPrefUtils.getStringPref(
                    "pk_pelnetix_service_request_complete_status"
                )
            // When the preference holds a CodeDesc as JSON, the status with that code is dropped,
            // so requests in that status are not requested. An empty preference keeps every
            // status, and JSON that fails to parse throws.
            val filteredStatusList = if (completeStatusJSON.isNotEmpty()) {
                val completeStatusCodeDesc: CodeDesc =
                    Json.decodeFromString(
                        CodeDesc.serializer(),
                        completeStatusJSON
                    )
                statusList.filter {
                    it != completeStatusCodeDesc.code
                }
            } else statusList

            info("ServiceRequest Ids")
            val serviceRequestIds =
                pelnetixService.fetchDefaultServiceRequestQueryResponse(
                    submitToId = employeeSid,
                    filteredStatusList
                )?.results?.mapNotNull {
                    it.requestId?.toInt()
                } ?: listOf()
            serviceRequestIds.forEach { debug(it.toString()) }
            info("")

            val cwServiceRequestQueryResults = serviceRequestIds.map {
                // Rows are stored under query id -1, the id sync() also uses for the default
                // query.
                CWServiceRequestQueryResults(
                    queryId = -1L,
                    requestId = it.toLong()
                )
            }
            // The delete receives the unsynced ids together with the query id, and the inserts of
            // the new result rows follow in the same transaction, so both commit together.
            workDatabase.cWServiceRequestQueryResultsQueries.transaction {
                workDatabase.cWServiceRequestQueryResultsQueries
                    .deleteSyncedServiceRequestIds(
                        unSyncedServiceRequestDomainItemIds.map { it.toLong() },
                        queryId = queryId.toLong()
                    )

                cwServiceRequestQueryResults.forEach {
                    workDatabase.cWServiceRequestQueryResultsQueries.insert(it)
                }
            }

            serviceRequestIds
        } else {
            val srQueryResponse =
                pelnetixService.fetchServiceRequestUserQueryResponse(queryId) ?: return null
            // Stores the whole response as its toString() text, together with the query id and
            // type, before the ids are extracted.
            val cwQueryResults = CWQueryResults(
                queryId = queryId.toLong(),
                queryType = AllActivitySync.SERVICE_REQUEST_QUERY_TYPE,
                resultJson = srQueryResponse.toString()
            )
            workDatabase.cWQueryResultsQueries.transaction {
                workDatabase.cWQueryResultsQueries.insert(cwQueryResults)
            }

            val serviceRequestIds = srQueryResponse.results?.mapNotNull {
                it.requestId?.toInt()
            } ?: listOf()
            val cwServiceRequestQueryResults = serviceRequestIds.map {
                CWServiceRequestQueryResults(
                    queryId = queryId.toLong(),
                    requestId = it.toLong()
                )
            }

            // Same replace step as in the default branch, but the rows are keyed by the real query
            // id.
            workDatabase.cWServiceRequestQueryResultsQueries.transaction {
                workDatabase.cWServiceRequestQueryResultsQueries
                    .deleteSyncedServiceRequestIds(
                        unSyncedServiceRequestDomainItemIds.map { it.toLong() },
                        queryId = queryId.toLong()
                    )

                cwServiceRequestQueryResults.forEach {
                    workDatabase.cWServiceRequestQueryResultsQueries.insert(
                        it
                    )
                }
            }

            serviceRequestIds
        }
    }

    private fun getUnSyncedSRDomainItems(): List<Int> {
        // Keeps only items whose sync_status is exactly "UNSYNCED" and turns their external ids
        // into Ints; items with a null external id are skipped, and a non-numeric one throws.
        return serviceRequestDomainItemUtil.findAllPelnetixServiceRequests()
            .filter { it.sync_status == "UNSYNCED" }
            .mapNotNull { domainItem ->
                domainItem.externaldomainitemid?.toInt()
            }
    }

    override suspend fun fetchAndPersistAttachments(allServiceRequestDomainItems: List<DomainItem>) {
        val requestIds =
            allServiceRequestDomainItems.mapNotNull { it.externaldomainitemid?.toInt() }
        // Skips the remote call when no item has an external id, including when the list is empty.
        if (requestIds.isNotEmpty()) {
            info("ServiceRequest Attachments")
            val serviceRequestAttachments =
                pelnetixService.fetchServiceRequestAttachments(requestIds)
            serviceRequestAttachments.forEach {
                info("${it.requestId}, ${it.attachment}")
            }
            info("")
            // Receives the domain items together with the fetched attachments, so each attachment
            // can be matched to its item by request id.
            attachmentRepository.persistServiceRequestAttachments(
                allServiceRequestDomainItems,
                serviceRequestAttachments
            )
        }
    }
}
