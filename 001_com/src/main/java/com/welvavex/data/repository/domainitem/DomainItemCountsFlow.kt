/*
 * Wraps a row flow so that collectors receive per-classification counts. Each collect call creates
 * a new DomainItemCountsCollector, so the repository's map is read on every emission.
 */
package com.welvavex.data.repository.domainitem

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tables.GetDomainItemCounts

internal class DomainItemCountsFlow(
	private val upstream: Flow<List<GetDomainItemCounts>>,
	private val repository: DomainItemRepository,
) : Flow<List<DomainItemCount>> {
	override suspend fun collect(collector: FlowCollector<List<DomainItemCount>>) {
		upstream.collect(DomainItemCountsCollector(collector, repository))
	}
}
