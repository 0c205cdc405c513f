package com.welvavex.presenter.settings

import kotlinx.coroutines.flow.FlowCollector
import tables.Preference

class SecureWebmapPromptCollector<T>(private val downstream: FlowCollector<Boolean>
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // Upstream must emit Preference rows or null, unlike the GlobalPreference collectors;
        // other types throw ClassCastException.
        val preference = value as Preference?
        val db_value = preference?.value_
        // Defaults to true when the preference or its value is missing
        return downstream.emit(db_value==null || db_value.toBoolean())
    }
}
