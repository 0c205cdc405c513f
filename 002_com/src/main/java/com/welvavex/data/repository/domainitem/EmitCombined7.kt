/*
 * Seven-argument counterpart: it passes values[0] through values[6] to the transform and emits the
 * result.
 */
package com.welvavex.data.repository.domainitem

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun <R> FlowCollector<R>.emitCombined7(
    values: Array<Any?>,
    transform: suspend (Any?, Any?, Any?, Any?, Any?, Any?, Any?) -> R,
) {
    emit(transform(values[0], values[1], values[2], values[3], values[4], values[5], values[6]))
}
