/*
 * Lists query states, downloads one query and reports success and an error pair through a
 * callback, and clears work activities by query IDs.
 */
package com.welvavex.data.repository.domainitem

interface QueriesRepositoryInterface {
    fun getQueriesDisplayItem(): List<QueryState>
    suspend fun downloadQuery(
        queryState: QueryState,
        onComplete: (isSuccess: Boolean, errorValue: Pair<Long, String?>) -> Unit
    )

    suspend fun clearWorkActivities(queryIds: List<Long>)
}
