/*
 * Registers the desktop implementations of the app's platform services with Koin, so that shared
 * code asking for an interface such as LoginHelper, FileStorage or PlatformFilePicker receives the
 * desktop class. Dependencies that the constructors need come from this same graph or from the
 * included module.
 */
package com.welvavex.di

import com.welvavex.data.LoginHelper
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
import com.welvavex.data.repository.util.PlatformFilePicker
import com.welvavex.data.repository.util.WorkHandler
import com.welvavex.kmp.location.LocationTracker
import com.welvavex.kmp.permissions.PermissionsController
import com.welvavex.storage.DesktopFileStorage
import com.welvavex.storage.DesktopFileViewHelper
import com.welvavex.storage.FileStorage
import com.welvavex.storage.FileViewHelperInterface
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Because of createdAtStart, Koin builds the single definitions eagerly when the module loads, so
 * a failing constructor shows up at startup rather than at first injection.
 */
val platformCoreModule = module(createdAtStart = true) {
    // Loading this module also loads every definition in kmpCorePlatformModule.
    includes(kmpCorePlatformModule)

    single { DriverFactory() } bind DriverFactory::class
    single { DatabaseFactory() }
    single { PermissionsController() }
    single { LocationTracker() }
    single<LoginHelper> { DesktopLoginHelper() }
    // Each get() is resolved by parameter type, so a missing definition fails when this single is
    // created.
    single<MapHelperInterface> { DesktopMapHelper(get(), get()) }
    single<FileStorage> { DesktopFileStorage() }
    single<FileViewHelperInterface> { DesktopFileViewHelper() }
    single { ConnectivityUtil() }
    single { WorkHandler(get(), get()) }
    // Factories hand out a new instance on every injection, unlike the shared singles above.
    factory { MediaCaptureManager(get(), get()) }
    factory<PlatformFilePicker> { DesktopFilePicker(get()) }
    single<AuthCredentialsManagerInterface> { DesktopCredentialsManager() }
}
