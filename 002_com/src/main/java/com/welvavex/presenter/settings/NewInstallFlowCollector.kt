/*
 * Adapts a flow of lists into a Boolean flow that emits true whenever a received list is empty.
 */
package com.welvavex.presenter.settings

import kotlinx.coroutines.flow.FlowCollector

class NewInstallFlowCollector<T>(private val downstream: FlowCollector<Boolean>) : FlowCollector<List<T>> {
    override suspend fun emit(value: List<T>) {
        downstream.emit(value.isEmpty())
    }
}
