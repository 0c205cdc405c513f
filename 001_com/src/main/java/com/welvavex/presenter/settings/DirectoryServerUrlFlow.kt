package com.welvavex.presenter.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Transforms the items emitted by an upstream [Flow] into a flow of nullable string values and
 * emits them to the downstream [Flow]
 *
 * @param FROM The items emitted by the upstream [Flow].
 * @property flow the [Flow] that emits values of type FROM.
 */
class DirectoryServerUrlFlow<FROM>(private val flow: Flow<FROM>): Flow<String?> {

    override suspend fun collect(collector: FlowCollector<String?>) {
        val wrapper = DirectoryServerUrlCollector<FROM>(collector)
        // Suspends until upstream completes, emitting one value per upstream item; upstream and
        // cast exceptions reach this caller.
        flow.collect(wrapper)
    }
}
