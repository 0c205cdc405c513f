/*
 * Exposes an untyped static composition local whose value is null unless provided.
 */
package com.welvavex

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

val PlatformInteropContainer: ProvidableCompositionLocal<Any?> = staticCompositionLocalOf { null }
