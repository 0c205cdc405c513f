/*
 * Forwards each nullable GlobalPreference's raw string value downstream unchanged, emitting null
 * when the row or its value is absent.
 */
package com.welvavex.presenter.settings

import kotlinx.coroutines.flow.FlowCollector
import tables.GlobalPreference

class ThemeCollector<T>(private val downstream: FlowCollector<String?>
) :FlowCollector<T>{
    override suspend fun emit(value: T) {
        val preference = value as GlobalPreference?
        val db_value = preference?.value_
        return downstream.emit(db_value)
    }
}
