/*
 * Holds one outcome as a success flag with an optional result and exception.
 */
package com.welvavex.data.repository.map

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 0)
data class FutureResult<T>(
    val success: Boolean,
    val result: T?,
    val exception: Exception?
)
