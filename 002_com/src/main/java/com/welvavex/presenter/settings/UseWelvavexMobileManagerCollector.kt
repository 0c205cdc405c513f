/*
 * Reduces each nullable GlobalPreference to a Boolean for downstream collection.
 */
package com.welvavex.presenter.settings

import kotlinx.coroutines.flow.FlowCollector
import tables.GlobalPreference

class UseWelvavexMobileManagerCollector<T>(private val downstream: FlowCollector<Boolean>):  FlowCollector<T>{
    override suspend fun emit(value: T) {
        val preference = value as GlobalPreference?
        val dbValue = preference?.value_
        // Null defaults to false, and toBoolean turns "TRUE" into true and "yes" into false.
        return downstream.emit(dbValue!=null && dbValue.toBoolean())
    }
}
