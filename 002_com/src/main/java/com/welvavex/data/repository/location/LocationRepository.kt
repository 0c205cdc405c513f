/*
 * Exposes the device position and the metric-units setting as flows, plus suspend getters that
 * each take one value. Positions pass straight through from the location manager's extended flow,
 * and the unit setting is read from the settings manager.
 */
package com.welvavex.data.repository.location

import com.welvavex.data.repository.PositionMetaData
import com.welvavex.location.UnityLocationManagerInterface
import com.welvavex.presenter.settings.SettingsManagerInterface
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.transformLatest

/**
 * Implementation of LocationRepositoryInterface that uses only the extended location flow.
 */
class LocationRepository(
    private val unityLocationManager: UnityLocationManagerInterface,
    private val settingsManager: SettingsManagerInterface
) : LocationRepositoryInterface {

    override val location: Flow<PositionMetaData> = unityLocationManager.extendedLocationsFlow

    /**
     * The settings call returns a flow, so this one-element outer flow is flattened with
     * transformLatest; because the outer flow is cold, the settings call is made again on each
     * collection.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    override val metric: Flow<Boolean?> = flow {
        emit(settingsManager.getUseMetricUnits())
    }.transformLatest { emitAll(it) }

    override suspend fun getCurrentLocation(): PositionMetaData {
        // Suspends until the extended flow emits, then stops collecting after that first position.
        return location.first()
    }

    override suspend fun getCurrentMetric(): Boolean? {
        return metric.first()
    }
}
