package com.welvavex.data.repository.domainitem

import kotlinx.coroutines.flow.FlowCollector
import tables.FindDomainItemsForUsersAndApplication

internal class DomainItemsForUsersAndApplicationCollector(
	private val downstream: FlowCollector<List<DomainItemListItem>>,
	private val repository: DomainItemRepository,
	private val moduleId: String,
) : FlowCollector<List<FindDomainItemsForUsersAndApplication>> {
	override suspend fun emit(value: List<FindDomainItemsForUsersAndApplication>) {
		val domainItemEntities = value
		// Feature info is fetched once per emitted list for all its type/status pairs, so every entity in
		// the list is mapped against the same info.
		val workOrderFeatureInfo = repository.getWorkOrderFeatureInfo(
			moduleId,
			domainItemEntities.map { Pair(it.domainitemtype_id, it.domainitemstatus_id) },
		)
		// Entities that cannot be mapped to a display item are skipped
		val domainItemListItems =
			domainItemEntities.mapNotNull { domainItemEntity ->
				repository.mapDomainItemDisplayItem(
					domainItemEntity,
					workOrderFeatureInfo,
				)
			}
		// Emits even when the input is empty or every entity is skipped, so downstream then gets
		// an empty list.
		downstream.emit(domainItemListItems)
	}
}
