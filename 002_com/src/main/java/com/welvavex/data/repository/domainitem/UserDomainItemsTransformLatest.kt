/*
 * Streams list items for rows matched by a list of external domain item ids, and runs the query
 * again each time it is notified of a database change. Each result list gets one feature-info
 * lookup for all its (type, status) pairs, then every row is mapped against that map.
 */
package com.welvavex.data.repository.domainitem

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.welvavex.data.sync.cityworkssync.CASE_RELATED_ITEM_TYPE
import com.welvavex.data.sync.cityworkssync.CASE_TASK_RELATED_ITEM_TYPE
import com.welvavex.data.sync.cityworkssync.CASE_VIOLATION_RELATED_ITEM_TYPE
import com.welvavex.data.sync.cityworkssync.INSPECTION_RELATED_ITEM_TYPE
import com.welvavex.data.sync.cityworkssync.SERVICEREQUEST_RELATED_ITEM_TYPE
import com.welvavex.data.sync.cityworkssync.WORKORDER_RELATED_ITEM_TYPE
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map

/**
 * The six query ids are fixed per instance and are passed to the query, each beside its matching
 * related-item type constant.
 */
class UserDomainItemsTransformLatest(
    private val repository: DomainItemRepository,
    private val caseQueryId: Long,
    private val caseTaskQueryId: Long,
    private val caseViolationQueryId: Long,
    private val inspQueryId: Long,
    private val woQueryId: Long,
    private val srQueryId: Long,
    private val moduleId: String?,
) {
    /**
     * emitAll suspends while the query flow runs, and that flow does not end by itself, so a call
     * returns only through cancellation or an error.
     */
    suspend operator fun invoke(
        collector: FlowCollector<List<DomainItemListItem>>,
        externalDomainItemIdList: List<String>,
    ) {
        // Query results are read into lists on Dispatchers.IO before the mapping step.
        collector.emitAll(
            repository.workDatabase.domainItemQueries
                .findByExternalDomainItemIdsAlongWithNewDomainItems(
                    externalDomainItemIdList,
                    caseQueryId,
                    CASE_RELATED_ITEM_TYPE,
                    caseTaskQueryId,
                    CASE_TASK_RELATED_ITEM_TYPE,
                    caseViolationQueryId,
                    CASE_VIOLATION_RELATED_ITEM_TYPE,
                    inspQueryId,
                    INSPECTION_RELATED_ITEM_TYPE,
                    woQueryId,
                    WORKORDER_RELATED_ITEM_TYPE,
                    srQueryId,
                    SERVICEREQUEST_RELATED_ITEM_TYPE,
                )
                .asFlow()
                .mapToList(Dispatchers.IO)
                .map { domainItemEntities ->
                    val featureInfoMap = repository.getWorkOrderFeatureInfo(
                        moduleId.orEmpty(),
                        domainItemEntities.map { Pair(it.domainitemtype_id, it.domainitemstatus_id) },
                    )
                    // Rows the repository maps to null are left out of the emitted list.
                    domainItemEntities.mapNotNull { domainItemEntity ->
                        repository.mapDomainItemDisplayItem(domainItemEntity, featureInfoMap)
                    }
                },
        )
    }
}
