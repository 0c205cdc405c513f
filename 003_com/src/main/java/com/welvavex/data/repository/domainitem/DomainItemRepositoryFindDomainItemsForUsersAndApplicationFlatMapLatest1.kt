/*
 * Turns a map of external ids per category into one live list of domain items. Each configured
 * category becomes a SQLDelight query flow, and the flows are merged into one flattened list. That
 * list flow then passes through
 * DomainItemRepositoryFindDomainItemsForUsersAndApplicationLambda0Map before it reaches the
 * collector.
 */
package com.welvavex.data.repository.domainitem

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

class DomainItemRepositoryFindDomainItemsForUsersAndApplicationFlatMapLatest1(
    private val repository: DomainItemRepository,
    private val typeConfig: Map<String, String>,
    private val queryIds: Map<String, Int>,
    private val moduleId: String,
) : suspend FlowCollector<List<DomainItemListItem>>.(Map<String, List<String>>) -> Unit {
    override suspend operator fun invoke(
        collector: FlowCollector<List<DomainItemListItem>>,
        externalIdsByType: Map<String, List<String>>,
    ) {
        // One query flow per configured type; skipped when there are no ids to look up but a query id is known
        val updates = typeConfig.mapNotNull { (categoryId, domainItemType) ->
            val ids = externalIdsByType[categoryId] ?: emptyList()
            // -1 marks a category with no entry in queryIds, and such a category is still queried
            // even when it has no ids.
            val queryId = queryIds[categoryId]?.toLong() ?: -1L

            // Example: empty ids with queryId 7 give null, so the category is dropped. Empty ids
            // with no queryIds entry give -1, so the query still runs with an empty id list.
            return@mapNotNull when (ids.isEmpty() && queryId != -1L) {
                true -> null
                else -> repository.workDatabase.domainItemQueries
                    .findByExternalIdsForTypeAlongWithNewItems(domainItemType, ids, queryId)
                    .asFlow()
                    .mapToList(Dispatchers.IO)
            }
        }

        // combine needs at least one flow, so with none a single empty list is emitted. Otherwise
        // every change re-emits the latest lists of all categories, concatenated in typeConfig
        // order.
        val combined = when (updates.isEmpty()) {
            true -> flowOf(emptyList())
            else -> combine(updates) { arrayOfLists -> arrayOfLists.flatMap { it.toList() } }
        }

        collector.emitAll(DomainItemRepositoryFindDomainItemsForUsersAndApplicationLambda0Map(
            typeUpdates = combined,
            repository = repository,
            moduleId = moduleId
        ))
    }
}
