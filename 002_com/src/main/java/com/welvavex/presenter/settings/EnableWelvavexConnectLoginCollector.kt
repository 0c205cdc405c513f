/*
 * Maps each upstream GlobalPreference? to a Boolean connect-login flag and emits it downstream.
 */
package com.welvavex.presenter.settings

import kotlinx.coroutines.flow.FlowCollector
import tables.GlobalPreference

class EnableWelvavexConnectLoginCollector<T> (
    private val thisUnsafeFlow: FlowCollector<Boolean>,
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // parseBoolean ignores case, so "TRUE" gives true; "on", a null value_ or a null
        // preference all give false.
        val downloadInterval=  (value as GlobalPreference?)?.value_?.let{java.lang.Boolean.parseBoolean(it)} ?: false
        thisUnsafeFlow.emit(downloadInterval)
    }
}
