// Stands in for the maker's device location tracker (com.welvavex.kmp.location). A desktop has no
// built-in positioning device (its positions come from the Mobile Manager source instead), so
// this tracker produces no reading of its own: it checks the location permission when tracking
// starts and hands out the flows of readings and headings, which receive null when tracking or
// heading updates stop. bind() takes the platform's lifecycle, context and view container, of
// which the desktop has none (the Dummy*X types).
package com.welvavex.kmp.location

import com.welvavex.kmp.permissions.DeniedAlwaysException
import com.welvavex.kmp.permissions.DeniedException
import com.welvavex.kmp.permissions.Permission
import com.welvavex.kmp.permissions.PermissionState
import com.welvavex.kmp.permissions.PermissionsController
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** Marks a class that is bound to the platform's lifecycle, context and container. */
interface BindableInterface

class DummyLifecycleX

class DummyContextX

class DummyContainerX

class LocationTracker(private val permissionsController: PermissionsController = PermissionsController()) {
    private val locations = MutableSharedFlow<ExtendedLocation?>(extraBufferCapacity = 16)
    private val headings = MutableSharedFlow<Double?>(extraBufferCapacity = 16)

    fun getPermissionsController(): PermissionsController = permissionsController

    fun bind(lifecycle: DummyLifecycleX, context: DummyContextX, container: DummyContainerX) = Unit

    /** Throws DeniedException or DeniedAlwaysException when location access is refused. */
    suspend fun startTracking() {
        when (permissionsController.getPermissionState(Permission.LOCATION)) {
            PermissionState.Granted -> Unit
            PermissionState.DeniedAlways -> throw DeniedAlwaysException(Permission.LOCATION)
            else -> throw DeniedException(Permission.LOCATION)
        }
    }

    fun stopTracking() {
        locations.tryEmit(null)
    }

    fun startUpdatingHeading() = Unit

    fun stopUpdatingHeading() {
        headings.tryEmit(null)
    }

    fun getExtendedLocationsFlow(): Flow<ExtendedLocation?> = locations.asSharedFlow()

    fun getHeadingFlow(): Flow<Double?> = headings.asSharedFlow()
}
