package com.welvavex.data.repository.domainitem

import com.welvavex.kmp.util.info
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tables.DomainItem

class DomainItemListFlow(
    private val upstream: Flow<List<DomainItem>>,
    private val repository: DomainItemRepository,
    private val moduleId: String,
) : Flow<List<DomainItemListItem>> {

    // Maps each emitted list of domain item rows to display items, skipping rows that map to null.
    override suspend fun collect(collector: FlowCollector<List<DomainItemListItem>>) {
        upstream.collect { domainItemList ->
            info("collect domain item entities ${domainItemList.size}")
            // Looked up once per emission for the distinct type/status pairs, so mapping each row does not
            // query again.
            val featureInfoMap = repository.getWorkOrderFeatureInfo(
                moduleId, domainItemList.map { Pair(it.domainitemtype_id, it.domainitemstatus_id) }.toSet()
            )
            val list = domainItemList.mapNotNull { domainItemEntity ->
                repository.mapDomainItemDisplayItem(domainItemEntity, featureInfoMap)
            }
            // An empty query result still emits an empty list rather than nothing.
            collector.emit(list)
        }
    }
}
