/*
 * Represents a query's outcome as success with items, error, cancellation or the initial state;
 * all but Initial carry their QueryState.
 */
package com.welvavex.data

import com.welvavex.data.repository.domainitem.QueryState

sealed interface QueryResultState {
    data class Success(
        val queryState: QueryState,
        val items: Map<String, List<FeatureItem>>,
    ) : QueryResultState

    data class Error(
        val queryState: QueryState,
        val message: String,
    ) : QueryResultState

    data class Cancelled(
        val queryState: QueryState,
        val message: String,
    ) : QueryResultState

    /**
     * Carries no QueryState, so it marks the state before any query.
     */
    object Initial : QueryResultState
}
