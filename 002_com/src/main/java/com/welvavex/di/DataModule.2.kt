/*
 * Builds a Koin module that keeps one shared instance per definition for map API access, Pelnetix
 * tokens, sync managers and the map and attachment repositories. Each lambda runs the first time
 * its type is requested and fetches its constructor arguments with get. Those arguments are found
 * by type across the whole started Koin graph, not just this module. Where an object is cast to an
 * interface, clients must request it by that interface.
 */
package com.welvavex.di

import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.ConfigDataRepositoryInterface
import com.welvavex.data.repository.GlobalDataRepositoryInterface
import com.welvavex.data.repository.UserPreferenceRepositoryInterface
import com.welvavex.data.repository.WorkDataRepositoryInterface
import com.welvavex.data.repository.appchooser.ApplicationCounts
import com.welvavex.data.repository.appchooser.ApplicationCountsInterface
import com.welvavex.data.repository.attachments.AttachmentRepositoryInterface
import com.welvavex.data.repository.attachments.FeatureAttachmentRepository
import com.welvavex.data.repository.attachments.FeatureAttachmentRepositoryInterface
import com.welvavex.data.repository.domainitem.DomainItemDataHelperInterface
import com.welvavex.data.repository.map.MapHelperInterface
import com.welvavex.data.repository.util.ConnectivityUtil
import com.welvavex.data.repository.util.OperationHandlerInterface
import com.welvavex.data.sync.cityworkssync.PelnetixDataRepositoryInterface
import com.welvavex.data.sync.cityworkssync.PelnetixService
import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface
import com.welvavex.data.sync.cityworkssync.PelnetixTokenRepository
import com.welvavex.data.sync.cityworkssync.PelnetixTokenService
import com.welvavex.data.sync.common.BaseSyncManager
import com.welvavex.data.sync.common.GeodatabaseSyncService
import com.welvavex.data.sync.common.SyncInterface
import com.welvavex.data.sync.common.SyncState
import com.welvavex.data.sync.common.TokenHelper
import com.welvavex.data.sync.ebuildersync.EbuilderDataRepositoryInterface
import com.welvavex.data.sync.forms.SmartFormsDomainItemUtilInterface
import com.welvavex.data.sync.forms.SmartFormsPushInterface
import com.welvavex.data.sync.forms.SmartFormsSync
import com.welvavex.data.sync.unitysync.DomainItemClassificationsSync
import com.welvavex.data.sync.unitysync.DomainItemTypeSync
import com.welvavex.data.sync.unitysync.UserAccountSync
import com.welvavex.global.GlobalDatabase
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.core.credentials.TokenHelperInterface
import com.welvavex.presenter.map.MapRepository
import com.welvavex.presenter.settings.SettingsManagerInterface
import com.welvavex.smartforms.SmartFormsServiceInterface
import com.welvavex.storage.FileDependenciesHelperInterface
import com.welvavex.unity.api.UnityServiceInterface
import com.welvavex.unity.api.mapApi.MapApiService
import com.welvavex.unity.api.mapApi.MapApiServiceInterface
import org.koin.dsl.module

// Singletons for the map, Pelnetix, sync and repository objects, resolved from the Koin scope.
val dataModule = module {

    // The cast registers this under MapApiServiceInterface, so a request for MapApiService by its
    // class would not resolve it.
    single { MapApiService(get<UnityServiceInterface>()) as MapApiServiceInterface }

    single {
        // PelnetixTokenRepository is also built from CredentialsServiceInterface, so both
        // arguments here lead to the same credentials singleton.
        PelnetixService(get<PelnetixTokenRepository>(), get<CredentialsServiceInterface>()) as PelnetixServiceInterface
    }

    // TokenHelper and PelnetixService receive the same PelnetixTokenRepository instance, so
    // token state held there is shared by both.
    single { TokenHelper(get<PelnetixTokenRepository>()) as TokenHelperInterface }

    // Registered by class with no cast, because the token repository below requests it as
    // PelnetixTokenService.
    single { PelnetixTokenService(get<CredentialsServiceInterface>()) }

    // Registered by concrete class, matching the get<PelnetixTokenRepository>() calls above.
    single {
        // The repository needs the token service and GlobalDatabase but not PelnetixService or
        // TokenHelper, so resolving either of those pulls in this repository and then the token
        // service without a cycle.
        PelnetixTokenRepository(
            get<CredentialsServiceInterface>(),
            get<PelnetixTokenService>(),
            get<GlobalDatabase>()
        )
    }

    single { GeodatabaseSyncService(get<MapHelperInterface>()) }

    single {
        // Clients must request SyncInterface, not BaseSyncManager. SyncState is declared further
        // down, which works because Koin resolves a single only when it is first requested, not in
        // declaration order.
        BaseSyncManager(
            get<ConfigDataRepositoryInterface>(),
            get<PelnetixDataRepositoryInterface>(),
            get<EbuilderDataRepositoryInterface>(),
            get<WorkDataRepositoryInterface>(),
            get<UnityServiceInterface>(),
            get<CredentialsServiceInterface>(),
            get<GeodatabaseSyncService>(),
            get<ConnectivityUtil>(),
            get<SettingsManagerInterface>(),
            get<GlobalDataRepositoryInterface>(),
            get<OperationHandlerInterface>(),
            get<SyncState>()
        ) as SyncInterface
    }

    // Any other class that requests SyncState gets this same instance that BaseSyncManager holds.
    // Both also share the ConnectivityUtil singleton.
    single { SyncState(get<ConnectivityUtil>()) }

    // These three syncs are registered by concrete class with no interface cast. Each is built
    // from the shared UnityServiceInterface instance.
    single { DomainItemTypeSync(get<UnityServiceInterface>()) }

    single { DomainItemClassificationsSync(get<UnityServiceInterface>()) }

    single { UserAccountSync(get<UnityServiceInterface>()) }

    single {
        // Registered by concrete class, so consumers must request SmartFormsSync itself.
        SmartFormsSync(
            get<SmartFormsServiceInterface>(),
            get<SmartFormsPushInterface>(),
            get<SmartFormsDomainItemUtilInterface>(),
            get<CredentialsServiceInterface>(),
            get<AttachmentRepositoryInterface>()
        )
    }

    // Because of the cast, only ApplicationCountsInterface resolves, not ApplicationCounts.
    single { ApplicationCounts(get<CredentialsServiceInterface>()) as ApplicationCountsInterface }

    // MapRepository below asks for FeatureAttachmentRepositoryInterface, which resolves only
    // because of this cast.
    single { FeatureAttachmentRepository(get<FileDependenciesHelperInterface>()) as FeatureAttachmentRepositoryInterface }

    // Declare the map repository
    single {
        // Registered by concrete class. It shares MapHelperInterface with GeodatabaseSyncService
        // and GlobalDataRepositoryInterface with the sync manager.
        MapRepository(
            get<UserPreferenceRepositoryInterface>(),
            get<CredentialsServiceInterface>(),
            get<ConfigCacheInterface>(),
            get<DomainItemDataHelperInterface>(),
            get<MapHelperInterface>(),
            get<FeatureAttachmentRepositoryInterface>(),
            get<GlobalDataRepositoryInterface>()
        )
    }

}
