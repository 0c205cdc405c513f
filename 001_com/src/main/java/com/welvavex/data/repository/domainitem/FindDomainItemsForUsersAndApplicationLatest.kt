/*
 * Streams domain items into the supplied collector from a query over external ids plus six
 * query-id and related-item-type pairs. The result is re-read on Dispatchers.IO whenever its
 * tables change, and domainItemsForUsersAndApplicationMap turns it into list items using this
 * repository and the module id.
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

/**
 * Each query id is matched by position with the type constant after it, so swapping two ids would
 * pair them with the wrong item type; emitAll keeps this call suspended while the flow is
 * collected.
 */
internal suspend fun DomainItemRepository.findDomainItemsForUsersAndApplicationLatest(
    collector: FlowCollector<List<DomainItemListItem>>,
    externalDomainItemIdList: List<String>,
    caseQueryId: Long,
    caseTaskQueryId: Long,
    caseViolationQueryId: Long,
    inspQueryId: Long,
    woQueryId: Long,
    srQueryId: Long,
    moduleId: String?
) = workDatabase.domainItemQueries.findByExternalDomainItemIdsAlongWithNewDomainItems(
        externalDomainItemIdList,
        caseQueryId, CASE_RELATED_ITEM_TYPE,
        caseTaskQueryId, CASE_TASK_RELATED_ITEM_TYPE,
        caseViolationQueryId, CASE_VIOLATION_RELATED_ITEM_TYPE,
        inspQueryId, INSPECTION_RELATED_ITEM_TYPE,
        woQueryId, WORKORDER_RELATED_ITEM_TYPE,
        srQueryId, SERVICEREQUEST_RELATED_ITEM_TYPE,
    )
    .asFlow()
    .mapToList(Dispatchers.IO)
    .domainItemsForUsersAndApplicationMap(this, moduleId)
    .let { collector.emitAll(it) }
