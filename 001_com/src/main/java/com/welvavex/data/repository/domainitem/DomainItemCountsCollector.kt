/*
 * Turns each list of per-type count rows into per-classification totals. The rows are indexed by
 * type id, and then the total and synced counts of each classification's types are summed. One
 * DomainItemCount per classification in the repository's map is emitted downstream.
 */
package com.welvavex.data.repository.domainitem

import kotlinx.coroutines.flow.FlowCollector
import tables.GetDomainItemCounts

internal class DomainItemCountsCollector(
	private val downstream: FlowCollector<List<DomainItemCount>>,
	private val repository: DomainItemRepository,
) : FlowCollector<List<GetDomainItemCounts>> {
	override suspend fun emit(value: List<GetDomainItemCounts>) {
		// If a type id appears twice, associateBy keeps the last row.
		val domainItemTypeCount = value.associateBy { it.domainitemtype_id }
		val domainItemCounts =
			repository.classificationDomainItemTypeIdsMap.map { (classificationId, domainItemTypeList) ->
				var totalCounts = 0
				// Type ids with no row add nothing, so a classification with no matching rows gets
				// zero totals.
				domainItemTypeList.forEach {
					domainItemTypeCount[it]?.run {
						totalCounts += typeCount.toInt()
					}
				}
				var syncedCounts = 0
				domainItemTypeList.forEach {
					domainItemTypeCount[it]?.run {
						// A null synced count adds zero.
						syncedCounts += syncedCount?.toInt() ?: 0
					}
				}
				DomainItemCount(
					classificationId = classificationId,
					totalCount = totalCounts,
					syncedCount = syncedCounts,
				)
			}
		downstream.emit(domainItemCounts)
	}
}
