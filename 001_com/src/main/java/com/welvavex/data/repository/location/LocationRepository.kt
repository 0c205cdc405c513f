/*
 * Exposes device location and the metric-units setting as flows, taking location straight from the
 * location manager and reading current values by awaiting the first emission.
 */
package com.welvavex.data.repository.location

import androidx.compose.runtime.internal.StabilityInferred

import com.welvavex.data.repository.PositionMetaData
import com.welvavex.location.UnityLocationManagerInterface
import com.welvavex.presenter.settings.SettingsManagerInterface

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.transformLatest

@StabilityInferred(parameters = 0)
class LocationRepository(private val unityLocationManager: UnityLocationManagerInterface,
    private val settingsManager: SettingsManagerInterface) : LocationRepositoryInterface {

    override val location: Flow<PositionMetaData> = unityLocationManager.extendedLocationsFlow

    /**
     * Suspends until the location flow emits once, then returns that position.
     */
    override suspend fun getCurrentLocation(): PositionMetaData {
        return location.first()
    }

    /**
     * The settings call yields a flow, which transformLatest flattens so collectors see its values
     * directly; getCurrentMetric awaits the first one.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    override val metric: Flow<Boolean> =
        flow { emit(settingsManager.getUseMetricUnits()) }
            .transformLatest { emitAll(it) }

    override suspend fun getCurrentMetric(): Boolean {
        return metric.first()
    }
}
