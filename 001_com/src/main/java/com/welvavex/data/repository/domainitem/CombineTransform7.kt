/*
 * Emits a seven-argument suspend transform's result over args[0] to args[6]; shorter arrays throw,
 * extra entries are ignored.
 */
package com.welvavex.data.repository.domainitem

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Any?>.combineTransform7(
  args: Array<Any?>,
  transform: suspend (Any?, Any?, Any?, Any?, Any?, Any?, Any?) -> Any?,
) = emit(transform(args[0], args[1], args[2], args[3], args[4], args[5], args[6]))
