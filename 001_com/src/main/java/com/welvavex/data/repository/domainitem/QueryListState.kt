/*
 * Immutable holder for the list of query states, which is empty by default.
 */
package com.welvavex.data.repository.domainitem

data class QueryListState(
    val queryStateList: List<QueryState> = emptyList()
)
