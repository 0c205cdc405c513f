/*
 * A query is in one of three states: Initial, Success with items grouped by string key, or Error
 * with a message.
 */
package com.welvavex.data

import com.welvavex.data.repository.domainitem.QueryState

sealed interface QueryResultState {
    data class Success(
        val queryState: QueryState,
        val items: Map<String, List<FeatureItem>>
    ) : QueryResultState
    data class Error(
        val queryState: QueryState,
        val message: String
    ) : QueryResultState
    object Initial : QueryResultState
}
