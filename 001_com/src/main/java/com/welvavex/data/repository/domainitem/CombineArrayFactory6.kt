/*
 * Gives combineInternal a new array of nulls sized to the flow array on each call, e.g. six slots
 * for six flows.
 */
package com.welvavex.data.repository.domainitem

import kotlinx.coroutines.flow.Flow

/**
 * Makes one null slot per source flow; combineInternal fills the slots with each flow's latest
 * value.
 */
internal class CombineArrayFactory6(private val flows: Array<Flow<*>>) : Function0<Array<Any?>> {
    override fun invoke(): Array<Any?> = arrayOfNulls(flows.size)
}
