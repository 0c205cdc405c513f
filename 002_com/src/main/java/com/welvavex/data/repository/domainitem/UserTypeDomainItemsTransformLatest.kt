/*
 * Streams list items for domain items that belong to a fixed set of users and a caller-given list
 * of type ids. The query runs again whenever it is notified of a change, and each result list is
 * mapped through one shared feature-info lookup.
 */
package com.welvavex.data.repository.domainitem

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map

class UserTypeDomainItemsTransformLatest(
    private val repository: DomainItemRepository,
    private val userIds: List<String>,
    private val moduleId: String?,
) {
    suspend operator fun invoke(
        collector: FlowCollector<List<DomainItemListItem>>,
        typeIds: List<String>,
    ) {
        // Unlike UserDomainItemsTransformLatest, this reads query results on Dispatchers.Default,
        // and the call returns only when the flow is cancelled or fails.
        collector.emitAll(
            repository.workDatabase.domainItemQueries
                .findDomainItemsForUsersAndApplication(userIds, typeIds)
                .asFlow()
                .mapToList(Dispatchers.Default)
                .map { domainItemEntities ->
                    val featureInfoMap = repository.getWorkOrderFeatureInfo(
                        moduleId.orEmpty(),
                        domainItemEntities.map { Pair(it.domainitemtype_id, it.domainitemstatus_id) },
                    )
                    domainItemEntities.mapNotNull { domainItemEntity ->
                        repository.mapDomainItemDisplayItem(domainItemEntity, featureInfoMap)
                    }
                },
        )
    }
}
