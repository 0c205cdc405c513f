package com.welvavex.data.repository.domainitem

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.mapToOneOrNull
import com.welvavex.data.GlobalState
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.isPelnetixClassification
import com.welvavex.data.repository.GlobalDataRepositoryInterface
import com.welvavex.data.sync.ebuildersync.EBuilderWorkflowRepositoryInterface
import com.welvavex.di.DbClient
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.warn
import com.welvavex.presenter.login.isEbuilderBackend
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import tables.domain.DomainItemClassification

/**
 * Repository for domain item counts, classifications and start details.
 * Counts come from the Pelnetix result tables when the current classification
 * is a Pelnetix one; the other lookups are only supported for eBuilder backends.
 */
class DomainItemRepository(
    val credentials: CredentialsServiceInterface,
    private val configCache: ConfigCacheInterface,
    private val eBuilderWorkflowRepository: EBuilderWorkflowRepositoryInterface,
    private val globalDataRepository: GlobalDataRepositoryInterface,
) : DomainItemRepositoryInterface, DbClient {

    override fun getDomainItemCounts(): Flow<List<DomainItemCount?>> {
        // With no current classification the cache is looked up under "-1". If that lookup returns
        // null, the non-Pelnetix branch below is used.
        val classificationId = configCache.domainItemClassificationCache.get(GlobalState.currentClassificationId ?: "-1")

        return if (classificationId != null && classificationId.isPelnetixClassification()) {
            // combine emits nothing until all seven queries have emitted once, then re-emits
            // whenever any of them changes. A null count is dropped, so the list length varies and
            // positions do not map to fixed types.
            combine(
                workDatabase.cWCaseQueryResultsQueries
                    .findDefaultCaseCount()
                    .asFlow()
                    .mapToOneOrNull(Dispatchers.IO),
                workDatabase.cWCaseTaskQueryResultsQueries
                    .findDefaultCaseTaskCount()
                    .asFlow()
                    .mapToOneOrNull(Dispatchers.IO),
                workDatabase.cWCaseViolationQueryResultsQueries
                    .findDefaultCaseViolationCount()
                    .asFlow()
                    .mapToOneOrNull(Dispatchers.IO),
                workDatabase.cWInspectionQueryResultsQueries
                    .findDefaultInspectionCount()
                    .asFlow()
                    .mapToOneOrNull(Dispatchers.IO),
                workDatabase.cWWorkOrderQueryResultsQueries
                    .findDefaultWorkorderCount()
                    .asFlow()
                    .mapToOneOrNull(Dispatchers.IO),
                workDatabase.cWServiceRequestQueryResultsQueries
                    .findDefaultServiceRequestCount()
                    .asFlow()
                    .mapToOneOrNull(Dispatchers.IO),
                workDatabase.domainItemQueries
                    .findCountOfUnsyncedDomainItems()
                    .asFlow()
                    .mapToList(Dispatchers.IO),
            ) { caseCount, caseTaskCount, caseViolationCount, inspectionCount, workOrderCount, serviceRequestCount, unsyncedCounts ->
                // Per-type Pelnetix counts followed by the unsynced item counts
                listOfNotNull(
                    caseCount,
                    caseTaskCount,
                    caseViolationCount,
                    inspectionCount,
                    workOrderCount,
                    serviceRequestCount,
                ) + unsyncedCounts
            }
        } else {
            // flowOn also moves the cache lookups in map onto IO. A type id missing from the cache
            // gives a null classification.
            workDatabase.domainItemQueries.getDomainItemCounts()
                .asFlow()
                .mapToList(Dispatchers.IO)
                .map { rows ->
                    // Pair each per-type count with its cached classification
                    rows.map { row ->
                        DomainItemCount(row, configCache.domainItemClassificationCache.get(row.domainItemTypeId))
                    }
                }
                .flowOn(Dispatchers.IO)
        }
    }

    /**
     * Returns null, not an empty flow, for a missing or non-eBuilder organisation, so callers must
     * handle both cases. The count covers every row with this type id.
     */
    override suspend fun getNumberOfSyncedItemsForClassification(classificationId: String): Flow<Int>? {
        val orgInfo = globalDataRepository.queryOrganisation()

        return if (orgInfo != null && orgInfo.isEbuilderBackend()) {
            // For eBuilder backends, count items for the given classification
            workDatabase.domainItemQueries
                .findByDomainItemTypeId(classificationId)
                .asFlow()
                .mapToList(Dispatchers.IO)
                .map { domainItems -> domainItems.size }
        } else {
            null
        }
    }

    /**
     * Queries the organisation on every call; the result is not kept.
     */
    override suspend fun supportsOnDemandLoading(): Boolean {
        val orgInfo = globalDataRepository.queryOrganisation()
        return orgInfo != null && orgInfo.isEbuilderBackend()
    }

    override suspend fun getDomainItemClassificationsFlow(): Flow<List<DomainItemClassification>> {
        // The credentials project id takes precedence over the global application id.
        val appId = credentials.projectId ?: GlobalState.currentApplicationId
        // flowOf() completes without emitting, so collectors never receive a list, not even an
        // empty one.
        if (appId == null) return flowOf()

        val orgInfo = globalDataRepository.queryOrganisation()
        if (orgInfo != null && orgInfo.isEbuilderBackend()) {
            // For eBuilder backends, read from database
            return configDatabase.domainItemClassificationQueries
                .getByApplicationId(appId)
                .asFlow()
                .mapToList(Dispatchers.IO)
        }

        // Non-eBuilder backends also get a flow that completes without emitting.
        return flowOf()
    }

    override suspend fun fetchDomainItemStartDetails(domainItemTypeId: String) {
        val orgInfo = globalDataRepository.queryOrganisation()
        // A missing organisation counts as unsupported. The caller gets no error, only a logged
        // warning.
        if (orgInfo == null || !orgInfo.isEbuilderBackend()) {
            warn("DomainItemRepository.fetchDomainItemStartDetails: Not supported for non-eBuilder backend")
            return
        }

        eBuilderWorkflowRepository.fetchWorkflowStartDetails(domainItemTypeId)
    }
}
