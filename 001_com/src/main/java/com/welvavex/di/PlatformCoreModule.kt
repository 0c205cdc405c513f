/*
 * Registers the desktop implementations of shared platform services in a Koin dependency graph, as
 * the `actual` side of a multiplatform declaration. Shared code depends on interfaces such as
 * `LoginHelper`, `FileStorage` and `MapHelperInterface`, and this module binds each one to a
 * desktop class. Dependencies are resolved by type through `get()`, so several helpers share one
 * `ConnectivityUtil` singleton.
 */
package com.welvavex.di

import com.welvavex.data.LoginHelper
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.AuthCredentialsManagerInterface
import com.welvavex.data.repository.DatabaseFactory
import com.welvavex.data.repository.DesktopLoginHelper
import com.welvavex.data.repository.DriverFactory
import com.welvavex.data.repository.map.DesktopMapHelper
import com.welvavex.data.repository.map.MapHelperInterface
import com.welvavex.data.repository.util.ConnectivityUtil
import com.welvavex.data.repository.util.DesktopCredentialsManager
import com.welvavex.data.repository.util.DesktopFilePicker
import com.welvavex.data.repository.util.MediaCaptureManager
import com.welvavex.data.repository.util.OperationHandlerInterface
import com.welvavex.data.repository.util.PlatformFilePicker
import com.welvavex.data.repository.util.WorkHandler
import com.welvavex.kmp.location.LocationTracker
import com.welvavex.kmp.permissions.PermissionsController
import com.welvavex.presenter.settings.SettingsManagerInterface
import com.welvavex.storage.DesktopFileStorage
import com.welvavex.storage.DesktopFileViewHelper
import com.welvavex.storage.FileDependenciesHelperInterface
import com.welvavex.storage.FileStorage
import com.welvavex.storage.FileViewHelperInterface
import com.welvavex.wachs.ExternalProcessManager
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Because `createdAtStart` is true, Koin builds every `single` here when it starts, so a missing
 * or failing dependency shows up at startup rather than on first use; `factory` entries are
 * unaffected.
 */
actual val platformCoreModule: Module = module(createdAtStart = true) {
    includes(kmpCorePlatformModule)
    single {
        DriverFactory()
    } bind DriverFactory::class
    single {
        DatabaseFactory()
    }
    single {
        PermissionsController()
    }
    single {
        LocationTracker()
    }
    single<LoginHelper> { DesktopLoginHelper() }
    // Koin resolves by type when the instance is built, so `ConnectivityUtil` can be declared
    // further down.
    single<MapHelperInterface> {
        DesktopMapHelper(
            connectivityUtil = get<ConnectivityUtil>(),
            fileDependenciesHelper = get<FileDependenciesHelperInterface>(),
        )
    }
    single<FileStorage> { DesktopFileStorage() }
    single<FileViewHelperInterface> { DesktopFileViewHelper() }
    single { ConnectivityUtil() }
    single {
        WorkHandler(
            connectivityUtil = get<ConnectivityUtil>(),
            operationHandler = get<OperationHandlerInterface>(),
        )
    }
    // `factory` creates a new `MediaCaptureManager` on every `get()`, so no capture state is
    // shared between callers.
    factory {
        MediaCaptureManager(
            fileDependenciesHelper = get<FileDependenciesHelperInterface>(),
            settingsManager = get<SettingsManagerInterface>(),
        )
    }
    factory<PlatformFilePicker> { DesktopFilePicker(fileDependenciesHelper = get<FileDependenciesHelperInterface>()) }
    single<AuthCredentialsManagerInterface> { DesktopCredentialsManager() }
    // Like the file picker, a new `ExternalProcessManager` is built per request, each reading the
    // shared config cache.
    factory { ExternalProcessManager(
        fileDependenciesHelper = get<FileDependenciesHelperInterface>(),
        config = get<ConfigCacheInterface>(),
    ) }
}
