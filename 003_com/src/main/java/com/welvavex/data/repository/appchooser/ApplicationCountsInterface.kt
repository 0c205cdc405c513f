/*
 * Provides per-application counts, either as one string-keyed map of integers or as a Flow of
 * DomainItemCountsByApplication entries.
 */
package com.welvavex.data.repository.appchooser

import kotlinx.coroutines.flow.Flow

interface ApplicationCountsInterface {
    suspend fun getApplicationCountsMap(): Map<String, Int>

    /**
     * @return map of [DomainItemCountsByApplication]
     */
    suspend fun getApplicationCountsMapFlow(): Flow<Map<String, DomainItemCountsByApplication>>
}
