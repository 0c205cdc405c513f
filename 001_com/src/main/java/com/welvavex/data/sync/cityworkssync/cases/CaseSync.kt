/*
 * Downloads cases, case tasks and case violations from the Pelnetix service and caches which
 * records each query returned, using a local work database. Every sync first collects the external
 * ids of local items still marked UNSYNCED and leaves those ids out of each fetch. It then runs
 * the -1 query and each downloaded saved query: each run asks the service for ids, rewrites that
 * query's rows in a query-result table, and passes on only ids that no earlier query in the same
 * run has claimed to allActivitySync for fetching and persisting. The single-query entry points
 * set the shared AllActivitySync.downloadingQueryId while they work, and return a count, or -1 on
 * any error. The task and violation single-query downloads first run the whole case download for
 * the same query.
 */
package com.welvavex.data.sync.cityworkssync.cases

import androidx.compose.runtime.internal.StabilityInferred
import pelnetix.CWCaseQueryResults
import pelnetix.CWCaseTaskQueryResults
import pelnetix.CWCaseViolationQueryResults
import pelnetix.CWQueryResults
import com.welvavex.data.repository.attachments.AttachmentRepositoryInterface
import com.welvavex.data.repository.domainitem.DomainItemDataHelper
import com.welvavex.data.sync.cityworkssync.AllActivitySync
import com.welvavex.data.sync.cityworkssync.AllActivitySyncHelperInterface
import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface
import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import com.welvavex.kmp.pelnetix.api.models.query.QueryResult
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.debug
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import com.welvavex.kmp.util.StringUtils
import com.welvavex.kmp.util.ValueUtils
import com.welvavex.work.WorkDatabase
import tables.DomainItem

/**
 * Constructor dependencies are used as given. The work database is not passed in but resolved
 * through the DbClient delegate below, so the class needs a working DB injection setup before any
 * sync method is called.
 */
@StabilityInferred(parameters = 0)
class CaseSync(
    private val credentials: CredentialsServiceInterface,
    private val allActivitySync: AllActivitySyncHelperInterface,
    private val pelnetixService: PelnetixServiceInterface,
    private val attachmentRepository: AttachmentRepositoryInterface,
    private val casesDomainItemUtil: CaseDomainItemUtilInterface
) : CaseSyncInterface, DbClient {

    private val LOG_PREFIX = "CaseSync"
    /**
     * Every query-result cache table and the saved-queries table are read and written through this
     * handle.
     */
    private val workDatabase: WorkDatabase by injectDB()

    /**
     * Builds one list of case object ids: the "caObjectId" key read from each task item's
     * values_json, plus each case item's externalid. It fetches attachments for all of them in a
     * single call and hands the result to the repository together with both original lists.
     */
    override suspend fun persistCaseAttachments(
        caseDomainItemList: List<DomainItem>,
        caseTaskDomainItemList: List<DomainItem>
    ) {
        // The distinct() on the next line de-duplicates only the case part; the whole list is
        // de-duplicated at the fetch. Example: two tasks on case 10 plus case item 10 give [10,
        // 10, 10], so the request is for [10].
        val caObjectIds = caseTaskDomainItemList.map {
            ValueUtils.getLongOrDefault(DomainItemDataHelper.getValueForKey("caObjectId", it.values_json))
        } + caseDomainItemList.map { ValueUtils.getLongOrDefault(it.externalid) }.distinct()

        // When both input lists are empty, no network request is made.
        if (caObjectIds.isNotEmpty()) {
            info(LOG_PREFIX, "-- Case Attachments --")
            val caseAttachments = pelnetixService.fetchCaseAttachments(caObjectIds.distinct())
            // A null response value means nothing is logged or persisted. Otherwise each
            // attachment is logged and all of them are stored in one repository call.
            caseAttachments.value?.let { attachments ->
                attachments.forEach { attachment ->
                    debug(LOG_PREFIX, "${attachment.caObjectId}, ${attachment.name}")
                }
                attachmentRepository.persistCaseAttachments(
                    caseDomainItemList,
                    caseTaskDomainItemList,
                    attachments
                )
            }
        }
    }

    /**
     * The pelnetixService passed in is used for the case fetch and persistence. The task and
     * violation helpers use the constructor's service instead.
     */
    override suspend fun syncCases(
        pelnetixService: PelnetixServiceInterface,
        userId: String,
        employeeSid: Int,
        temp: Boolean
    ): List<DomainItem> {
        // Maps each query id to the full id list that query returned, including unsynced ids.
        // Later queries use it to skip ids an earlier query already claimed.
        val queryCaObjectMap = mutableMapOf<Int, List<Long>>()
        val allCaseDomainItems = mutableListOf<DomainItem>()
        // Gathered once for the whole run. Items with pending local changes are never passed to
        // fetchAndPersistCases, so their local rows are left alone.
        val unSyncedCaseDomainItemIds = getUnSyncedCaseDomainItems()
        val defaultQueryCaObjectIds =
            fetchCaseIdsForQueryId(pelnetixService, -1, unSyncedCaseDomainItemIds)
        queryCaObjectMap[-1] = defaultQueryCaObjectIds
        // Example: the -1 query returns [5, 6, 7] and id 6 is unsynced, so [5, 7] are fetched
        // while the map keeps [5, 6, 7].
        val caObjectIds =
            (defaultQueryCaObjectIds - unSyncedCaseDomainItemIds.toSet()).toList()
        allCaseDomainItems.addAll(
            allActivitySync.fetchAndPersistCases(
                pelnetixService,
                caObjectIds,
                userId,
                employeeSid,
                -1
            )
        )

        // Saved queries of all three types (object, task and violation) are run through the
        // case-id fetch, so a task or violation query also contributes the case ids it returns.
        val cwSavedQueries =
            workDatabase.cWSavedQueriesQueries.findDownloadedQueriesByType(AllActivitySync.CASE_OBJECT_QUERY_TYPE)
                .executeAsList() +
                    workDatabase.cWSavedQueriesQueries.findDownloadedQueriesByType(AllActivitySync.CASE_TASK_QUERY_TYPE)
                        .executeAsList() +
                    workDatabase.cWSavedQueriesQueries.findDownloadedQueriesByType(AllActivitySync.CASE_VIOLATION_QUERY_TYPE)
                        .executeAsList()
        // Any id collected here is written back with 0 after the loop, in one transaction,
        // skipping -1.
        val cwSavedQueryIdsToResetUnSynced = mutableListOf<Long>()

        for (cwSavedQuery in cwSavedQueries) {
            val queryId = ValueUtils.getIntOrDefault(cwSavedQuery.id)
            val queryCaObjectIds =
                fetchCaseIdsForQueryId(pelnetixService, queryId, unSyncedCaseDomainItemIds)
            // Removes unsynced ids and any id found in any list already in the map. Example: the
            // -1 query claimed [5, 6, 7] and query 12 returns [7, 8], so only [8] is fetched,
            // while map[12] stores [7, 8].
            val newCaObjectIds =
                (queryCaObjectIds - unSyncedCaseDomainItemIds.toSet()).filter { caObjectId ->
                    !queryCaObjectMap.values.flatten()
                        .contains(caObjectId)
                }
            queryCaObjectIds?.let {
                // New items are persisted under this saved query's id, so they are linked to the
                // query that first brought them in.
                val domainItems = allActivitySync.fetchAndPersistCases(
                    pelnetixService,
                    newCaObjectIds,
                    userId,
                    employeeSid,
                    ValueUtils.getIntOrDefault(cwSavedQuery.id)
                )
                allCaseDomainItems.addAll(domainItems)
                queryCaObjectMap[ValueUtils.getIntOrDefault(cwSavedQuery.id)] = queryCaObjectIds
            } ?: cwSavedQuery.id?.let { cwSavedQueryIdsToResetUnSynced.add(it) }
        }

        // The updates run inside one transaction so they are applied together.
        workDatabase.cWSavedQueriesQueries.transaction {
            cwSavedQueryIdsToResetUnSynced.filter { ValueUtils.getIntOrDefault(it) != -1 }.map { queryId ->
                workDatabase.cWSavedQueriesQueries.update(0, queryId)
            }
        }

        // Holds the items persisted by the -1 query and by every saved query, in the order the
        // queries ran.
        return allCaseDomainItems

    }

    /**
     * Sets the shared AllActivitySync.downloadingQueryId for as long as the download runs. Because
     * the catch takes every Throwable, the field is cleared on both success and failure, and the
     * caller receives -1 instead of an exception.
     */
    override suspend fun syncCasesForQueryIdAsync(queryId: Int): Int {
        AllActivitySync.downloadingQueryId = queryId
        val syncedCasesCount = try {
            syncCasesForQueryId(queryId)

        } catch (t: Throwable) {
            errorLog(LOG_PREFIX, "Exception while downloading query Id $queryId", t)
            -1
        }
        AllActivitySync.downloadingQueryId = null
        return syncedCasesCount
    }


    /**
     * Same flow as syncCases, except that only saved queries of the task type are read, and ids
     * come from the constructor's service while fetching and persisting use the service passed in.
     */
    override suspend fun syncCaseTasks(
        pelnetixService: PelnetixServiceInterface,
        userId: String,
        employeeSid: Int,
        temp: Boolean
    ): List<DomainItem> {
        // Holds, per query id, the task ids that query returned, so a task is fetched by at most
        // one query per run.
        val queryCaTaskMap = mutableMapOf<Int, List<Long>>()
        val allCaseTasksDomainItems = mutableListOf<DomainItem>()
        val unSyncedCaseTasksDomainItemIds = getUnSyncedCaseTasksDomainItems()
        val defaultQueryCaTaskIds =
            fetchCaseTasksIdsForQueryId(-1, unSyncedCaseTasksDomainItemIds)
        queryCaTaskMap[-1] = defaultQueryCaTaskIds
        val caTaskIds =
            (defaultQueryCaTaskIds - unSyncedCaseTasksDomainItemIds.toSet()).toList()
        allCaseTasksDomainItems.addAll(
            allActivitySync.fetchAndPersistCaseTasks(
                pelnetixService,
                caTaskIds,
                userId,
                employeeSid,
                -1
            )
        )

        val cwSavedQueries =
            workDatabase.cWSavedQueriesQueries.findDownloadedQueriesByType(AllActivitySync.CASE_TASK_QUERY_TYPE)
                .executeAsList()
        val cwSavedQueryIdsToResetUnSynced = mutableListOf<Long>()

        for (cwSavedQuery in cwSavedQueries) {
            val queryId = ValueUtils.getIntOrDefault(cwSavedQuery.id)
            val queryCaTaskIds =
                fetchCaseTasksIdsForQueryId(queryId, unSyncedCaseTasksDomainItemIds)
            // Example: the -1 query returned tasks [3, 4] and a saved query returns [4, 9] with
            // none unsynced, so only [9] is fetched under that query's id.
            val newCaObjectIds =
                (queryCaTaskIds - unSyncedCaseTasksDomainItemIds.toSet()).filter { caTaskId ->
                    !queryCaTaskMap.values.flatten()
                        .contains(caTaskId)
                }
            val domainItems = allActivitySync.fetchAndPersistCaseTasks(
                pelnetixService,
                newCaObjectIds,
                userId,
                employeeSid,
                ValueUtils.getIntOrDefault(cwSavedQuery.id)
            )
            allCaseTasksDomainItems.addAll(domainItems)
            // The full list is stored, not just the new ids, so later saved queries also skip
            // tasks this one returned but did not fetch.
            queryCaTaskMap[ValueUtils.getIntOrDefault(cwSavedQuery.id)] = queryCaTaskIds
        }

        workDatabase.cWSavedQueriesQueries.transaction {
            cwSavedQueryIdsToResetUnSynced.filter { ValueUtils.getIntOrDefault(it) != -1 }.map { queryId ->
                workDatabase.cWSavedQueriesQueries.update(0, queryId)
            }
        }

        return allCaseTasksDomainItems

    }

    /**
     * Same wrapper as for cases: it publishes the query id while working, clears it afterwards and
     * turns any failure into -1.
     */
    override suspend fun syncCaseTasksForQueryIdAsync(queryId: Int): Int {
        AllActivitySync.downloadingQueryId = queryId
        val syncedCasesCount = try {
            syncCaseTasksForQueryId(queryId)
        } catch (t: Throwable) {
            errorLog(LOG_PREFIX, "Exception while downloading query Id $queryId", t)
            -1
        }
        AllActivitySync.downloadingQueryId = null
        return syncedCasesCount
    }

    /**
     * Mirrors syncCaseTasks for violations: the -1 query first, then only saved queries of the
     * violation type, with each violation id fetched by at most one query per run.
     */
    override suspend fun syncCaseViolations(
        pelnetixService: PelnetixServiceInterface,
        userId: String,
        employeeSid: Int,
        temp: Boolean
    ): List<DomainItem> {
        val queryCaViolationMap = mutableMapOf<Int, List<Long>>()
        val allCaseViolationsDomainItems = mutableListOf<DomainItem>()
        val unSyncedCaseViolationsDomainItemIds = getUnSyncedCaseViolationsDomainItems()
        val defaultQueryCaViolationIds =
            fetchCaseViolationsIdsForQueryId(-1, unSyncedCaseViolationsDomainItemIds)
        queryCaViolationMap[-1] = defaultQueryCaViolationIds
        val caViolationIds =
            (defaultQueryCaViolationIds - unSyncedCaseViolationsDomainItemIds.toSet()).toList()
        allCaseViolationsDomainItems.addAll(
            allActivitySync.fetchAndPersistCaseViolations(
                pelnetixService,
                caViolationIds,
                userId,
                employeeSid,
                -1
            )
        )

        val cwSavedQueries =
            workDatabase.cWSavedQueriesQueries.findDownloadedQueriesByType(AllActivitySync.CASE_VIOLATION_QUERY_TYPE)
                .executeAsList()
        val cwSavedQueryIdsToResetUnSynced = mutableListOf<Long>()

        for (cwSavedQuery in cwSavedQueries) {
            val queryId = ValueUtils.getIntOrDefault(cwSavedQuery.id)
            val queryCaViolationIds =
                fetchCaseViolationsIdsForQueryId(queryId, unSyncedCaseViolationsDomainItemIds)
            // Example: unsynced [2], the map already holds [1], and the query returns [1, 2, 3],
            // so only [3] is fetched.
            val newCaObjectIds =
                (queryCaViolationIds - unSyncedCaseViolationsDomainItemIds.toSet()).filter { caTaskId ->
                    !queryCaViolationMap.values.flatten()
                        .contains(caTaskId)
                }
            val domainItems = allActivitySync.fetchAndPersistCaseViolations(
                pelnetixService,
                newCaObjectIds,
                userId,
                employeeSid,
                ValueUtils.getIntOrDefault(cwSavedQuery.id)
            )
            allCaseViolationsDomainItems.addAll(domainItems)
            queryCaViolationMap[ValueUtils.getIntOrDefault(cwSavedQuery.id)] = queryCaViolationIds
        }

        workDatabase.cWSavedQueriesQueries.transaction {
            cwSavedQueryIdsToResetUnSynced.filter { ValueUtils.getIntOrDefault(it) != -1 }.map { queryId ->
                workDatabase.cWSavedQueriesQueries.update(0, queryId)
            }
        }

        return allCaseViolationsDomainItems

    }

    /**
     * Same wrapper as for cases: it publishes the query id while working, clears it afterwards and
     * turns any failure into -1.
     */
    override suspend fun syncCaseViolationsForQueryIdAsync(queryId: Int): Int {
        AllActivitySync.downloadingQueryId = queryId
        val syncedCasesCount = try {
            syncCaseViolationsForQueryId(queryId)
        } catch (t: Throwable) {
            errorLog(LOG_PREFIX, "Exception while downloading query Id $queryId", t)
            -1
        }
        AllActivitySync.downloadingQueryId = null
        return syncedCasesCount
    }

    /**
     * Has two paths. The default query uses the service's dedicated default response. Any other id
     * uses the user-query response, whose raw text is also saved. Both paths rebuild this query's
     * rows in the case query-result table and return the case ids the server reported. A null
     * response value is treated as an empty result, which gives an empty list.
     */
    private suspend fun fetchCaseIdsForQueryId(
        pelnetixService: PelnetixServiceInterface,
        queryId: Int,
        unSyncedCaseDomainItemIds: List<Long>
    ): List<Long> {
        if (queryId == AllActivitySync.DEFAULT_USER_QUERY_ID) {
            info(LOG_PREFIX, "-- Case Ids --")
            val openCases =
                pelnetixService.fetchCaseDefaultQueryResponse().value ?: QueryResult()
            // Ids are converted with getLongOrDefault. The list is not de-duplicated, so a case
            // listed twice appears twice in both the returned list and the rows below.
            val caObjectIds =
                openCases.results?.map { ValueUtils.getLongOrDefault(it.caObjectId) } ?: listOf()
            caObjectIds.forEach { debug("$it") }
            val cwCaseQueryResults = caObjectIds.map {
                CWCaseQueryResults(
                    it,
                    -1
                )
            }
            // The delete is given the unsynced ids and this query's id, and then each fresh row is
            // inserted. Doing both in one transaction means the table is never seen with the old
            // rows removed but the new ones missing.
            workDatabase.cWCaseQueryResultsQueries.transaction {
                workDatabase.cWCaseQueryResultsQueries.deleteByCaObjectIdNotIn(
                    unSyncedCaseDomainItemIds,
                    queryId.toLong()
                )
                cwCaseQueryResults.forEach {
                    workDatabase.cWCaseQueryResultsQueries.insert(
                        it
                    )
                }
            }
            return caObjectIds
        }

        // store the cached query results
        val caseUserQueryResult =
            pelnetixService.fetchCaseUserQueryResponse(queryId).value ?: QueryResult()
        // The whole response is stored as its toString() text under the case-object type, whatever
        // type the saved query has.
        val cwQueryResults =
            CWQueryResults(queryId.toLong(), AllActivitySync.CASE_OBJECT_QUERY_TYPE, caseUserQueryResult.toString())
        workDatabase.cWQueryResultsQueries.transaction {
            workDatabase.cWQueryResultsQueries.insert(cwQueryResults)
        }

        val cwCaseQueryResults = mutableListOf<CWCaseQueryResults>()
        val caObjectIds = caseUserQueryResult.results?.map {
            ValueUtils.getLongOrDefault(it.caObjectId)
        } ?: listOf()

        // Grouping does not merge entries: each result adds one row, so a case that appears in
        // three results yields three rows for this query. Rows keep the raw caObjectId, while the
        // returned list uses the converted Long.
        caseUserQueryResult.results?.groupBy { it.caObjectId }
            ?.forEach { (caObjectId, objects) ->
                objects.forEach {
                    cwCaseQueryResults.add(
                        CWCaseQueryResults(
                            caObjectId,
                            queryId.toLong()
                        )
                    )
                }
            }
        workDatabase.cWCaseQueryResultsQueries.transaction {
            workDatabase.cWCaseQueryResultsQueries.deleteByCaObjectIdNotIn(
                unSyncedCaseDomainItemIds,
                queryId.toLong()
            )
            cwCaseQueryResults.forEach {
                workDatabase.cWCaseQueryResultsQueries.insert(
                    it
                )
            }
        }

        return caObjectIds
    }

    /**
     * Works like the case-id fetch but reads caTaskId and always uses the constructor's service.
     * Tasks with id 0 after conversion are left out of the returned default list.
     */
    private suspend fun fetchCaseTasksIdsForQueryId(
        queryId: Int,
        unSyncedCaseTasksDomainItemIds: List<Long>
    ): List<Long> {
        if (queryId == AllActivitySync.DEFAULT_USER_QUERY_ID) {
            info(LOG_PREFIX, "-- Case Task Ids --")
            val openCaseTasks =
                pelnetixService.fetchCaseTaskDefaultQueryResponse().value ?: QueryResult()
            // Example: caTaskId values [null, 15] convert to ids that are kept only if not 0, so a
            // null that converts to 0 is dropped and 15 is kept.
            val caTaskIds =
                openCaseTasks.results?.map { ValueUtils.getLongOrDefault(it.caTaskId) }?.filter {
                    it != 0L
                } ?: listOf()
            caTaskIds.forEach { debug("$it") }
            val cwCaseTaskQueryResults = caTaskIds.map {
                CWCaseTaskQueryResults(
                    it,
                    -1
                )
            }
            workDatabase.cWCaseTaskQueryResultsQueries.transaction {
                workDatabase.cWCaseTaskQueryResultsQueries.deleteByCaTaskIdNotIn(
                    unSyncedCaseTasksDomainItemIds,
                    queryId.toLong()
                )
                cwCaseTaskQueryResults.forEach {
                    workDatabase.cWCaseTaskQueryResultsQueries.insert(
                        it
                    )
                }
            }
            return caTaskIds
        }

        // store the cached query results
        val caseUserQueryResult =
            pelnetixService.fetchCaseUserQueryResponse(queryId).value ?: QueryResult()
        val cwQueryResults =
            CWQueryResults(queryId.toLong(), AllActivitySync.CASE_TASK_QUERY_TYPE, caseUserQueryResult.toString())
        workDatabase.cWQueryResultsQueries.transaction {
            workDatabase.cWQueryResultsQueries.insert(cwQueryResults)
        }

        val cwCaseTaskQueryResults = mutableListOf<CWCaseTaskQueryResults>()
        // Results without a caTaskId get no cache row and are not returned. Ids that convert to 0
        // are also left out of the returned list, although their cache rows are still written.
        val caseTaskIds = caseUserQueryResult.results?.filter { it.caTaskId != null }
        val caTaskIds = caseTaskIds?.map {
            ValueUtils.getLongOrDefault(it.caTaskId)
        }?.filter { it != 0L } ?: listOf()

        caseTaskIds?.groupBy { it.caTaskId }?.forEach { (caTaskId, objects) ->
            objects.forEach {
                cwCaseTaskQueryResults.add(
                    CWCaseTaskQueryResults(
                        caTaskId,
                        queryId.toLong()
                    )
                )
            }
        }
        // The delete-then-insert runs as one transaction, as in the case fetch, so the task cache
        // is not left half rebuilt.
        workDatabase.cWCaseTaskQueryResultsQueries.transaction {
            workDatabase.cWCaseTaskQueryResultsQueries.deleteByCaTaskIdNotIn(
                unSyncedCaseTasksDomainItemIds,
                queryId.toLong()
            )
            cwCaseTaskQueryResults.forEach {
                workDatabase.cWCaseTaskQueryResultsQueries.insert(
                    it
                )
            }
        }
        return caTaskIds
    }

    /**
     * Works like the task-id fetch but reads caViolationId and writes to the violation
     * query-result table. Null and zero ids are handled the same way.
     */
    private suspend fun fetchCaseViolationsIdsForQueryId(
        queryId: Int,
        unSyncedCaseViolationsDomainItemIds: List<Long>
    ): List<Long> {
        if (queryId == AllActivitySync.DEFAULT_USER_QUERY_ID) {
            info(LOG_PREFIX, "-- Case Violation Ids --")
            val caseViolations =
                pelnetixService.fetchCaseViolationDefaultQueryResponse().value ?: QueryResult()
            val caViolationIds =
                caseViolations.results?.map { ValueUtils.getLongOrDefault(it.caViolationId) }?.filter {
                    it != 0L
                } ?: listOf()
            caViolationIds.forEach { debug("$it") }
            val cwCaseViolationQueryResults = caViolationIds.map {
                CWCaseViolationQueryResults(
                    it,
                    -1
                )
            }
            workDatabase.cWCaseViolationQueryResultsQueries.transaction {
                workDatabase.cWCaseViolationQueryResultsQueries.deleteByCaViolationIdNotIn(
                    unSyncedCaseViolationsDomainItemIds,
                    queryId.toLong()
                )
                cwCaseViolationQueryResults.forEach {
                    workDatabase.cWCaseViolationQueryResultsQueries.insert(
                        it
                    )
                }
            }
            return caViolationIds
        }

        // store the cached query results
        val caseUserQueryResult =
            pelnetixService.fetchCaseUserQueryResponse(queryId).value ?: QueryResult()
        // The raw user-query response is cached under the violation query type.
        val cwQueryResults =
            CWQueryResults(
                queryId.toLong(),
                AllActivitySync.CASE_VIOLATION_QUERY_TYPE,
                caseUserQueryResult.toString()
            )
        workDatabase.cWQueryResultsQueries.transaction {
            workDatabase.cWQueryResultsQueries.insert(cwQueryResults)
        }

        val cwCaseViolationQueryResults = mutableListOf<CWCaseViolationQueryResults>()
        // Results with a null caViolationId produce neither a cache row nor a returned id.
        val caseViolations = caseUserQueryResult.results?.filter { it.caViolationId != null }
        val caViolationIds = caseViolations?.map {
                ValueUtils.getLongOrDefault(it.caViolationId)
            }?.filter { it != 0L } ?: listOf()

        caseViolations?.groupBy { it.caViolationId }?.forEach { (caViolationId, objects) ->
            objects.forEach {
                cwCaseViolationQueryResults.add(
                    CWCaseViolationQueryResults(
                        caViolationId,
                        queryId.toLong()
                    )
                )
            }
        }

        // The cached rows for this query are replaced in one transaction, keeping the unsynced ids
        // passed to the delete.
        workDatabase.cWCaseViolationQueryResultsQueries.transaction {
            workDatabase.cWCaseViolationQueryResultsQueries.deleteByCaViolationIdNotIn(
                unSyncedCaseViolationsDomainItemIds,
                queryId.toLong()
            )
            cwCaseViolationQueryResults.forEach {
                workDatabase.cWCaseViolationQueryResultsQueries.insert(
                    it
                )
            }
        }

        return caViolationIds
    }

    /**
     * Returns the external ids of local cases whose sync_status is exactly "UNSYNCED". Items
     * without an external id are skipped by mapNotNull.
     */
    private fun getUnSyncedCaseDomainItems(): List<Long> {
        val existingDomainItems = casesDomainItemUtil.findAllCases()
        return existingDomainItems.filter {
            it.sync_status == "UNSYNCED"
        }.mapNotNull {
            it.externaldomainitemid?.toLong()
        }
    }

    /**
     * Returns the external ids of local case tasks whose sync_status is "UNSYNCED". Missing
     * external ids are dropped.
     */
    private fun getUnSyncedCaseTasksDomainItems(): List<Long> {
        val existingDomainItems = casesDomainItemUtil.findAllCaseTasks()
        return existingDomainItems.filter {
            it.sync_status == "UNSYNCED"
        }.mapNotNull {
            it.externaldomainitemid?.toLong()
        }
    }

    /**
     * Returns the external ids of local case violations whose sync_status is "UNSYNCED". Missing
     * external ids are dropped.
     */
    private fun getUnSyncedCaseViolationsDomainItems(): List<Long> {
        val existingDomainItems = casesDomainItemUtil.findAllCaseViolations()
        return existingDomainItems.filter {
            it.sync_status == "UNSYNCED"
        }.mapNotNull {
            it.externaldomainitemid?.toLong()
        }
    }

    /**
     * Download queries
     */
    private suspend fun syncCasesForQueryId(queryId: Int): Int {
        // Credentials are read on every call, with getIntOrDefault and getStringOrDefault
        // supplying fallbacks when values are missing.
        val employeeSid = ValueUtils.getIntOrDefault(credentials.pelnetixEmployeeSid)
        val userId = StringUtils.getStringOrDefault(credentials.userId)

        info(LOG_PREFIX, "-- Case --")
        val unSyncedCaseDomainItemIds = getUnSyncedCaseDomainItems()
        val queryCaObjectIds =
            fetchCaseIdsForQueryId(pelnetixService, queryId, unSyncedCaseDomainItemIds)

        // Only ids without pending local changes are fetched. Unsynced ones are still counted in
        // the return value below.
        val caObjectIds =
            (queryCaObjectIds - unSyncedCaseDomainItemIds.toSet()).toList()

        val caseDomainItemList = allActivitySync.fetchAndPersistCases(
            pelnetixService,
            caObjectIds,
            userId,
            employeeSid,
            queryId
        )

        // Attachments are requested only when at least one case was persisted, and only for those
        // cases.
        if (caseDomainItemList.isNotEmpty()) {
            info(LOG_PREFIX, "Persist Case Attachments")
            persistCaseAttachments(caseDomainItemList, listOf())
        }
        // Marks the saved query with 1 once its cases are downloaded. This is the opposite of the
        // 0 that the bulk syncs write.
        workDatabase.cWSavedQueriesQueries.update(1, queryId.toLong())
        // Example: the query returns [5, 6, 7], id 6 is unsynced and two cases are persisted, so
        // the result is 2 + 1 = 3.
        return caseDomainItemList.size + queryCaObjectIds.intersect(unSyncedCaseDomainItemIds.toSet())
            .size
    }

    /**
     * Runs the full case download for the same query first, which also fetches attachments and
     * marks the query. It then downloads tasks and marks the query again. The case count is
     * discarded.
     */
    private suspend fun syncCaseTasksForQueryId(queryId: Int): Int {
        val employeeSid = ValueUtils.getIntOrDefault(credentials.pelnetixEmployeeSid)
        val userId = StringUtils.getStringOrDefault(credentials.userId)
        syncCasesForQueryId(queryId)

        info(LOG_PREFIX, "-- Case Tasks --")
        val unSyncedCaseTasksDomainItemIds = getUnSyncedCaseTasksDomainItems()
        val queryCaTasksIds =
            fetchCaseTasksIdsForQueryId(queryId, unSyncedCaseTasksDomainItemIds)
        val caTasksIds =
            (queryCaTasksIds - unSyncedCaseTasksDomainItemIds.toSet()).toList()

        allActivitySync.fetchAndPersistCaseTasks(
            pelnetixService,
            caTasksIds,
            userId,
            employeeSid,
            queryId
        )
        workDatabase.cWSavedQueriesQueries.update(1, queryId.toLong())
        // Returns every task id the query reported, unsynced ones included, not only the tasks
        // that were fetched.
        return queryCaTasksIds.size
    }

    /**
     * Downloads the query's cases first, then its violations. Both steps mark the saved query with
     * 1, and the result counts every violation id the query returned.
     */
    private suspend fun syncCaseViolationsForQueryId(queryId: Int): Int {
        val employeeSid = ValueUtils.getIntOrDefault(credentials.pelnetixEmployeeSid)
        val userId = StringUtils.getStringOrDefault(credentials.userId)
        syncCasesForQueryId(queryId)

        info(LOG_PREFIX, "-- Case Violations --")
        val unSyncedCaseViolationDomainItemIds = getUnSyncedCaseViolationsDomainItems()
        val queryCaViolationIds =
            fetchCaseViolationsIdsForQueryId(queryId, unSyncedCaseViolationDomainItemIds)
        val caViolationIds =
            (queryCaViolationIds - unSyncedCaseViolationDomainItemIds.toSet()).toList()
        allActivitySync.fetchAndPersistCaseViolations(
            pelnetixService,
            caViolationIds,
            userId,
            employeeSid,
            queryId
        )
        workDatabase.cWSavedQueriesQueries.update(1, queryId.toLong())
        return queryCaViolationIds.size
    }

}
