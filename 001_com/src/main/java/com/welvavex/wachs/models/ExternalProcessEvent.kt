/*
 * Closed set of events for the external-process bus; form extras may be null.
 */
package com.welvavex.wachs.models

sealed class ExternalProcessEvent {
    data class WachsTrqChartModifiedEvent(val formExtras: FormExtras?): ExternalProcessEvent()

    //add more whenever needed
    data class GenericEvent(val message: String): ExternalProcessEvent()
}
