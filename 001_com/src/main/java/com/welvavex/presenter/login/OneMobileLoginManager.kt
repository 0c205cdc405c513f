/*
 * Extension checks that classify an organisation by its backend and decide whether analytics is
 * on, which also needs the global automation flag to be off.
 */
package com.welvavex.presenter.login

import com.welvavex.data.GlobalState
import com.welvavex.data.repository.util.toBoolean
import tables.Organisation

fun Organisation.isEbuilderBackend(): Boolean {
    return backend == "e-Builder"
}

fun Organisation.isPelnetixBackend(): Boolean {
    // Any organisation without an organisationId counts as Pelnetix.
    return this.organisationId == null
}

fun Organisation.isAnalyticsEnabled(): Boolean {
    return !GlobalState.AUTOMATION_DISABLE_ENGAGEMENTS && this.useAnalytics.toBoolean()
}
