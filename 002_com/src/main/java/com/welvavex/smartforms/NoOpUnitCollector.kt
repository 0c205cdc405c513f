/*
 * Provides a FlowCollector of Unit that ignores every emitted value.
 */
package com.welvavex.smartforms

import kotlinx.coroutines.flow.FlowCollector

internal object NoOpUnitCollector : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) = Unit
}
