/*
 * Builds the rows that list saved queries for each work classification and downloads a query's
 * results through that classification's sync service. For a classification id, the class reads the
 * user's saved queries from the local WorkDatabase and refreshes per-query result counts in
 * queryCountMap. It then turns those queries into QueryState rows, with a synthetic "None"/"My …"
 * row at id -1 placed first. The companion's queryIdMap holds the selected query per
 * classification id and is shared by every instance; the listing methods read it and can reset it.
 * Count refresh must run before rows are built, because the rows read their counts straight from
 * queryCountMap.
 */
package com.welvavex.data.repository.domainitem

import pelnetix.CWSavedQueries
import com.welvavex.data.ConfigDatabaseUtil
import com.welvavex.data.GlobalState
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.PelnetixClassifications
import com.welvavex.data.repository.getPelnetixCurrentClassification
import com.welvavex.data.repository.map.SearchManager
import com.welvavex.data.sync.cityworkssync.AllActivitySync
import com.welvavex.data.sync.cityworkssync.AllActivitySyncHelperInterface
import com.welvavex.data.sync.cityworkssync.CASE_RELATED_ITEM_TYPE
import com.welvavex.data.sync.cityworkssync.CASE_TASK_RELATED_ITEM_TYPE
import com.welvavex.data.sync.cityworkssync.CASE_VIOLATION_RELATED_ITEM_TYPE
import com.welvavex.data.sync.cityworkssync.PelnetixDataRepositoryInterface
import com.welvavex.data.sync.cityworkssync.INSPECTION_RELATED_ITEM_TYPE
import com.welvavex.data.sync.cityworkssync.SERVICEREQUEST_RELATED_ITEM_TYPE
import com.welvavex.data.sync.cityworkssync.WORKORDER_RELATED_ITEM_TYPE
import com.welvavex.data.sync.cityworkssync.cases.CaseConfigurations
import com.welvavex.data.sync.cityworkssync.cases.CaseSyncInterface
import com.welvavex.data.sync.cityworkssync.cases.CaseTaskConfigurations
import com.welvavex.data.sync.cityworkssync.cases.CaseViolationConfigurations
import com.welvavex.data.sync.cityworkssync.inspections.InspectionConfigurations
import com.welvavex.data.sync.cityworkssync.inspections.InspectionSyncInterface
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestConfigurations
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestSyncInterface
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderConfigurations
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderSyncInterface
import com.welvavex.data.sync.common.AssetConfigurations
import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import com.welvavex.kmp.util.warn
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import com.welvavex.work.WorkDatabase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Holds per-classification sync services for downloads, the config cache for resolving
 * classification ids, and a SearchManager that supplies GIS feature counts for asset queries.
 */
class QueriesRepository(
    private val configCache: ConfigCacheInterface,
    private val caseSync: CaseSyncInterface,
    private val inspectionSync: InspectionSyncInterface,
    private val workorderSync: WorkOrderSyncInterface,
    private val serviceRequestSync: ServiceRequestSyncInterface,
    private val pelnetixDataRepository: PelnetixDataRepositoryInterface,
    private val allActivitySyncHelper: AllActivitySyncHelperInterface,
    private val searchManager: SearchManager
) : QueriesRepositoryInterface, DbClient {
    private val workDatabase: WorkDatabase by injectDB()
    /**
     * Keyed by saved query id, with -1 for the default "None"/"My …" row; every
     * updateLatestQueryCount call overwrites entries, and entries from other classifications are
     * never removed.
     */
    var queryCountMap: MutableMap<Long, Int> = mutableMapOf()

    /**
     * Returns the "None"/"My …" row at id -1 followed by one row per saved query for the
     * classification, and as a side effect may reset that classification's selection in queryIdMap
     * to -1.
     */
    override fun getQueriesDisplayItem(classificationId: String?): List<QueryState> {
        // Handle "All Activity Types" - aggregate counts from all modules, preselect "None"
        if (classificationId == "ALL_ACTIVITY_TYPES") {
            return getAllActivityQueryDisplayItem()
        }

        // A null id is looked up under an empty key; if no classification resolves, the when below
        // falls to its final branch.
        val classification = configCache.domainItemClassificationCache.get(classificationId ?: "")?.getPelnetixCurrentClassification()
        val relatedItemType: String
        val savedQueries: List<CWSavedQueries>
        when (classification) {
            PelnetixClassifications.CASE -> {
                //for case
                relatedItemType = CASE_RELATED_ITEM_TYPE
                // The three case classifications list saved queries only when the permit license
                // is active; otherwise the list is empty and only the default row is shown.
                savedQueries = if (ConfigDatabaseUtil.isPermitLicensed()) findAllSavedQueriesForUser(
                    "Case Object"
                ) else listOf()
            }

            PelnetixClassifications.CASE_TASK -> {
                relatedItemType = CASE_TASK_RELATED_ITEM_TYPE
                savedQueries = if (ConfigDatabaseUtil.isPermitLicensed()) findAllSavedQueriesForUser(
                    "Case Task"
                ) else listOf()
            }

            PelnetixClassifications.CASE_VIOLATION -> {
                relatedItemType = CASE_VIOLATION_RELATED_ITEM_TYPE
                savedQueries = if (ConfigDatabaseUtil.isPermitLicensed()) findAllSavedQueriesForUser(
                    "Case Violations"
                ) else listOf()
            }

            PelnetixClassifications.WORK_ORDER -> {
                relatedItemType = WORKORDER_RELATED_ITEM_TYPE
                savedQueries = findAllSavedQueriesForUser(AllActivitySync.WORKORDER_QUERY_TYPE)
            }

            PelnetixClassifications.ASSETS -> {
                relatedItemType = ""
                savedQueries = findAllSavedQueriesForUser(AllActivitySync.ASSET_QUERY_TYPE)
            }

            PelnetixClassifications.INSPECTION -> {
                relatedItemType = INSPECTION_RELATED_ITEM_TYPE
                savedQueries = findAllSavedQueriesForUser(AllActivitySync.INSPECTION_QUERY_TYPE)
            }

            else -> {
                // This branch covers SERVICE_REQUEST and also any null or unmatched
                // classification, so those are listed as service request queries.
                relatedItemType = SERVICEREQUEST_RELATED_ITEM_TYPE
                savedQueries = findAllSavedQueriesForUser(AllActivitySync.SERVICE_REQUEST_QUERY_TYPE)
            }
        }
        // Must run before the rows below are built, since both the default row and the downloaded
        // rows take their counts from queryCountMap; it always writes the -1 entry, so that lookup
        // is never null here.
        updateLatestQueryCount(classification, savedQueries)
        // Items created locally under the related item type are added to the default row's count,
        // e.g. 4 results for query -1 plus 2 new items shows "6".
        val newItemCount =
            workDatabase.domainItemQueries.findNewDomainItems(-1, relatedItemType)
                .executeAsList().size
        val queryList: MutableList<QueryState> = mutableListOf()
        // The default row is always marked selected here; the sixth argument is false only for the
        // asset classification.
        queryList.add(
            QueryState(
                -1L,
                defaultQueryName(classification),
                true,
                DownloadStatus.DOWNLOADED,
                queryCountMap[-1L]?.plus(newItemCount).toString(),
                classification != PelnetixClassifications.ASSETS
            )
        )

        for (query in savedQueries) {
            // Assumes every stored saved query has an id; a null id throws here.
            val queryId = query.id!!
            val queryName = query.name.toString()
            val isDownloaded = query.isDownloaded == 1L

            // A downloaded flag wins over an in-progress download; the id currently being fetched
            // by AllActivitySync shows as DOWNLOADING, and every other row as DOWNLOAD.
            val downloadStatus = when {
                isDownloaded -> DownloadStatus.DOWNLOADED
                AllActivitySync.downloadingQueryId != null && queryId == AllActivitySync.downloadingQueryId!!.toLong() -> DownloadStatus.DOWNLOADING
                else -> DownloadStatus.DOWNLOAD
            }

            // Asset rows always show a live GIS feature count, even when not downloaded; other
            // rows show the cached result count only once downloaded, otherwise "--".
            val downloadCount = if (classificationId == AssetConfigurations.assetClassificationId) {
                searchManager.getGisFeatureCountForQuery(queryId).toString()
            } else {
                if (query.isDownloaded == 1L) queryCountMap[queryId].toString() else "--"
            }
            queryList.add(QueryState(queryId, queryName,false, downloadStatus, downloadCount))
        }

        //If currently selected query is no longer available then reset to None
        if (classificationId != null) {
            // A missing map entry yields null, which matches no row, so an unknown classification
            // id also gets an entry of -1 written.
            if (!queryList.any { it.queryId.toInt() == queryIdMap.value.value[classificationId] }) {
                // The map is copied before it is changed so that a new QueryMap holding a new map
                // is published; a map already handed out by the flow is never mutated.
                queryIdMap.update { state ->
                    val newQueryIdMap = state.copy(state.value.toMutableMap())
                    newQueryIdMap.value[classificationId] = -1
                    newQueryIdMap
                }
            }
        }

        return queryList
    }

    /**
     * Gets the query display item for the "All Activity Types" classification.
     * Sums the counts of the selected query of each classification tracked in queryIdMap.
     * "None" (queryId -1) is preselected and is the only item.
     */
    private fun getAllActivityQueryDisplayItem(): List<QueryState> {
        // Each nested getQueriesDisplayItem call may publish a new map, but the key set read here
        // belongs to the snapshot taken at the start, so iteration is unaffected.
        val totalCount = queryIdMap.value.value.keys
            .filter { it != "ALL_ACTIVITY_TYPES" }
            .sumOf { classificationId ->
                val queries = getQueriesDisplayItem(classificationId)
                // Re-reads the live flow value, so a selection reset by the nested call above is
                // seen here and falls back to the default row.
                val selectedQueryId = queryIdMap.value.value[classificationId] ?: -1
                val queryState = queries.firstOrNull { it.queryId == selectedQueryId.toLong() }
                // Non-numeric counts such as "--" add 0; e.g. Case with "None" selected showing
                // "5" and Work Order with query 12 showing "3" gives a total of 8.
                queryState?.count?.toIntOrNull() ?: 0
            }
        // The single row is built with the classification passed as null, so its name is the plain
        // "none" text.
        return mutableListOf(
            QueryState(
                -1L,
                defaultQueryName(null),
                true,
                DownloadStatus.DOWNLOADED,
                totalCount.toString(),
                isNone = true
            )
        )
    }

    /**
     * Gets query display items grouped by classification for All Activity Types.
     */
    override fun getQueriesDisplayItemForAllActivityTypes(): Map<String, List<QueryState>> {
        // Returns an empty map when there is no current application or that application has no
        // module classifications.
        val result = mutableMapOf<String, List<QueryState>>()
        val applicationId = GlobalState.currentApplicationId ?: return result
        val accessibleModuleIds =
            configCache.moduleDomainItemClassificationsByModuleId[applicationId]?.map { it.id }
                ?: return result

        // Keys are inserted in module order, so the map iterates in that order.
        accessibleModuleIds.forEach { classificationId ->
            if (classificationId == "ALL_ACTIVITY_TYPES") {
                return@forEach
            }

            // Ids that do not resolve in the cache are skipped rather than defaulted.
            val classification =
                configCache.domainItemClassificationCache.get(classificationId)?.getPelnetixCurrentClassification()
                    ?: return@forEach

            // Unlike the single-classification path, the case types are not gated by the permit
            // license here, and ASSETS and any other classification fall to the else branch and
            // are omitted.
            val queryTypeAndRelatedItemType = when (classification) {
                PelnetixClassifications.CASE -> Pair(AllActivitySync.CASE_OBJECT_QUERY_TYPE, CASE_RELATED_ITEM_TYPE)
                PelnetixClassifications.CASE_TASK -> Pair(
                    AllActivitySync.CASE_TASK_QUERY_TYPE,
                    CASE_TASK_RELATED_ITEM_TYPE
                )

                PelnetixClassifications.CASE_VIOLATION -> Pair(
                    AllActivitySync.CASE_VIOLATION_QUERY_TYPE,
                    CASE_VIOLATION_RELATED_ITEM_TYPE
                )

                PelnetixClassifications.WORK_ORDER -> Pair(
                    AllActivitySync.WORKORDER_QUERY_TYPE,
                    WORKORDER_RELATED_ITEM_TYPE
                )

                PelnetixClassifications.INSPECTION -> Pair(
                    AllActivitySync.INSPECTION_QUERY_TYPE,
                    INSPECTION_RELATED_ITEM_TYPE
                )

                PelnetixClassifications.SERVICE_REQUEST -> Pair(
                    AllActivitySync.SERVICE_REQUEST_QUERY_TYPE,
                    SERVICEREQUEST_RELATED_ITEM_TYPE
                )

                else -> return@forEach
            }

            // Refreshes queryCountMap for this classification before its counts are read, the same
            // ordering rule as in getQueriesDisplayItem.
            val savedQueries = findAllSavedQueriesForUser(queryTypeAndRelatedItemType.first)
            updateLatestQueryCount(classification, savedQueries)

            val newItemCount = workDatabase.domainItemQueries
                .findNewDomainItems(-1, queryTypeAndRelatedItemType.second)
                .executeAsList()
                .size

            // Selection here is taken from queryIdMap rather than forced, and nothing is reset
            // when the stored id matches no row.
            val selectedQueryId = queryIdMap.value.value[classificationId] ?: -1
            val queryList = mutableListOf<QueryState>()

            // Each row carries its classification id so that downloadQuery can resolve the right
            // sync service without relying on the globally current classification.
            queryList.add(
                QueryState(
                    -1L,
                    defaultQueryName(classification),
                    selectedQueryId == -1,
                    DownloadStatus.DOWNLOADED,
                    queryCountMap[-1L]?.plus(newItemCount).toString(),
                    isNone = true,
                    classificationId = classificationId
                )
            )
            savedQueries.forEach { savedQuery ->
                val queryId = savedQuery.id!!
                val isDownloaded = savedQuery.isDownloaded == 1L
                val downloadStatus = when {
                    isDownloaded -> DownloadStatus.DOWNLOADED
                    AllActivitySync.downloadingQueryId != null && queryId == AllActivitySync.downloadingQueryId!!.toLong() -> DownloadStatus.DOWNLOADING
                    else -> DownloadStatus.DOWNLOAD
                }
                // The saved query id is narrowed to Int to compare with the stored selection; a
                // row is selected only when the two are equal.
                queryList.add(
                    QueryState(
                        queryId,
                        savedQuery.name.toString(),
                        isSelected = savedQuery.id?.toInt() == selectedQueryId,
                        downloadStatus = downloadStatus,
                        count = if (isDownloaded) queryCountMap[queryId].toString() else "--",
                        classificationId = classificationId
                    )
                )
            }

            // Stored only after all rows are built; a classification with no saved queries still
            // gets its default row.
            result[classificationId] = queryList
        }

        return result
    }

    override suspend fun downloadQuery(
        queryState: QueryState,
        onComplete: (Boolean, Pair<Long, String?>) -> Unit
    ) {
        // The row's own classification id is preferred; failing that the global current one, then
        // an empty key.
        val targetClassificationId = queryState.classificationId
            ?: GlobalState.currentClassificationId ?: ""
        val classification =
            configCache.domainItemClassificationCache.get(targetClassificationId)?.getPelnetixCurrentClassification()
        // Without a token payload no sync runs and the callback reports failure with "--" as the
        // count.
        val completed = pelnetixDataRepository.getTokenPayload()
        if (!completed) {
            warn("Unable to get pelnetix token payload")
            onComplete(false, Pair(queryState.queryId, "--"))
            return
        }
        // Every branch follows one contract: a result of -1 from the sync call means failure and
        // reports "--"; any other value is passed on as the count text, e.g. 17 becomes "17".
        when (classification) {
            PelnetixClassifications.CASE -> {
                info("Syncing Cases for queryId ${queryState.queryId}")
                // The Long query id is narrowed with toInt, which keeps only its low 32 bits.
                val result = caseSync.syncCasesForQueryIdAsync(queryState.queryId.toInt())
                if (result == -1) {
                    info("Syncing Cases for queryId ${queryState.queryId} failed")
                    onComplete(false, Pair(queryState.queryId, "--"))
                } else {
                    info("Syncing Cases for queryId ${queryState.queryId} complete")
                    onComplete(true, Pair(queryState.queryId, result.toString()))
                }
            }

            PelnetixClassifications.CASE_TASK -> {
                info("Syncing Case Tasks for queryId ${queryState.queryId}")
                val result = caseSync.syncCaseTasksForQueryIdAsync(queryState.queryId.toInt())
                if (result == -1) {
                    info("Syncing Case Tasks for queryId ${queryState.queryId} failed")
                    onComplete(false, Pair(queryState.queryId, "--"))
                } else {
                    info("Syncing Case Tasks for queryId ${queryState.queryId} complete")
                    onComplete(true, Pair(queryState.queryId, result.toString()))
                }
            }

            PelnetixClassifications.CASE_VIOLATION -> {
                info("Syncing Case Violations for queryId ${queryState.queryId}")
                val result = caseSync.syncCaseViolationsForQueryIdAsync(queryState.queryId.toInt())
                if (result == -1) {
                    info("Syncing Case Violations  for queryId ${queryState.queryId} failed")
                    onComplete(false, Pair(queryState.queryId, "--"))
                } else {
                    info("Syncing Case Violations  for queryId ${queryState.queryId} complete")
                    onComplete(true, Pair(queryState.queryId, result.toString()))
                }
            }

            PelnetixClassifications.INSPECTION -> {
                info("Syncing Inspections for queryId ${queryState.queryId}")
                val result = inspectionSync.syncInspectionForQueryIdAsync(queryState.queryId.toInt())
                if (result == -1) {
                    info("Syncing Inspections for queryId ${queryState.queryId} failed")
                    onComplete(false, Pair(queryState.queryId, "--"))
                } else {
                    info("Syncing Inspections for queryId ${queryState.queryId} complete")
                    onComplete(true, Pair(queryState.queryId, result.toString()))
                }
            }

            PelnetixClassifications.WORK_ORDER -> {
                info("Syncing Workorders for queryId ${queryState.queryId}")
                val result =
                    workorderSync.syncWorkorderForQueryIdAsync(queryState.queryId.toInt())
                if (result == -1) {
                    info("Syncing Workorders for queryId ${queryState.queryId} failed")
                    onComplete(false, Pair(queryState.queryId, "--"))
                } else {
                    info("Syncing Workorders for queryId ${queryState.queryId} complete")
                    onComplete(true, Pair(queryState.queryId, result.toString()))
                }
            }

            else -> {
                // Reached for SERVICE_REQUEST and also for ASSETS, null or unmatched
                // classifications, which are all synced as service requests.
                info("Syncing ServiceRequests for queryId ${queryState.queryId}")
                val result =
                    serviceRequestSync.syncSRForQueryIdAsync(queryState.queryId.toInt())
                if (result == -1) {
                    info("Syncing ServiceRequests for queryId ${queryState.queryId} failed")
                    onComplete(false, Pair(queryState.queryId, "--"))
                } else {
                    info("Syncing ServiceRequests for queryId ${queryState.queryId} complete")
                    onComplete(true, Pair(queryState.queryId, result.toString()))
                }
            }
        }
    }

    /**
     * Clears one query at a time in list order, suspending on each; an empty list does nothing.
     */
    override suspend fun clearWorkActivities(queryIds: List<Long>) {
        queryIds.forEach {
            allActivitySyncHelper.clearWorkActivityForQueryId(it.toInt())
        }
    }

    /**
     * A null classification, ASSETS and any unmatched value all use the plain "none" text.
     */
    private fun defaultQueryName(classification: PelnetixClassifications?): String =
        when (classification) {
            PelnetixClassifications.CASE -> text(SharedRes.strings.my_cases)
            PelnetixClassifications.CASE_TASK -> text(SharedRes.strings.case_task_my_tasks)
            PelnetixClassifications.CASE_VIOLATION -> text(SharedRes.strings.case_violation_my_violations)
            PelnetixClassifications.INSPECTION -> text(SharedRes.strings.my_inspections)
            PelnetixClassifications.WORK_ORDER -> text(SharedRes.strings.my_workorders)
            PelnetixClassifications.ASSETS -> text(SharedRes.strings.none)
            PelnetixClassifications.SERVICE_REQUEST -> text(SharedRes.strings.my_service_requests)
            else -> {
                text(SharedRes.strings.none)
            }
        }

    private fun updateLatestQueryCount(
        classification: PelnetixClassifications?,
        savedQueries: List<CWSavedQueries>?
    ) {
        // The -1 entry holds the result count of the default query for the classification; ASSETS
        // and unmatched classifications store 0.
        queryCountMap[-1] =
            when (classification) {
                PelnetixClassifications.CASE -> getCaseQueryResultsIds(-1).size
                PelnetixClassifications.CASE_TASK -> getCaseTaskQueryResultsIds(-1).size
                PelnetixClassifications.CASE_VIOLATION -> getCaseViolationQueryResultsIds(-1).size
                PelnetixClassifications.INSPECTION -> getInspectionQueryResultsIds(-1).size
                PelnetixClassifications.WORK_ORDER -> getWorkOrderQueryResultsIds(-1).size
                PelnetixClassifications.SERVICE_REQUEST -> getServiceRequestQueryResultsIds(-1).size
                else -> 0
            }

        // Saved queries with a null id are skipped; for ASSETS each count comes from the GIS
        // feature search rather than a result table, while unmatched classifications store 0.
        savedQueries?.forEach { savedQuery ->
            val count = savedQuery.id?.let { queryId ->
                when (classification) {
                    PelnetixClassifications.CASE -> getCaseQueryResultsIds(queryId).size
                    PelnetixClassifications.CASE_TASK -> getCaseTaskQueryResultsIds(queryId).size
                    PelnetixClassifications.CASE_VIOLATION -> getCaseViolationQueryResultsIds(queryId).size
                    PelnetixClassifications.INSPECTION -> getInspectionQueryResultsIds(queryId).size
                    PelnetixClassifications.WORK_ORDER -> getWorkOrderQueryResultsIds(queryId).size
                    PelnetixClassifications.ASSETS -> searchManager.getGisFeatureCountForQuery(
                        queryId
                    )

                    PelnetixClassifications.SERVICE_REQUEST -> getServiceRequestQueryResultsIds(
                        queryId
                    ).size

                    else -> 0
                }
            } ?: 0
            savedQuery.id?.let { queryCountMap[it] = count }
        }
    }

    /**
     * Loads every saved query of the given type; the caller maps the returned rows to display rows
     * and counts.
     */
    fun findAllSavedQueriesForUser(type: String) =
        workDatabase.cWSavedQueriesQueries.findAllSavedQueriesForUser(type).executeAsList()

    /**
     * Each of these helpers drops rows whose id column is null, so the list size can be smaller
     * than the row count; the size is what is stored as the count.
     */
    fun getCaseQueryResultsIds(queryId: Long): List<Long> =
        workDatabase.cWCaseQueryResultsQueries.getCaObjectIds(queryId)
            .executeAsList().mapNotNull { it.caObjectId }

    fun getCaseTaskQueryResultsIds(queryId: Long): List<Long> =
        workDatabase.cWCaseTaskQueryResultsQueries.getCaTaskIds(queryId)
            .executeAsList().mapNotNull { it.caTaskId }

    fun getCaseViolationQueryResultsIds(queryId: Long): List<Long> =
        workDatabase.cWCaseViolationQueryResultsQueries.getCaViolationIds(queryId)
            .executeAsList().mapNotNull { it.caViolationId }

    fun getInspectionQueryResultsIds(queryId: Long): List<Long> =
        workDatabase.cWInspectionQueryResultsQueries.getInspectionIds(queryId)
            .executeAsList().mapNotNull { it.inspectionId }

    fun getWorkOrderQueryResultsIds(queryId: Long): List<Long> =
        workDatabase.cWWorkOrderQueryResultsQueries.getWorkOrderIds(queryId)
            .executeAsList().mapNotNull { it.workOrderSid }

    fun getServiceRequestQueryResultsIds(queryId: Long): List<Long> =
        workDatabase.cWServiceRequestQueryResultsQueries.getServiceRequestIds(queryId)
            .executeAsList().mapNotNull { it.requestId }

    /**
     * Companion state lives once per process, so every QueriesRepository instance and caller sees
     * the same selections.
     */
    companion object {
        // Track selectedQueryId for each classificationId dynamically
        // Initialize with the built-in classification IDs
        // Dynamic classification IDs can also be added at runtime via setSelectedQueryId
        val queryIdMap: MutableStateFlow<QueryMap> = MutableStateFlow(
            QueryMap(
                mutableMapOf(
                    AssetConfigurations.assetClassificationId to -1,
                    CaseConfigurations.caseClassificationId to -1,
                    CaseTaskConfigurations.caseTaskClassificationId to -1,
                    CaseViolationConfigurations.caseViolationClassificationId to -1,
                    InspectionConfigurations.inspectionClassificationId to -1,
                    WorkOrderConfigurations.workorderClassificationId to -1,
                    ServiceRequestConfigurations.serviceRequestClassificationId to -1
                )
            )
        )
        /**
         * Falls back to -1 when there is no current classification or it has no entry in the map.
         */
        val selectedQueryId
            get() = GlobalState.currentClassificationId?.let { queryIdMap.value.value[it] }
                ?: -1


        /**
         * A null id is stored as -1, which selects the default row.
         */
        fun setSelectedQueryId(id: Int?, classificationId: String?) {
            // Null or empty ids are logged and ignored, leaving the map unchanged.
            if (classificationId.isNullOrEmpty()) {
                errorLog("Unable to setSelectedQueryId. GlobalState.currentClassificationId is null or empty")
                return
            }
            // Adding an unknown classification id creates a new entry, which then takes part in
            // the All Activity Types total.
            queryIdMap.update { state ->
                val newQueryIdMap = state.copy(state.value.toMutableMap())
                newQueryIdMap.value[classificationId] = id ?: -1
                newQueryIdMap
            }
        }

        /**
         * Resets only the seven built-in classification ids; entries added at runtime through
         * setSelectedQueryId keep their current values.
         */
        fun resetSelectedQuery() {
            queryIdMap.update { current ->
                val state = current.copy(current.value.toMutableMap())
                state.value[CaseTaskConfigurations.caseTaskClassificationId] = -1
                state.value[CaseConfigurations.caseClassificationId] = -1
                state.value[CaseViolationConfigurations.caseViolationClassificationId] = -1
                state.value[InspectionConfigurations.inspectionClassificationId] = -1
                state.value[WorkOrderConfigurations.workorderClassificationId] = -1
                state.value[ServiceRequestConfigurations.serviceRequestClassificationId] = -1
                state.value[AssetConfigurations.assetClassificationId] = -1
                // Returns a further copy of the state that holds the same updated map, so the flow
                // is handed a new QueryMap instance.
                state.copy()
            }
        }

    }

}
