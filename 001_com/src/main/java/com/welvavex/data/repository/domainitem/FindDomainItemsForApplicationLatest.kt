/*
 * Streams the domain items for the given external ids into the supplied collector, re-running the
 * SQLDelight query whenever its tables change and mapping each result on Dispatchers.Default.
 */
package com.welvavex.data.repository.domainitem

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map

/**
 * A null moduleId is passed as an empty string, and the feature lookup gets one type and status
 * pair per entity, duplicates included.
 */
internal suspend fun DomainItemRepository.findDomainItemsForApplicationLatest(
    collector: FlowCollector<List<DomainItemListItem>>,
    externalIds: List<String>,
    moduleId: String?
) = workDatabase.domainItemQueries.findDomainItemsForApplication(externalIds)
    .asFlow()
    .mapToList(Dispatchers.Default)
    .map { domainItemEntities ->
        val featureInfoMap = getWorkOrderFeatureInfo(
            moduleId.orEmpty(),
            domainItemEntities.map { domainItem ->
                Pair(
                    domainItem.domainitemtype_id,
                    domainItem.domainitemstatus_id
                )
            }
        )
        // Entities for which mapDomainItemDisplayItem returns null are dropped, so the emitted
        // list can be shorter than the query result.
        domainItemEntities.mapNotNull { item ->
            mapDomainItemDisplayItem(
                item,
                featureInfoMap
            )
        }
    }.let { collector.emitAll(it) }
