/*
 * Runs one live SQLDelight query for the given users and type ids and wraps its list flow in
 * DomainItemsForUsersFlow. Every list that this wrapper emits is forwarded to the collector.
 */
package com.welvavex.data.repository.domainitem

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOn

/*
    Receives the type ids and queries the domain items
    of the given users for these types
*/

class DomainItemRepositoryFindDomainItemsForUsersAndApplicationFlatMapLatest2(
    private val repository: DomainItemRepository,
    private val userIds: List<String>,
    private val moduleId: String,
) : suspend (FlowCollector<List<DomainItemListItem>>, List<String>) -> Unit {
    override suspend operator fun invoke(
        collector: FlowCollector<List<DomainItemListItem>>,
        typeIds: List<String>,
    ) {
        val domainItemTypes = typeIds

        // flowOn moves the collection of the wrapper and its query flow onto Dispatchers.IO.
        // mapToList still maps the query results on Dispatchers.Default.
        val currentRoomEntity = DomainItemsForUsersFlow(
            flow = repository.workDatabase.domainItemQueries
                .findDomainItemsForUsersAndApplication(
                    userIds = userIds,
                    domainitemtypeIds = domainItemTypes,
                )
                .asFlow().mapToList(Dispatchers.Default),
            repository = repository,
            moduleId = moduleId
        ).flowOn(Dispatchers.IO)

        // emitAll returns only after the wrapped flow completes, while the SQLDelight query flow
        // itself keeps waiting for table changes.
        collector.emitAll(currentRoomEntity)
    }
}
