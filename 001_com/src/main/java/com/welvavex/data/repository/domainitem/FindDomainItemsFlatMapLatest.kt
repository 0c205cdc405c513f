package com.welvavex.data.repository.domainitem

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/**
 * Queries the domain items for the given ids and emits them mapped to list items for the module.
 */
internal class FindDomainItemsFlatMapLatest(
    private val repository: DomainItemRepository,
    private val moduleId: String?,
) {

    /**
     * The query runs on Dispatchers.Default and re-runs whenever its tables change.
     */
    suspend fun FlowCollector<List<DomainItemListItem>>.emitDomainItems(ids: List<String>) {
        val mapFlow = FindDomainItemsMapFlow(
            source = repository.workDatabase.domainItemQueries.findDomainItemsForApplication(ids)
                .asFlow()
                .mapToList(Dispatchers.Default),
            repository = repository,
            moduleId = moduleId,
        )
        // Suspends for as long as the query flow is live and returns only when collection is
        // cancelled.
        emitAll(mapFlow)
    }
}
