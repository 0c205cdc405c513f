/*
 * Passes the first six slots of a combined values array to a six-argument transform and emits its
 * result to the collector.
 */
package com.welvavex.data.repository.domainitem

import kotlinx.coroutines.flow.FlowCollector

// ===========================================================================
// Combine-result emitters, one per arity.
// ===========================================================================

internal suspend fun <R> FlowCollector<R>.emitCombined6(
    values: Array<Any?>,
    transform: suspend (Any?, Any?, Any?, Any?, Any?, Any?) -> R,
) {
    // The array needs at least six entries, or the indexing throws; any extra entries are ignored.
    emit(transform(values[0], values[1], values[2], values[3], values[4], values[5]))
}
