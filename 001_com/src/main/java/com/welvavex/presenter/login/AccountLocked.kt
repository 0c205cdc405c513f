package com.welvavex.presenter.login

import androidx.compose.runtime.internal.StabilityInferred

/**
 * Pelnetix account locked.
 */
@StabilityInferred(parameters = 1)
internal object AccountLocked : Exception()
