package com.welvavex.presenter.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Transforms the items emitted by an upstream [Flow] into a flow of boolean values and emits them
 * to the downstream [Flow]
 *
 * @param FROM The items emitted by the upstream [Flow].
 * @property flow the [Flow] that emits values of type FROM.
 */
class EnableWelvavexConnectLoginFlow<FROM>(private val flow: Flow<FROM>): Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        val wrapper = EnableWelvavexConnectLoginCollector<FROM>(collector)
        // Downstream never receives null: every upstream item, including null, becomes exactly one
        // true or false emission, in upstream order.
        flow.collect(wrapper)
    }
}
