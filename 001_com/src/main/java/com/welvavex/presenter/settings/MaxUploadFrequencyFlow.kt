package com.welvavex.presenter.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Transforms the items emitted by an upstream [Flow] into a flow of nullable long values and
 * emits them to the downstream [Flow]
 *
 * @param FROM The items emitted by the upstream [Flow].
 * @property flow the [Flow] that emits values of type FROM.
 */
class MaxUploadFrequencyFlow<FROM>(private val flow: Flow<FROM>): Flow<Long?> {

    override suspend fun collect(collector: FlowCollector<Long?>) {
        // A fresh wrapper per collect adapts the downstream Long? collector to upstream FROM
        // items; emissions keep upstream order.
        val wrapper = MaxUploadFrequencyCollector<FROM>(collector)
        flow.collect(wrapper)
    }
}
