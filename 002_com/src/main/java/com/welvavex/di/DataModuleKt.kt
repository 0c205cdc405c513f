package com.welvavex.di

import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.CommitmentRepository
import com.welvavex.data.repository.CommitmentRepositoryInterface
import com.welvavex.data.repository.FormDefinitionUtilInterface
import com.welvavex.data.repository.GlobalDataRepositoryInterface
import com.welvavex.data.repository.appchooser.AppChooserRepository
import com.welvavex.data.repository.appchooser.AppChooserRepositoryInterface
import com.welvavex.data.repository.appchooser.ApplicationCountsInterface
import com.welvavex.data.repository.domainitem.DomainItemDataHelperInterface
import com.welvavex.data.repository.domainitem.DomainItemRepository
import com.welvavex.data.repository.domainitem.DomainItemRepositoryInterface
import com.welvavex.data.repository.domainitem.DomainItemUtilInterface
import com.welvavex.data.repository.map.esri.WebmapApiImpl
import com.welvavex.data.repository.map.esri.WebmapApiInterface
import com.welvavex.data.sync.cityworkssync.CommonUtilInterface
import com.welvavex.data.sync.cityworkssync.cases.CaseDomainItemUtilInterface
import com.welvavex.data.sync.cityworkssync.inspections.InspectionsDomainItemUtilInterface
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestDomainItemUtilInterface
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrdersDomainItemUtilInterface
import com.welvavex.data.sync.common.ApplicationSync
import com.welvavex.data.sync.common.ApplicationSyncInterface
import com.welvavex.data.sync.ebuildersync.EBuilderWorkflowRepositoryInterface
import com.welvavex.data.sync.unitysync.DomainItemTypeSync
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.core.credentials.TokenHelperInterface
import com.welvavex.kmp.ebuilder.api.ApiConfiguration
import com.welvavex.kmp.location.LocationTracker
import com.welvavex.location.UnityLocationManager
import com.welvavex.location.UnityLocationManagerInterface
import com.welvavex.location.tmmv2.TMMClient
import com.welvavex.presenter.accounts.AccountManager
import com.welvavex.presenter.accounts.AccountManagerInterface
import com.welvavex.presenter.map.MapRepository
import com.welvavex.presenter.settings.SettingsManagerInterface
import com.welvavex.smartforms.SmartFormsService
import com.welvavex.smartforms.SmartFormsServiceInterface
import com.welvavex.unity.api.UnityService
import com.welvavex.unity.api.UnityServiceInterface
import com.welvavex.unity.api.mapApi.MapApiServiceInterface
import com.welvavex.weather.WeatherServiceInterface
import com.welvavex.weather.XweatherService

import kotlinx.coroutines.CoroutineDispatcher
import org.koin.dsl.module

/** Koin definitions for the location, account, sync, service and repository objects. */
val dataModule = module {
    // Singles are created lazily on first request, so TMMClient being declared below this
    // definition does not matter. Any missing binding fails at that first request, not when the
    // module loads.
    single<UnityLocationManagerInterface> {
        UnityLocationManager(
            settingsManager = get<SettingsManagerInterface>(),
            client = get<TMMClient>(),
            locationTracker = get<LocationTracker>(),
        )
    }

    // Single, so the location manager and every other consumer share one TMMClient instance.
    single<TMMClient> {
        TMMClient()
    }

    single<AppChooserRepositoryInterface> {
        AppChooserRepository(
            applicationCounts = get<ApplicationCountsInterface>(),
            credentialsService = get<CredentialsServiceInterface>(),
        )
    }

    // Single, so all callers see one CommitmentRepository instance and its state.
    single<CommitmentRepositoryInterface> {
        CommitmentRepository()
    }

    // Configuration and credentials are passed in as definition parameters.
    factory<com.welvavex.kmp.ebuilder.api.EbuilderApiInterface> { params ->
        com.welvavex.kmp.ebuilder.api.EbuilderApi(
            apiConfiguration = params.get<ApiConfiguration>(),
            credentialsService = params.get<CredentialsServiceInterface>(),
        )
    }

    // Factory, so every injection gets a fresh XweatherService and nothing is shared between
    // callers.
    factory<WeatherServiceInterface> {
        XweatherService()
    }

    // Both parameters are looked up by type, so callers must pass a GIS ApiConfiguration and a
    // CredentialsServiceInterface. A missing one makes resolution throw. This factory takes no
    // position-based arguments.
    factory<com.welvavex.kmp.ebuilder.gis.api.EbuilderGisApiInterface> { params ->
        com.welvavex.kmp.ebuilder.gis.api.EbuilderGisApi(
            params.get<com.welvavex.kmp.ebuilder.gis.api.ApiConfiguration>(),
            credentialsService = params.get<CredentialsServiceInterface>(),
        )
    }

    // Callers must supply the esri ApiConfiguration as a definition parameter. Each injection
    // builds a separate WebmapApiImpl bound to the configuration given.
    factory<WebmapApiInterface> { params ->
        WebmapApiImpl(params.get<com.welvavex.data.repository.map.esri.ApiConfiguration>())
    }

    // Uses whichever CoroutineDispatcher is bound in the container, the same one ApplicationSync
    // receives.
    single<AccountManagerInterface> {
        AccountManager(
            globalDataRepository = get<GlobalDataRepositoryInterface>(),
            credentialsService = get<CredentialsServiceInterface>(),
            dispatcher = get<CoroutineDispatcher>(),
        )
    }

    // Gets the same UnityService singleton that is defined below. Sync and any other consumer of
    // UnityServiceInterface therefore share its state.
    single<ApplicationSyncInterface> {
        ApplicationSync(
            service = get<UnityServiceInterface>(),
            mapService = get<MapApiServiceInterface>(),
            domainItemTypeSync = get<DomainItemTypeSync>(),
            credentialsService = get<CredentialsServiceInterface>(),
            dispatcher = get<CoroutineDispatcher>(),
        )
    }

    single<SmartFormsServiceInterface> {
        SmartFormsService(
            credentialsService = get<CredentialsServiceInterface>(),
            tokenHelper = get<TokenHelperInterface>(),
            globalDataRepository = get<GlobalDataRepositoryInterface>(),
        )
    }

    single<UnityServiceInterface> {
        UnityService(
            credentialsService = get<CredentialsServiceInterface>(),
        )
    }

    // All thirteen dependencies are resolved when the repository is first requested. One unbound
    // interface makes that first request throw.
    single<DomainItemRepositoryInterface> {
        DomainItemRepository(
            credentialsService = get<CredentialsServiceInterface>(),
            domainItemUtil = get<DomainItemUtilInterface>(),
            caseDomainItemUtil = get<CaseDomainItemUtilInterface>(),
            workOrdersDomainItemUtil = get<WorkOrdersDomainItemUtilInterface>(),
            inspectionsDomainItemUtil = get<InspectionsDomainItemUtilInterface>(),
            serviceRequestDomainItemUtil = get<ServiceRequestDomainItemUtilInterface>(),
            configCache = get<ConfigCacheInterface>(),
            formDefinitionUtil = get<FormDefinitionUtilInterface>(),
            mapRepository = get<MapRepository>(),
            commonUtil = get<CommonUtilInterface>(),
            domainItemDataHelper = get<DomainItemDataHelperInterface>(),
            ebuilderWorkflowRepository = get<EBuilderWorkflowRepositoryInterface>(),
            globalDataRepo = get<GlobalDataRepositoryInterface>(),
        )
    }

}
