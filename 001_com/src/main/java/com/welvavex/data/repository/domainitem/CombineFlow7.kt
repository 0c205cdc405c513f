/*
 * Combines seven flows into one untyped flow through kotlinx.coroutines' internal combineInternal,
 * which the file-level suppression makes reachable. CombineArrayFactory7 supplies the slot array,
 * and combineTransform7 spreads the slots into transform and emits the result.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.welvavex.data.repository.domainitem

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.combineInternal

internal class CombineFlow7(
    private val flows: Array<Flow<*>>,
    private val transform: suspend (Any?, Any?, Any?, Any?, Any?, Any?, Any?) -> Any?,
) : Flow<Any?> {
    /**
     * Emits a transformed value whenever any source emits, but only after every source has emitted
     * at least once.
     */
    override suspend fun collect(collector: FlowCollector<Any?>) {
        collector.combineInternal(flows, CombineArrayFactory7(flows), { args -> combineTransform7(args, transform) })
    }
}
