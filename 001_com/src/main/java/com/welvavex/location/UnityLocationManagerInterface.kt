/*
 * Declares the bindable location contract: permission queries, starting and stopping tracking, the
 * latest position, flows of position metadata and heading, and a flow of the metric-units
 * preference. Its suspend members must be called from a coroutine.
 */
package com.welvavex.location

import com.welvavex.data.repository.PositionMetaData
import com.welvavex.kmp.location.BindableInterface
import com.welvavex.kmp.location.DummyContainerX
import com.welvavex.kmp.location.DummyContextX
import com.welvavex.kmp.location.DummyLifecycleX
import com.welvavex.kmp.permissions.PermissionState
import kotlinx.coroutines.flow.Flow

interface UnityLocationManagerInterface : BindableInterface {
  suspend fun requiresPermission(): Boolean
  suspend fun getPermissionState(): PermissionState
  suspend fun startTracking()
  suspend fun stopTracking()
  val latestLocation: PositionMetaData?
  fun getHeadingFlow(): Flow<Double?>
  val extendedLocationsFlow: Flow<PositionMetaData>
  fun isTMMEnabledAndActive(): Boolean
  suspend fun getUseMetricUnits(): Flow<Boolean?>
}
