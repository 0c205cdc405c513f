/*
 * Turns per-type count rows into one count per classification, summing the rows of each
 * classification's types from the repository map and emitting the whole list at once.
 */
package com.welvavex.data.repository.domainitem

import kotlinx.coroutines.flow.FlowCollector
import tables.GetDomainItemCounts

class DomainItemCountsCollector<T>(
    private val downstream: FlowCollector<List<DomainItemCount>>,
    private val repository: DomainItemRepository,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val domainItems = value as List<GetDomainItemCounts>
        // If a type id repeats, associateBy keeps only the last row for it.
        val typeCountMap = domainItems.associateBy { it.domainitemtype_id }
        val classificationDomainItemTypeIdsMap = repository.getClassificationDomainItemTypeIdsMap()

        val counts = mutableListOf<DomainItemCount>()
        // Sum the per-type counts of every domain item type belonging to each classification
        classificationDomainItemTypeIdsMap.forEach { (classificationId, domainItemTypeIds) ->
            var count = 0
            var syncedCount = 0
            domainItemTypeIds.forEach { domainItemTypeId ->
                val domainItemTypeCount = typeCountMap[domainItemTypeId]
                // Types with no row add nothing, so a classification without rows still gets an
                // entry with both counts 0.
                if (domainItemTypeCount != null) {
                    val typeCount = domainItemTypeCount.typeCount.toInt()
                    count += typeCount
                    // A null synced count adds 0; for example, rows 5/2 and 3/null give total 8
                    // and synced 2.
                    syncedCount += domainItemTypeCount.syncedCount?.toInt() ?: 0
                }
            }
            counts.add(DomainItemCount(classificationId = classificationId, totalCount = count.toLong(), syncedCount = syncedCount.toLong()))
        }

        downstream.emit(value = counts)
    }
}
