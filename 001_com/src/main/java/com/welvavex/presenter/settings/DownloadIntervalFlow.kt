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
class DownloadIntervalFlow<FROM>(private val flow: Flow<FROM>): Flow<Long?> {

    override suspend fun collect(collector: FlowCollector<Long?>) {
        val wrapper = DownloadIntervalCollector<FROM>(collector)
        // Each collect re-collects upstream from the start, mapping items one-to-one; exceptions
        // from upstream or the cast propagate here.
        flow.collect(wrapper)
    }
}
