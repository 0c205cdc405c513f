package com.welvavex.presenter.settings

import kotlinx.coroutines.flow.FlowCollector
import tables.Preference

class SecureWebmapPromptOnInitialLoginCollector (val collector: FlowCollector<Boolean>) : FlowCollector<Preference?> {
    /**
     * Any stored value other than case-insensitive "true", including empty text, turns the prompt
     * off.
     */
    override suspend fun emit(value: Preference?) {
        // Prompt by default when the preference or its value is missing
        val secureWebmapPromptOnInitialLogin  = value?.value_?.toBoolean () ?: true
        collector.emit (secureWebmapPromptOnInitialLogin)
    }
}
