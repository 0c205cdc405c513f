/*
 * Wires the desktop implementations of platform services into Koin, so shared code asks for
 * interfaces and receives desktop classes. Storage, login, map, connectivity and credential
 * services are singletons, while media capture, file pickers and external processes are factories
 * built anew on each request. Several constructors resolve file, settings, config and
 * operation-handler bindings that none of these definitions supply, so some loaded module must
 * provide them.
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
import com.welvavex.data.repository.map.MapHolderInterface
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
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * With createdAtStart, Koin builds these singletons eagerly at startup, so a missing dependency
 * fails at launch rather than on first use.
 */
val platformCoreModule = module(createdAtStart = true) {
    includes(kmpCorePlatformModule)

    single { DriverFactory() } bind DriverFactory::class

    single { DatabaseFactory() }

    single { PermissionsController() }

    single { LocationTracker() }

    single<LoginHelper> { DesktopLoginHelper() }

    single<MapHelperInterface> {
        DesktopMapHelper(
            get<ConnectivityUtil>(),
            get<FileDependenciesHelperInterface>(),
            get<SettingsManagerInterface>()
        )
    }

    // Returns the same DesktopMapHelper instance as the MapHelperInterface binding, so both
    // interfaces share one map state; the cast throws if that binding is ever given another class.
    single<MapHolderInterface> { get<MapHelperInterface>() as DesktopMapHelper }

    single<FileStorage> { DesktopFileStorage() }
    single<FileViewHelperInterface> { DesktopFileViewHelper() }

    // Connectivity
    single { ConnectivityUtil() }

    // Lookup is by type, not by order, so ConnectivityUtil being declared after its first use here
    // and above is fine.
    single {
        WorkHandler(
            get<ConnectivityUtil>(),
            get<OperationHandlerInterface>()
        )
    }

    // Media capture
    factory {
        // Being a factory, each injection gets a fresh manager; capture state is not shared.
        MediaCaptureManager(
            get<FileDependenciesHelperInterface>(),
            get<SettingsManagerInterface>()
        )
    }

    // File picker
    factory<PlatformFilePicker> { DesktopFilePicker(get<FileDependenciesHelperInterface>()) }

    // Credentials
    single<AuthCredentialsManagerInterface> { DesktopCredentialsManager() }

    factory {
        ExternalProcessManager(
            get<FileDependenciesHelperInterface>(),
            get<ConfigCacheInterface>()
        )
    }
}
