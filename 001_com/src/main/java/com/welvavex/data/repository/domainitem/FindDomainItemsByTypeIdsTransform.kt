/*
 * Streams display items for domain items that match the user ids fixed at construction and the
 * type ids passed on each call. The query's row lists are wrapped in DomainItemsForUsersFlow with
 * the repository and module id.
 */
package com.welvavex.data.repository.domainitem

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

class FindDomainItemsByTypeIdsTransform(
    private val repository: DomainItemRepository,
    private val userIds: List<String>,
    private val moduleId: String
) {
    suspend operator fun invoke(
        collector: FlowCollector<List<DomainItemListItem>>,
        typeIds: List<String>,
    ) {
        // Every re-run of the query, including those triggered by table changes, executes on
        // Dispatchers.Default.
        collector.emitAll(
            DomainItemsForUsersFlow(
                repository.workDatabase.domainItemQueries.findDomainItemsForUsersAndApplication(
                    userIds,
                    typeIds
                ).asFlow()
                .mapToList(Dispatchers.Default),
            repository,
            moduleId
            )
        )
    }
}
