/*
 * Identifies a query by id and online flag; equal keys need both to match.
 */
package com.welvavex.data

data class GisQueryKey(
    val queryId: Long,
    val isOnline: Boolean
)
