/*
 * Turns a list of external domain item ids into a live stream of display items sent to a
 * collector. A single database query takes the ids along with six query ids, each paired with its
 * related item type constant. Its rows are re-queried whenever the underlying tables change.
 * DomainItemListFlow then maps each row list to display items for the module id.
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

class FindDomainItemsByIdsTransform(
    private val repository: DomainItemRepository,
    private val caseQueryId: Long,
    private val caseTaskQueryId: Long,
    private val caseViolationQueryId: Long,
    private val inspQueryId: Long,
    private val woQueryId: Long,
    private val srQueryId: Long,
    private val moduleId: String
) {
    /**
     * Suspends for as long as collection goes on, because emitAll forwards every list the query
     * flow emits and that flow keeps waiting for table changes.
     */
    suspend operator fun invoke(
        collector: FlowCollector<List<DomainItemListItem>>,
        externalDomainItemIdList: List<String>,
    ) {
        // mapToList runs each query execution on Dispatchers.IO rather than on the collecting
        // coroutine's thread.
        collector.emitAll(
            DomainItemListFlow(
                repository.workDatabase.domainItemQueries.findByExternalDomainItemIdsAlongWithNewDomainItems(
                    externalDomainItemIdList,
                    caseQueryId, CASE_RELATED_ITEM_TYPE,
                    caseTaskQueryId, CASE_TASK_RELATED_ITEM_TYPE,
                    caseViolationQueryId, CASE_VIOLATION_RELATED_ITEM_TYPE,
                    inspQueryId, INSPECTION_RELATED_ITEM_TYPE,
                    woQueryId, WORKORDER_RELATED_ITEM_TYPE,
                    srQueryId, SERVICEREQUEST_RELATED_ITEM_TYPE
                ).asFlow().mapToList(Dispatchers.IO),
                repository, moduleId)
        )
    }
}
