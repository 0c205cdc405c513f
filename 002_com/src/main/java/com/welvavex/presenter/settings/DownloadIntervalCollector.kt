/*
 * Converts each upstream GlobalPreference? into a Long? download interval and emits it downstream.
 */
package com.welvavex.presenter.settings

import kotlinx.coroutines.flow.FlowCollector
import tables.GlobalPreference

class DownloadIntervalCollector<T>(
    private val thisUnsafeFlow: FlowCollector<Long?>
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        val stringValue = (value as GlobalPreference?)?.value_
        // Text that is not a plain integer, such as "10m", gives null instead of throwing, as does
        // a null preference.
        val downloadInterval = stringValue?.toLongOrNull()
        thisUnsafeFlow.emit(downloadInterval)
    }
}
