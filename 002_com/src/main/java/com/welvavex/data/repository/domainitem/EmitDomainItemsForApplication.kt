/*
 * Opens a live query of domain items for the given module ids and forwards the mapped list stream
 * to this collector.
 */
package com.welvavex.data.repository.domainitem

import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.toFlow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal suspend fun FlowCollector<List<DomainItemListItem>>.emitDomainItemsForApplication(
    repository: DomainItemRepository,
    moduleId: String,
    moduleIds: List<String>,
) {
    // toFlow re-emits whenever the query's tables change, and mapToList reads the rows on
    // Dispatchers.Default.
    val flow = repository.workDatabase.domainItemQueries
        .findDomainItemsForApplication(moduleIds)
        .toFlow()
        .mapToList(Dispatchers.Default)
    // Only the query uses moduleIds, and only the mapping uses moduleId; emitAll suspends for as
    // long as the mapped flow runs.
    emitAll(mapDomainItemsForApplication(flow, repository, moduleId))
}
