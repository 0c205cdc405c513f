/*
 * Maps each nullable GlobalPreference to a Boolean for downstream collectors.
 */
package com.welvavex.presenter.settings

import kotlinx.coroutines.flow.FlowCollector
import tables.GlobalPreference

class UseMetricUnitsCollector<T>(private val downstream: FlowCollector<Boolean>
) :FlowCollector<T> {
    override suspend fun emit(value: T) {
        val preference = value as GlobalPreference?
        val db_value = preference?.value_
        // A missing value gives false, and otherwise only "true", ignoring case, gives true.
        return downstream.emit(db_value!=null && db_value.toBoolean())
    }
}
