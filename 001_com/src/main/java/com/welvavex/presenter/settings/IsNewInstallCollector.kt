/*
 * Sends true downstream for each empty list and false otherwise, so [] emits true and [x] emits
 * false.
 */
package com.welvavex.presenter.settings

import kotlinx.coroutines.flow.FlowCollector

class IsNewInstallCollector (val collector: FlowCollector<Boolean>) : FlowCollector<List<*>> {
    override suspend fun emit(value: List<*>) {
        collector.emit (value.isEmpty())
    }
}
