/*
 * Holds a query's state and its feature items grouped by string key, with status defaulting to
 * SUCCESS.
 */
package com.welvavex.data

import com.welvavex.data.repository.domainitem.QueryState

data class GisQueryResultItem(
    val queryState: QueryState,
    val featureItems: Map<String, MutableList<FeatureItem>>,
    val status: QueryStatus = QueryStatus.SUCCESS,
    val errorMessage: String? = null
)
