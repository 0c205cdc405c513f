/*
 * Builds the saved-query list shown for the current work classification (cases, case tasks, case
 * violations, inspections, work orders, service requests), starts downloads for those queries, and
 * tracks which query is selected per classification. A companion StateFlow keyed by classification
 * id holds the selected query id and is shared by every instance; -1 stands for the built-in
 * default query. getQueriesDisplayItem refreshes the per-instance queryCountMap from the local
 * work database before it builds the list. It then resets the selection when the selected query is
 * no longer listed. downloadQuery picks the sync service for the current classification and
 * reports the result through its callback.
 */
package com.welvavex.data.repository.domainitem

import pelnetix.CWSavedQueries

import com.welvavex.data.ConfigDatabaseUtil
import com.welvavex.data.GlobalState
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.PelnetixClassifications
import com.welvavex.data.repository.getPelnetixCurrentClassification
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
import com.welvavex.di.Computed
import com.welvavex.di.DbClient
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import com.welvavex.kmp.util.warn
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import com.welvavex.work.WorkDatabase

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

import tables.domain.DomainItemClassification

class QueriesRepository(private val configCache: ConfigCacheInterface,
                        private val caseSync: CaseSyncInterface,
                        private val inspectionSync: InspectionSyncInterface,
                        private val workorderSync: WorkOrderSyncInterface,
                        private val serviceRequestSync: ServiceRequestSyncInterface,
                        private val pelnetixDataRepository: PelnetixDataRepositoryInterface,
                        private val allActivitySyncHelper: AllActivitySyncHelperInterface
                        ) :
    QueriesRepositoryInterface , DbClient {

    companion object {
        /**
         * Starts with the six known classification ids mapped to -1, the default query.
         * setSelectedQueryId can add further keys.
         */
        val queryIdMap = MutableStateFlow(QueryMap(mutableMapOf(
            CaseConfigurations.caseClassificationId to -1,
            CaseTaskConfigurations.caseTaskClassificationId to -1,
            CaseViolationConfigurations.caseViolationClassificationId to -1,
            InspectionConfigurations.inspectionClassificationId to -1,
            WorkOrderConfigurations.workorderClassificationId to -1,
            ServiceRequestConfigurations.serviceRequestClassificationId to -1)))

        /**
         * Reads the selection for GlobalState.currentClassificationId. A classification with no
         * entry also yields -1, so callers always get a usable id.
         */
        fun getSelectedQueryId(): Int{
            return queryIdMap.value.value[GlobalState.currentClassificationId]?: -1
        }

        /**
         * A null id is stored as -1, which selects the default query. A null or empty
         * classificationId leaves the map untouched and only logs. Each update copies the map
         * rather than mutating the current one in place.
         */
        fun setSelectedQueryId(id: Int?, classificationId: String?) {
            if(!classificationId.isNullOrEmpty()) {
                queryIdMap.update {
                    val updatedQueryMap = QueryMap(it.value.toMutableMap())
                    updatedQueryMap.value[classificationId] = id ?: -1
                    updatedQueryMap
                }
            } else {
                errorLog("Unable to setSelectedQueryId. GlobalState.currentClassificationId is null or " +
                        "empty")
            }
        }

        /**
         * Only the six known classification keys are set back to -1. Keys added through
         * setSelectedQueryId for other classifications keep their values.
         */
        fun resetSelectedQuery() {
            queryIdMap.update {
                // Resets a copy of the current map, so the flow sees a new value
                QueryMap(it.value.toMutableMap()).apply {
                    this.value[CaseTaskConfigurations.caseTaskClassificationId] = -1
                    this.value[CaseConfigurations.caseClassificationId] = -1
                    this.value[CaseViolationConfigurations.caseViolationClassificationId] = -1
                    this.value[InspectionConfigurations.inspectionClassificationId] = -1
                    this.value[WorkOrderConfigurations.workorderClassificationId] = -1
                    this.value[ServiceRequestConfigurations.serviceRequestClassificationId] = -1
                }.copy()
            }
        }
    }

    // Resolved from the session scope on first access
    private val workDatabase: WorkDatabase by Computed<WorkDatabase> {
        getKoin().getScope("SESSION_SCOPE").get<WorkDatabase>()
    }
    /**
     * Result counts keyed by query id, with -1L for the default query. updateLatestQueryCount
     * overwrites entries on each refresh but never removes them, so ids of queries that are no
     * longer listed stay in the map.
     */
    var queryCountMap = mutableMapOf<Long, Int>()

    /**
     * Resolves the classification from the config cache using the current classification id, or ""
     * when there is none.
     */
    override fun getQueriesDisplayItem(): List<QueryState> {
        val domainItemClassification = configCache.getDomainItemClassificationCache()
            .get(GlobalState.currentClassificationId ?: "") as DomainItemClassification?
        val classification = domainItemClassification?.getPelnetixCurrentClassification()
        // The three case-related kinds only offer saved queries when the permit license check
        // passes; otherwise only the default entry is listed. A null or unmatched classification
        // falls through to service requests.
        val (relatedItemType, savedQueries) = when (classification) {
            PelnetixClassifications.CASE -> {
                CASE_RELATED_ITEM_TYPE to if (ConfigDatabaseUtil.isPermitLicensed()) {
                    findAllSavedQueriesForUser("Case Object")
                } else {
                    emptyList()
                }
            }

            PelnetixClassifications.CASE_TASK -> {
                CASE_TASK_RELATED_ITEM_TYPE to if (ConfigDatabaseUtil.isPermitLicensed()) {
                    findAllSavedQueriesForUser("Case Task")
                } else {
                    emptyList()
                }
            }

            PelnetixClassifications.CASE_VIOLATION -> {
                CASE_VIOLATION_RELATED_ITEM_TYPE to if (ConfigDatabaseUtil.isPermitLicensed()) {
                    findAllSavedQueriesForUser("Case Violations")
                } else {
                    emptyList()
                }
            }

            PelnetixClassifications.INSPECTION -> {
                INSPECTION_RELATED_ITEM_TYPE to findAllSavedQueriesForUser("Inspection")
            }

            PelnetixClassifications.WORK_ORDER -> {
                WORKORDER_RELATED_ITEM_TYPE to findAllSavedQueriesForUser("Work Order")
            }

            else -> {
                SERVICEREQUEST_RELATED_ITEM_TYPE to findAllSavedQueriesForUser("Service Request")
            }
        }

        // Must run before the list is built, because both the default entry's count and each
        // downloaded query's count are read from queryCountMap.
        updateLatestQueryCount(classification, savedQueries)

        // Counts new domain items of the related item type for the default query (-1L). They are
        // added on top of the stored result count.
        val newDomainItemCount =
            workDatabase.domainItemQueries.findNewDomainItems(-1L, relatedItemType)
                .executeAsList()
                .size

        val list = mutableListOf<QueryState>()

        // The default entry is always first and always marked downloaded. Its count is the stored
        // -1L count plus new items: for example, 5 stored results and 2 new items give "7".
        list.add(
            QueryState(
                queryId = -1L,
                name = defaultQueryName(classification),
                isDefaultQuery = true,
                downloadStatus = DownloadStatus.DOWNLOADED,
                count = queryCountMap[-1L]?.plus(newDomainItemCount).toString()
            )
        )

        // it.id!! throws if a saved query row has no id.
        savedQueries.forEach {
            list.add(
                QueryState(
                    queryId = it.id!!,
                    name = it.name.toString(),
                    downloadStatus = when {
                        // A downloaded flag of 1L takes precedence over an in-progress download.
                        // Otherwise the query shows as downloading only while its id matches
                        // AllActivitySync.downloadingQueryId.
                        it.isDownloaded == 1L -> DownloadStatus.DOWNLOADED
                        it.id == AllActivitySync.downloadingQueryId?.toLong() -> DownloadStatus.DOWNLOADING
                        else -> DownloadStatus.DOWNLOAD
                    },
                    isDefaultQuery = false,
                    count = if(it.isDownloaded == 1L) {
                        // Undownloaded queries show "--" instead of a count.
                        queryCountMap[it.id].toString()
                    }else{
                        "--"
                    },
                    isDownloadingQuery = false
                )
            )
        }

        // Drops a stale selection. If the stored id for the current classification matches no
        // listed query, for example because a saved query was removed or the case kinds are
        // unlicensed, it is reset to -1. A classification with no key also compares as not found,
        // so it gains a -1 entry. Ids are compared after conversion to Int.
        if(GlobalState.currentClassificationId != null){
            val queryIdExistsInList = list.any{ it.queryId.toInt() == queryIdMap.value.value[GlobalState.currentClassificationId]}
            if(!queryIdExistsInList){
                queryIdMap.update {
                    val updatedQueryMap = QueryMap(it.value.toMutableMap())
                    updatedQueryMap.value[GlobalState.currentClassificationId!!] = -1
                    updatedQueryMap
                }
            }
        }
        return list
    }

    /**
     * Every path that returns normally calls onComplete exactly once. It passes (true, count as
     * text) on success, or (false, "--") on failure, always paired with the query id.
     */
    override suspend fun downloadQuery(
        queryState: QueryState,
        onComplete: (Boolean, Pair<Long, String>) -> Unit
    ) {
        // Resolves the classification the same way getQueriesDisplayItem does, so the download
        // targets the list the user is viewing.
        val domainItemClassification = configCache.getDomainItemClassificationCache()
            .get(GlobalState.currentClassificationId ?: "") as DomainItemClassification?
        val classification = domainItemClassification?.getPelnetixCurrentClassification()
        // Nothing is synced unless a token payload is available. The caller still gets a failure
        // callback.
        val tokenPayload = pelnetixDataRepository.getTokenPayload()
        if(!tokenPayload){
            warn("Unable to get pelnetix token payload")
            onComplete(false, Pair(queryState.queryId, "--"))
            return
        }
        // Each sync call returns -1 on failure and a result count otherwise. For example, a status
        // of 12 reports (true, (id, "12")).
        when (classification ) {
            PelnetixClassifications.CASE -> {
                info("Syncing Cases for queryId ${queryState.queryId}")
                // The query id is passed to the sync call as Int.
                val status = caseSync.syncCasesForQueryIdAsync(queryState.queryId.toInt())
                if(status == -1){
                    info("Syncing Cases for queryId ${queryState.queryId} failed")
                    onComplete(false, Pair(queryState.queryId, "--"))
                } else {
                    info("Syncing Cases for queryId ${queryState.queryId} complete")
                    onComplete(true , Pair(queryState.queryId, "${status}"))
                }
            }
            PelnetixClassifications.CASE_TASK -> {
                info("Syncing Case Tasks for queryId ${queryState.queryId}")
                val status = caseSync.syncCaseTasksForQueryIdAsync(queryState.queryId.toInt())
                if(status == -1) {
                    info("Syncing Case Tasks for queryId ${queryState.queryId} failed")
                    onComplete(false, Pair(queryState.queryId, "--"))
                } else {
                    info("Syncing Case Tasks for queryId ${queryState.queryId} complete")
                    onComplete(true , Pair(queryState.queryId, "${status}"))
                }
            }
            PelnetixClassifications.CASE_VIOLATION -> {
                info("Syncing Case Violations for queryId ${queryState.queryId}")
                val status = caseSync.syncCaseViolationsForQueryIdAsync(queryState.queryId.toInt())
                if(status == -1){
                    info("Syncing Case Violations  for queryId ${queryState.queryId} failed")
                    onComplete(false, Pair(queryState.queryId, "--"))
                } else {
                    info("Syncing Case Violations  for queryId ${queryState.queryId} complete")
                    onComplete(true , Pair(queryState.queryId, "${status}"))
                }
            }
            PelnetixClassifications.INSPECTION -> {
                info("Syncing Inspections for queryId ${queryState.queryId}")
                val status = inspectionSync.syncInspectionForQueryIdAsync(queryState.queryId.toInt())
                if(status == -1){
                    info("Syncing Inspections for queryId ${queryState.queryId} failed")
                    onComplete(false, Pair(queryState.queryId, "--"))
                } else {
                    info("Syncing Inspections for queryId ${queryState.queryId} complete")
                    onComplete(true , Pair(queryState.queryId, "${status}"))
                }
            }
            PelnetixClassifications.WORK_ORDER -> {
                info("Syncing Workorders for queryId ${queryState.queryId}")
                val status = workorderSync.syncWorkorderForQueryIdAsync(queryState.queryId.toInt())
                if(status == -1){
                    info("Syncing Workorders for queryId ${queryState.queryId} failed")
                    onComplete(false, Pair(queryState.queryId, "--"))
                } else {
                    info("Syncing Workorders for queryId ${queryState.queryId} complete")
                    onComplete(true , Pair(queryState.queryId, "${status}"))
                }
            }
            else -> {
                info("Syncing ServiceRequests for queryId ${queryState.queryId}")
                val status = serviceRequestSync.syncSRForQueryIdAsync(queryState.queryId.toInt())
                if(status == -1){
                    info("Syncing ServiceRequests for queryId ${queryState.queryId} failed")
                    onComplete(false, Pair(queryState.queryId, "--"))
                } else {
                    info("Syncing ServiceRequests for queryId ${queryState.queryId} complete")
                    onComplete(true , Pair(queryState.queryId, "${status}"))
                }
            }
        }
    }

    /**
     * Clears the work activities for each query id one after another, in list order, converting
     * each id to Int. An empty list does nothing.
     */
    override suspend fun clearWorkActivities(queryIds: List<Long>) {
        queryIds.onEach { queryId ->
            allActivitySyncHelper.clearWorkActivityForQueryId(queryId.toInt())
        }
    }

    /**
     * The name for the default (-1) entry. Any classification not listed, including null, gets the
     * service request name.
     */
    private fun defaultQueryName(classification: PelnetixClassifications?) = when (classification) {
        PelnetixClassifications.CASE -> text(SharedRes.strings.my_cases)
        PelnetixClassifications.CASE_TASK -> text(SharedRes.strings.case_task_my_tasks)
        PelnetixClassifications.CASE_VIOLATION -> text(SharedRes.strings.case_violation_my_violations)
        PelnetixClassifications.INSPECTION -> text(SharedRes.strings.my_inspections)
        PelnetixClassifications.WORK_ORDER -> text(SharedRes.strings.my_workorders)
        else -> text(SharedRes.strings.my_service_requests)
    }

    /**
     * Unlike getQueriesDisplayItem, only the six named classifications are counted here. A null or
     * other classification sets the default count to 0 and every saved query's count to 0.
     */
    private fun updateLatestQueryCount(
        classification: PelnetixClassifications?,
        savedQueries: List<CWSavedQueries>?,
    ) {
        // The default query's results are stored under -1L, the same key used by the selection map
        // and the list entry.
        val currentQueryResultIds = when (classification) {
            PelnetixClassifications.CASE -> getCaseQueryResultsIds(-1L)
            PelnetixClassifications.CASE_TASK -> getCaseTaskQueryResultsIds(-1L)
            PelnetixClassifications.CASE_VIOLATION -> getCaseViolationQueryResultsIds(-1L)
            PelnetixClassifications.INSPECTION -> getInspectionQueryResultsIds(-1L)
            PelnetixClassifications.WORK_ORDER -> getWorkOrderQueryResultsIds(-1L)
            PelnetixClassifications.SERVICE_REQUEST -> getServiceRequestQueryResultsIds(-1L)
            else -> emptyList()
        }

        // The count is the number of non-null result ids, because the lookup helpers drop nulls.
        queryCountMap[-1L] = currentQueryResultIds.size

        // A saved query with a null id is skipped and never gets a count entry.
        savedQueries?.forEach {
            val queryId = it.id
            val queryResultIds =
                when (classification) {
                    PelnetixClassifications.CASE -> queryId?.let { id -> getCaseQueryResultsIds(id).size } ?: 0
                    PelnetixClassifications.CASE_TASK -> queryId?.let { id -> getCaseTaskQueryResultsIds(id).size } ?: 0
                    PelnetixClassifications.CASE_VIOLATION -> queryId?.let { id -> getCaseViolationQueryResultsIds(id).size } ?: 0
                    PelnetixClassifications.INSPECTION -> queryId?.let { id -> getInspectionQueryResultsIds(id).size } ?: 0
                    PelnetixClassifications.WORK_ORDER -> queryId?.let { id -> getWorkOrderQueryResultsIds(id).size } ?: 0
                    PelnetixClassifications.SERVICE_REQUEST -> queryId?.let { id -> getServiceRequestQueryResultsIds(id).size } ?: 0
                    else -> 0
                }

            it.id?.let { queryId ->
                queryCountMap[queryId] = queryResultIds
            }
        }
    }

     /**
      * The type argument must match the stored saved-query type text exactly, such as "Case
      * Object" or "Work Order" as used above.
      */
     fun findAllSavedQueriesForUser(type: String) = workDatabase.cWSavedQueriesQueries.findAllSavedQueriesForUser(type)
        .executeAsList()

     /**
      * Each result helper below returns the non-null item ids stored for one query id, with -1L
      * selecting the default query. Only the size of the list is used in this class.
      */
     fun getCaseQueryResultsIds(queryId: Long) = workDatabase.cWCaseQueryResultsQueries.getCaObjectIds(queryId)
         .executeAsList().mapNotNull { it.caObjectId }

     /**
      * Case task result ids for one query; rows without a task id are dropped.
      */
     fun getCaseTaskQueryResultsIds(queryId: Long) = workDatabase.cWCaseTaskQueryResultsQueries.getCaTaskIds(queryId)
         .executeAsList().mapNotNull { it.caTaskId }

     /**
      * Case violation result ids for one query; rows without a violation id are dropped.
      */
     fun getCaseViolationQueryResultsIds(queryId: Long) =
         workDatabase.cWCaseViolationQueryResultsQueries.getCaViolationIds(queryId).executeAsList()
             .mapNotNull { it.caViolationId }

     /**
      * Inspection result ids for one query; rows without an inspection id are dropped.
      */
     fun getInspectionQueryResultsIds(queryId: Long) = workDatabase.cWInspectionQueryResultsQueries.getInspectionIds(queryId)
        .executeAsList().mapNotNull { it.inspectionId }

     /**
      * Work order result ids for one query. It reads workOrderSid, and rows without it are
      * dropped.
      */
     fun getWorkOrderQueryResultsIds(queryId: Long) = workDatabase.cWWorkOrderQueryResultsQueries.getWorkOrderIds(queryId)
        .executeAsList().mapNotNull { it.workOrderSid }

     /**
      * Service request result ids for one query. It reads requestId, and rows without it are
      * dropped.
      */
     fun getServiceRequestQueryResultsIds(queryId: Long) =
        workDatabase.cWServiceRequestQueryResultsQueries.getServiceRequestIds(queryId).executeAsList()
            .mapNotNull { it.requestId }

}
