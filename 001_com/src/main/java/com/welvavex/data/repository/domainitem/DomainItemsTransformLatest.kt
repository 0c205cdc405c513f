/*
 * Builds a query flow of domain items for the configured users and the given type ids. It wraps
 * that flow with the repository and module id, then forwards every emission into the supplied
 * collector.
 */
package com.welvavex.data.repository.domainitem

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOn

class DomainItemsTransformLatest(
    private val repository: DomainItemRepository,
    private val userIds: List<String>,
    private val moduleId: String
) {
    suspend operator fun invoke(
        collect: FlowCollector<List<DomainItemListItem>>,
        typeIds: List<String>
    ) {
        // The query flow emits a fresh list whenever the queried tables change. mapToList runs
        // each query on Dispatchers.Default.
        val entityFlow =
            repository.workDatabase.domainItemQueries.findDomainItemsForUsersAndApplication(
                userIds,
                typeIds
            ).asFlow().mapToList(Dispatchers.Default)

        val domainItemFlow = DomainItemsForUsersAndApplicationFlow(
            upstream = entityFlow,
            repository = repository,
            moduleId = moduleId
        )
        // emitAll suspends until the wrapped flow completes or the caller is cancelled. flowOn
        // runs the upstream on Dispatchers.IO while items reach the collector in the caller's
        // context.
        collect.emitAll(domainItemFlow.flowOn(Dispatchers.IO))
    }
}
