/*
 * Declares how callers list query display states, for one classification or keyed per activity
 * type, download a query with a completion callback, and clear work activities by query id.
 */
package com.welvavex.data.repository.domainitem

import com.welvavex.data.GlobalState

interface QueriesRepositoryInterface {
    /**
     * The default is read from GlobalState on each call, so leaving out the argument uses the
     * current classification.
     */
    fun getQueriesDisplayItem(classificationId: String? = GlobalState.currentClassificationId): List<QueryState>

    fun getQueriesDisplayItemForAllActivityTypes(): Map<String, List<QueryState>>

    suspend fun downloadQuery(
        queryState: QueryState,
        onComplete: (Boolean, Pair<Long, String?>) -> Unit
    )

    suspend fun clearWorkActivities(queryIds: List<Long>)
}
