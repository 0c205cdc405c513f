/*
 * Adds a Ktorfit extension that returns a SmartFormsApi backed by _SmartFormsApiImpl.
 */
package com.welvavex.smartforms

import de.jensklingenberg.ktorfit.Ktorfit

public fun Ktorfit.createSmartFormsApi(): SmartFormsApi {
    return _SmartFormsApiImpl(this)
}
