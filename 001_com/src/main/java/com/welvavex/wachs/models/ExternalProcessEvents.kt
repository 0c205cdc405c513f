package com.welvavex.wachs.models

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

object ExternalProcessEvents {
    // Event bus for 'external' events
    private val _events = MutableSharedFlow<ExternalProcessEvent>()
    public  val events: SharedFlow<ExternalProcessEvent> = _events

    /**
     * Emit an event on the event bus
     *
     * @param event the event to emit onto the bus
     */
    suspend fun emitEvent(event: ExternalProcessEvent) {
        _events.emit(event)
    }

}
