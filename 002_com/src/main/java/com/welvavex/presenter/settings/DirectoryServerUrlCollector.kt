/*
 * Turns each upstream element, cast to GlobalPreference?, into its value_ string and passes it on,
 * emitting null when the element is null.
 */
package com.welvavex.presenter.settings

import kotlinx.coroutines.flow.FlowCollector
import tables.GlobalPreference

class DirectoryServerUrlCollector<T>(private val thisUnsafeFlow: FlowCollector<String?>) :
    FlowCollector<T> {
    override suspend fun emit(value: T) {
        var emitValue = (value as GlobalPreference?)?.value_
        return thisUnsafeFlow.emit(emitValue)
    }
}
