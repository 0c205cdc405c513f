/*
 * Declares the location and metric-units flows plus suspending getters for their current values;
 * metric values may be null.
 */
package com.welvavex.data.repository.location

import com.welvavex.data.repository.PositionMetaData

import kotlinx.coroutines.flow.Flow

interface LocationRepositoryInterface {
    val location: Flow<PositionMetaData>
    val metric: Flow<Boolean?>
    suspend fun getCurrentLocation(): PositionMetaData
    suspend fun getCurrentMetric(): Boolean?
}
