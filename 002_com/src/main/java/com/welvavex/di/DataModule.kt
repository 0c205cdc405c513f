/*
 * Registers the data layer with Koin: repositories, sync services, login managers, API clients and
 * the SQLite databases they read and write. Most bindings are `single`, built lazily on first
 * request and then shared. A few are `factory`, such as the IO dispatcher, the weather service and
 * the API clients that take a configuration as a definition parameter, and these give each caller
 * a fresh result. The helper functions below the module resolve their dependencies from the Koin
 * `Scope` they run in. `openDatabase` opens a SQLDelight driver, switches it to WAL and checks
 * `user_version`. The per-user databases are `scoped` to `UserScope`, so they can only be resolved
 * from a scope created for a `UserScope`, which supplies the user directory.
 */
package com.welvavex.di

import app.cash.sqldelight.ColumnAdapter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.welvavex.config.ConfigDatabase
import com.welvavex.connect.ConnectDatabase
import com.welvavex.data.GlobalPrefUtils
import com.welvavex.data.GlobalState
import com.welvavex.data.LoginHelper
import com.welvavex.data.PlatformSpecificLoginHelper
import com.welvavex.data.PlatformSpecificLoginHelperInterface
import com.welvavex.data.PrefUtilsInterface
import com.welvavex.data.PreferenceType
import com.welvavex.data.UserPrefUtils
import com.welvavex.data.cache.ConfigCache
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.CommitmentRepository
import com.welvavex.data.repository.CommitmentRepositoryInterface
import com.welvavex.data.repository.ConfigDataRepository
import com.welvavex.data.repository.ConfigDataRepositoryInterface
import com.welvavex.data.repository.ConnectDataRepository
import com.welvavex.data.repository.ConnectDataRepositoryInterface
import com.welvavex.data.repository.DatabaseFactory
import com.welvavex.data.repository.DriverFactory
import com.welvavex.data.repository.FormDefinitionUtil
import com.welvavex.data.repository.FormDefinitionUtilInterface
import com.welvavex.data.repository.GlobalDataRepository
import com.welvavex.data.repository.GlobalDataRepositoryInterface
import com.welvavex.data.repository.UserPreferenceRepository
import com.welvavex.data.repository.UserPreferenceRepositoryInterface
import com.welvavex.data.repository.WorkDataRepository
import com.welvavex.data.repository.WorkDataRepositoryInterface
import com.welvavex.data.repository.appchooser.AppChooserRepository
import com.welvavex.data.repository.appchooser.AppChooserRepositoryInterface
import com.welvavex.data.repository.appchooser.ApplicationCounts
import com.welvavex.data.repository.appchooser.ApplicationCountsInterface
import com.welvavex.data.repository.application.ApplicationRepository
import com.welvavex.data.repository.application.ApplicationRepositoryInterface
import com.welvavex.data.repository.attachments.AttachmentRepository
import com.welvavex.data.repository.attachments.AttachmentRepositoryInterface
import com.welvavex.data.repository.attachments.FeatureAttachmentRepository
import com.welvavex.data.repository.attachments.FeatureAttachmentRepositoryInterface
import com.welvavex.data.repository.documents.DocumentsRepository
import com.welvavex.data.repository.documents.DocumentsRepositoryInterface
import com.welvavex.data.repository.domainitem.DomainItemDataHelper
import com.welvavex.data.repository.domainitem.DomainItemDataHelperInterface
import com.welvavex.data.repository.domainitem.DomainItemRepository
import com.welvavex.data.repository.domainitem.DomainItemRepositoryInterface
import com.welvavex.data.repository.domainitem.DomainItemUtil
import com.welvavex.data.repository.domainitem.DomainItemUtilInterface
import com.welvavex.data.repository.domainitem.FilterConfigHelper
import com.welvavex.data.repository.domainitem.FilterConfigHelperInterface
import com.welvavex.data.repository.domainitem.ValuesJson
import com.welvavex.data.repository.domainitem.QueriesRepository
import com.welvavex.data.repository.domainitem.QueriesRepositoryInterface
import com.welvavex.data.repository.location.LocationRepository
import com.welvavex.data.repository.location.LocationRepositoryInterface
import com.welvavex.data.repository.map.MapHelperInterface
import com.welvavex.data.repository.map.SearchManager
import com.welvavex.data.repository.map.esri.ArcGISApiImpl
import com.welvavex.data.repository.map.esri.ArcGISApiInterface
import com.welvavex.data.repository.map.esri.WebmapApiImpl
import com.welvavex.data.repository.map.esri.WebmapApiInterface
import com.welvavex.data.repository.util.ConnectivityUtil
import com.welvavex.data.repository.util.OperationHandler
import com.welvavex.data.repository.util.OperationHandlerInterface
import com.welvavex.data.repository.util.OperationType
import com.welvavex.data.repository.util.SnackbarUtil
import com.welvavex.data.repository.util.operations.ChangeFileDescriptionOperation
import com.welvavex.data.repository.util.operations.FetchAllInstanceDetailsOperation
import com.welvavex.data.repository.util.operations.FileDownloadOperation
import com.welvavex.data.repository.util.operations.FileUploadOperation
import com.welvavex.data.repository.util.operations.RenameFileOperation
import com.welvavex.data.repository.util.operations.SubmitInstanceOperation
import com.welvavex.data.repository.workflow.WorkflowRepository
import com.welvavex.data.repository.workflow.WorkflowRepositoryInterface
import com.welvavex.data.sync.cityworkssync.AllActivitySync
import com.welvavex.data.sync.cityworkssync.AllActivitySyncHelper
import com.welvavex.data.sync.cityworkssync.AllActivitySyncHelperInterface
import com.welvavex.data.sync.cityworkssync.AllActivitySyncInterface
import com.welvavex.data.sync.cityworkssync.CommentsSync
import com.welvavex.data.sync.cityworkssync.CommentsSyncInterface
import com.welvavex.data.sync.cityworkssync.CommonConfigSync
import com.welvavex.data.sync.cityworkssync.CommonConfigSyncInterface
import com.welvavex.data.sync.cityworkssync.CommonUtil
import com.welvavex.data.sync.cityworkssync.CommonUtilInterface
import com.welvavex.data.sync.cityworkssync.PelnetixDataRepository
import com.welvavex.data.sync.cityworkssync.PelnetixDataRepositoryInterface
import com.welvavex.data.sync.cityworkssync.PelnetixService
import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface
import com.welvavex.data.sync.cityworkssync.PelnetixTokenRepository
import com.welvavex.data.sync.cityworkssync.PelnetixTokenService
import com.welvavex.data.sync.cityworkssync.cases.CaseConfigurations
import com.welvavex.data.sync.cityworkssync.cases.CaseConfigurationsInterface
import com.welvavex.data.sync.cityworkssync.cases.CaseDomainItemUtil
import com.welvavex.data.sync.cityworkssync.cases.CaseDomainItemUtilInterface
import com.welvavex.data.sync.cityworkssync.cases.CasePush
import com.welvavex.data.sync.cityworkssync.cases.CasePushInterface
import com.welvavex.data.sync.cityworkssync.cases.CaseSync
import com.welvavex.data.sync.cityworkssync.cases.CaseSyncInterface
import com.welvavex.data.sync.cityworkssync.cases.CaseTaskConfigurations
import com.welvavex.data.sync.cityworkssync.cases.CaseTaskConfigurationsInterface
import com.welvavex.data.sync.cityworkssync.cases.CaseTemplateSync
import com.welvavex.data.sync.cityworkssync.cases.CaseTemplateSyncInterface
import com.welvavex.data.sync.cityworkssync.cases.CaseViolationConfigurations
import com.welvavex.data.sync.cityworkssync.cases.CaseViolationConfigurationsInterface
import com.welvavex.data.sync.cityworkssync.costs.CostsSync
import com.welvavex.data.sync.cityworkssync.costs.CostsSyncInterface
import com.welvavex.data.sync.cityworkssync.inspections.InspectionConfigurations
import com.welvavex.data.sync.cityworkssync.inspections.InspectionConfigurationsInterface
import com.welvavex.data.sync.cityworkssync.inspections.InspectionPush
import com.welvavex.data.sync.cityworkssync.inspections.InspectionPushInterface
import com.welvavex.data.sync.cityworkssync.inspections.InspectionSync
import com.welvavex.data.sync.cityworkssync.inspections.InspectionSyncInterface
import com.welvavex.data.sync.cityworkssync.inspections.InspectionTemplatesSync
import com.welvavex.data.sync.cityworkssync.inspections.InspectionTemplatesSyncInterface
import com.welvavex.data.sync.cityworkssync.inspections.InspectionsDomainItemUtil
import com.welvavex.data.sync.cityworkssync.inspections.InspectionsDomainItemUtilInterface
import com.welvavex.data.sync.cityworkssync.inspections.observations.ObservationConfig
import com.welvavex.data.sync.cityworkssync.inspections.observations.ObservationConfigInterface
import com.welvavex.data.sync.cityworkssync.inspections.observations.ObservationDefinitions
import com.welvavex.data.sync.cityworkssync.inspections.observations.ObservationDefinitionsInterface
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestConfigurations
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestConfigurationsInterface
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestDomainItemUtil
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestDomainItemUtilInterface
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestPush
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestPushInterface
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestSync
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestSyncInterface
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestTemplateSync
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestTemplateSyncInterface
import com.welvavex.data.sync.cityworkssync.workorders.CustomFieldConfig
import com.welvavex.data.sync.cityworkssync.workorders.CustomFieldConfigInterface
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderAttributeDefinitions
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderAttributeDefinitionsInterface
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderConfigurations
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderConfigurationsInterface
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderPush
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderPushInterface
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderSync
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderSyncInterface
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderTasks
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderTasksInterface
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderTemplatesSync
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderTemplatesSyncInterface
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrdersDomainItemUtil
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrdersDomainItemUtilInterface
import com.welvavex.data.sync.common.ApplicationSync
import com.welvavex.data.sync.common.ApplicationSyncInterface
import com.welvavex.data.sync.common.AssetConfigurationInterface
import com.welvavex.data.sync.common.AssetConfigurations
import com.welvavex.data.sync.common.AttachmentSyncInterface
import com.welvavex.data.sync.common.AttachmentsSync
import com.welvavex.data.sync.common.BaseSyncManager
import com.welvavex.data.sync.common.FormDefinitionsSync
import com.welvavex.data.sync.common.GeodatabaseSyncService
import com.welvavex.data.sync.common.MapSync
import com.welvavex.data.sync.common.MapSyncInterface
import com.welvavex.data.sync.common.SyncInterface
import com.welvavex.data.sync.common.SyncState
import com.welvavex.data.sync.common.TokenHelper
import com.welvavex.data.sync.ebuildersync.EBuilderConfigRepository
import com.welvavex.data.sync.ebuildersync.EBuilderConfigRepositoryInterface
import com.welvavex.data.sync.ebuildersync.EBuilderFileRepository
import com.welvavex.data.sync.ebuildersync.EBuilderFileRepositoryInterface
import com.welvavex.data.sync.ebuildersync.EBuilderMapRepository
import com.welvavex.data.sync.ebuildersync.EBuilderMapRepositoryInterface
import com.welvavex.data.sync.ebuildersync.EBuilderProjectRepository
import com.welvavex.data.sync.ebuildersync.EBuilderProjectRepositoryInterface
import com.welvavex.data.sync.ebuildersync.EBuilderWorkflowRepository
import com.welvavex.data.sync.ebuildersync.EBuilderWorkflowRepositoryInterface
import com.welvavex.data.sync.ebuildersync.EbuilderDataRepository
import com.welvavex.data.sync.ebuildersync.EbuilderDataRepositoryInterface
import com.welvavex.data.sync.forms.SmartFormsConfigurationInterface
import com.welvavex.data.sync.forms.SmartFormsConfigurations
import com.welvavex.data.sync.forms.SmartFormsDomainItemUtil
import com.welvavex.data.sync.forms.SmartFormsDomainItemUtilInterface
import com.welvavex.data.sync.forms.SmartFormsPush
import com.welvavex.data.sync.forms.SmartFormsPushInterface
import com.welvavex.data.sync.forms.SmartFormsSync
import com.welvavex.data.sync.unitysync.DomainItemClassificationsSync
import com.welvavex.data.sync.unitysync.DomainItemTypeSync
import com.welvavex.data.sync.unitysync.UserAccountSync
import com.welvavex.global.GlobalDatabase
import com.welvavex.kmp.core.analytics.AnalyticsInterface
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.core.credentials.TokenHelperInterface
import com.welvavex.kmp.ebuilder.api.ApiConfiguration
import com.welvavex.kmp.location.LocationTracker
import com.welvavex.kmp.util.info
import com.welvavex.kmp.util.warn
import com.welvavex.location.UnityLocationManager
import com.welvavex.location.UnityLocationManagerInterface
import com.welvavex.location.tmmv2.TMMClient
import com.welvavex.presenter.accounts.AccountManager
import com.welvavex.presenter.accounts.AccountManagerInterface
import com.welvavex.presenter.login.CwLoginManager
import com.welvavex.presenter.login.CwLoginManagerInterface
import com.welvavex.presenter.login.EbLoginManager
import com.welvavex.presenter.login.EbLoginManagerInterface
import com.welvavex.presenter.login.OneMobileLoginManager
import com.welvavex.presenter.login.UnityLoginManager
import com.welvavex.presenter.login.UnityLoginManagerInterface
import com.welvavex.presenter.map.MapRepository
import com.welvavex.presenter.settings.SettingsManager
import com.welvavex.presenter.settings.SettingsManagerInterface
import com.welvavex.smartforms.SmartFormsService
import com.welvavex.smartforms.SmartFormsServiceInterface
import com.welvavex.storage.FileDependenciesHelper
import com.welvavex.storage.FileDependenciesHelperInterface
import com.welvavex.storage.FileStorage
import com.welvavex.storage.FileViewHelperInterface
import com.welvavex.trimbleconnect.api.WelvavexConnectApiService
import com.welvavex.trimbleconnect.api.WelvavexConnectServiceInterface
import com.welvavex.trimbleconnect.api.repository.WelvavexConnectRepository
import com.welvavex.trimbleconnect.api.repository.WelvavexConnectRepositoryInterface
import com.welvavex.unity.api.UnityService
import com.welvavex.unity.api.UnityServiceInterface
import com.welvavex.unity.api.mapApi.MapApiService
import com.welvavex.unity.api.mapApi.MapApiServiceInterface
import com.welvavex.weather.WeatherServiceInterface
import com.welvavex.weather.XweatherService
import com.welvavex.work.WorkDatabase
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import org.koin.core.module.Module
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.module
import tables.DomainItem
import tables.apps.Application
import tables.forms.DomainValue
import tables.forms.FormDefinition

/**
 * Returns a new `Module` on each call. Nothing is built when the module loads, because definitions
 * run only when something calls `get` for their type. A definition may therefore rely on a type
 * declared further down: `GlobalDataRepository` needs `SettingsManagerInterface`, which is bound
 * much later. A type requested with `get` that no loaded module defines makes that `get` throw
 * when it is first resolved, not when the module is loaded.
 */
public fun dataModule(): Module = module {
    // One `GlobalDataRepository` is shared by every consumer. Its settings manager and Pelnetix
    // service are singles too, so all holders of the repository see the same two collaborators.
    single<GlobalDataRepositoryInterface> {
        GlobalDataRepository(
            get<SettingsManagerInterface>(),
            get<PelnetixServiceInterface>()
        )
    }
    // Bound under `MapSyncInterface`, the type `ConfigDataRepository` asks for below, so the
    // config repository receives this same `MapSync` instance.
    single<MapSyncInterface> {
        MapSync(
            get<MapApiServiceInterface>(),
            get<UnityServiceInterface>(),
            get<CredentialsServiceInterface>()
        )
    }
    // Three of these arguments are requested by concrete class (`DomainItemClassificationsSync`,
    // `UserAccountSync`, `FormDefinitionsSync`) because they are bound by concrete class further
    // down. Asking for an interface type there would not match those bindings.
    single<ConfigDataRepositoryInterface> {
        ConfigDataRepository(
            get<UnityServiceInterface>(),
            get<ApplicationSyncInterface>(),
            get<DomainItemClassificationsSync>(),
            get<UserAccountSync>(),
            get<FormDefinitionsSync>(),
            get<MapSyncInterface>()
        )
    }
    // Work-data repository built from the Unity service and the feature attachment repository,
    // both resolved as shared singles.
    single<WorkDataRepositoryInterface> {
        WorkDataRepository(
            get<UnityServiceInterface>(),
            get<FeatureAttachmentRepositoryInterface>()
        )
    }
    // Connect-data repository; its only dependency is the shared Unity service.
    single<ConnectDataRepositoryInterface> {
        ConnectDataRepository(get<UnityServiceInterface>())
    }
    // Bound with no explicit type, so Koin registers it under `OneMobileLoginManager` itself, and
    // only a request for that exact class finds it.
    single { OneMobileLoginManager() }
    // The Unity login manager receives the same config repository and Unity service instances that
    // the sync code uses, because both are singles.
    single<UnityLoginManagerInterface> {
        UnityLoginManager(
            get<ConfigDataRepositoryInterface>(),
            get<UnityServiceInterface>(),
            get<CredentialsServiceInterface>(),
            get<AnalyticsInterface>()
        )
    }
    // The module's only `CoroutineDispatcher` binding. Each request returns `Dispatchers.IO`,
    // which is one shared object, so this factory never creates a thread pool. The login managers,
    // `AccountManager`, `ApplicationSync`, `ApplicationCounts`, `DocumentsRepository` and the
    // eBuilder repositories all receive this dispatcher.
    factory<CoroutineDispatcher> { Dispatchers.IO }
    // The first resolution of this manager also builds `AccountManager`, which in turn pulls in
    // `GlobalDataRepository`, the settings manager and the Pelnetix service if none of them exists
    // yet.
    single<EbLoginManagerInterface> {
        EbLoginManager(
            get<GlobalDataRepositoryInterface>(),
            get<CredentialsServiceInterface>(),
            get<AccountManagerInterface>(),
            get<CoroutineDispatcher>(),
            get<PlatformSpecificLoginHelperInterface>(),
            get<AnalyticsInterface>()
        )
    }
    // Takes a `DatabaseFactory` from the container next to the config repository and the Pelnetix
    // service. The `DatabaseFactory` is resolved at the root scope, unlike the per-user databases
    // bound under `UserScope`.
    single<CwLoginManagerInterface> {
        CwLoginManager(
            get<GlobalDataRepositoryInterface>(),
            get<CredentialsServiceInterface>(),
            get<DatabaseFactory>(),
            get<ConfigDataRepositoryInterface>(),
            get<PelnetixServiceInterface>(),
            get<AnalyticsInterface>()
        )
    }
    // The settings manager depends only on the credentials service. The Unity location manager,
    // the global data repository, the location repository, `CommonUtil` and the sync manager all
    // share it.
    single<SettingsManagerInterface> {
        SettingsManager(get<CredentialsServiceInterface>())
    }

    // Named arguments pin each dependency to its constructor parameter, so reordering the
    // parameters of `UnityLocationManager` cannot silently swap them.
    single<UnityLocationManagerInterface> {
        UnityLocationManager(
            settingsManager = get<SettingsManagerInterface>(),
            tmmClient = get<TMMClient>(),
            locationTracker = get<LocationTracker>(),
        )
    }

    // A single no-argument `TMMClient`, shared with the Unity location manager above.
    single<TMMClient> {
        TMMClient()
    }

    // The app chooser counts come from the `ApplicationCounts` single built by
    // `createApplicationCounts`.
    single<AppChooserRepositoryInterface> {
        AppChooserRepository(
            applicationCounts = get<ApplicationCountsInterface>(),
            credentialsService = get<CredentialsServiceInterface>(),
        )
    }

    // Has no dependencies. As a single, every caller shares one repository object.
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

    // A factory, so each injection gets its own weather service instance rather than a shared one.
    factory<WeatherServiceInterface> {
        XweatherService()
    }

    // The configuration is read by its type from the supplied parameters. It is the
    // `gis.api.ApiConfiguration` class, which is separate from the `ebuilder.api.ApiConfiguration`
    // used above. A caller that passes only the other configuration type makes `params.get` throw.
    factory<com.welvavex.kmp.ebuilder.gis.api.EbuilderGisApiInterface> { params ->
        com.welvavex.kmp.ebuilder.gis.api.EbuilderGisApi(
            params.get<com.welvavex.kmp.ebuilder.gis.api.ApiConfiguration>(),
            credentialsService = params.get<CredentialsServiceInterface>(),
        )
    }

    // Callers must supply the esri ApiConfiguration as a definition parameter. Each injection
    // builds a separate ArcGISApiImpl bound to the configuration given.
    factory<ArcGISApiInterface> { params ->
        ArcGISApiImpl(params.get<com.welvavex.data.repository.map.esri.ApiConfiguration>())
    }
    // Like the factory above, this needs the `esri` package's `ApiConfiguration` in the
    // parameters. A caller can pass the same configuration object to both factories.
    factory<WebmapApiInterface> { params ->
        WebmapApiImpl(params.get<com.welvavex.data.repository.map.esri.ApiConfiguration>())
    }

    // The account manager shares the global data repository and the credentials service with the
    // login managers. Its I/O work is given the `Dispatchers.IO` dispatcher from the factory
    // above.
    single<AccountManagerInterface> {
        AccountManager(
            globalDataRepository = get<GlobalDataRepositoryInterface>(),
            credentialsService = get<CredentialsServiceInterface>(),
            ioDispatcher = get<CoroutineDispatcher>(),
        )
    }

    // The application sync gets `DomainItemTypeSync` by concrete class, matching the binding made
    // through `createDomainItemTypeSync`.
    single<ApplicationSyncInterface> {
        ApplicationSync(
            unityService = get<UnityServiceInterface>(),
            mapApiService = get<MapApiServiceInterface>(),
            domainItemTypeSync = get<DomainItemTypeSync>(),
            credentials = get<CredentialsServiceInterface>(),
            dispatcher = get<CoroutineDispatcher>(),
        )
    }

    // `TokenHelperInterface` resolves to the `TokenHelper` single defined below, so the smart
    // forms service and any other holder share one token helper.
    single<SmartFormsServiceInterface> {
        SmartFormsService(
            credentialsService = get<CredentialsServiceInterface>(),
            tokenHelper = get<TokenHelperInterface>(),
            globalDataRepositoryInterface = get<GlobalDataRepositoryInterface>(),
        )
    }

    // Most of the sync and repository classes in this module take the Unity service, and they all
    // share this one instance.
    single<UnityServiceInterface> {
        UnityService(
            credentialsService = get<CredentialsServiceInterface>(),
        )
    }

    // Thirteen positional dependencies; their order must match the `DomainItemRepository`
    // constructor. `MapRepository` is requested by concrete class because it is bound that way.
    // Building this repository also builds `FilterConfigHelper`'s other needs, the per-domain item
    // utils and the eBuilder workflow repository if they are not built yet.
    single<DomainItemRepositoryInterface> {
        DomainItemRepository(
            get<CredentialsServiceInterface>(),
            get<DomainItemUtilInterface>(),
            get<CaseDomainItemUtilInterface>(),
            get<WorkOrdersDomainItemUtilInterface>(),
            get<InspectionsDomainItemUtilInterface>(),
            get<ServiceRequestDomainItemUtilInterface>(),
            get<ConfigCacheInterface>(),
            get<FormDefinitionUtilInterface>(),
            get<MapRepository>(),
            get<CommonUtilInterface>(),
            get<DomainItemDataHelperInterface>(),
            get<EBuilderWorkflowRepositoryInterface>(),
            get<GlobalDataRepositoryInterface>(),
        )
    }

    // `get()` with no type argument takes its type from the constructor parameter it fills.
    // Changing a parameter type in `MapApiService` therefore changes what gets resolved, with no
    // edit here.
    single<MapApiServiceInterface> { MapApiService(get()) }
    // Both arguments are resolved by the types of the `PelnetixService` constructor parameters, in
    // order.
    single<PelnetixServiceInterface> { PelnetixService(get(), get()) }
    // Token service with one dependency, whose type comes from the constructor parameter.
    single<PelnetixTokenService> { PelnetixTokenService(get()) }
    // Bound under its concrete class, so a request must name `PelnetixTokenRepository` itself.
    single<PelnetixTokenRepository> { PelnetixTokenRepository(get(), get()) }
    // Geodatabase sync service, handed to `BaseSyncManager` in `createSyncManager`.
    single<GeodatabaseSyncService> { GeodatabaseSyncService(get()) }
    // Credentials, service request configurations, config cache
    single<ServiceRequestTemplateSyncInterface> { ServiceRequestTemplateSync(get(), get(), get()) }
    // Config cache, common config sync, credentials
    single<ServiceRequestConfigurationsInterface> { ServiceRequestConfigurations(get(), get(), get()) }
    // Credentials, config cache
    single<WorkOrderTemplatesSyncInterface> { WorkOrderTemplatesSync(get(), get()) }
    // Config cache, common config sync, work order attribute definitions
    single<WorkOrderConfigurationsInterface> { WorkOrderConfigurations(get(), get(), get()) }
    // Config cache, credentials
    single<WorkOrderAttributeDefinitionsInterface> { WorkOrderAttributeDefinitions(get(), get()) }
    // Config cache, custom field config, work order tasks, credentials
    single<WorkOrdersDomainItemUtilInterface> { WorkOrdersDomainItemUtil(get(), get(), get(), get()) }
    // Credentials, Pelnetix service, config cache, sync helper, domain item util, attachments
    single<WorkOrderSyncInterface> { WorkOrderSync(get(), get(), get(), get(), get(), get()) }
    // Pelnetix service, config cache
    single<WorkOrderTasksInterface> { WorkOrderTasks(get(), get()) }
    // Custom field config with one inferred dependency. Work order and service request utilities
    // share it.
    single<CustomFieldConfigInterface> { CustomFieldConfig(get()) }
    // Case, inspection, work order and service request sync/push and domain item utils, plus credentials, helper and config cache
    single<AllActivitySyncInterface> {
        // Fifteen inferred `get()` calls, each typed by the `AllActivitySync` parameter it fills.
        // Two parameters of the same interface type would receive the same single.
        AllActivitySync(
            get(), get(), get(), get(), get(), get(), get(), get(), get(), get(),
            get(), get(), get(), get(),
            get()
        )
    }
    // Each local is declared with an explicit interface type, so every `get` resolves exactly that
    // binding. The locals are then passed in constructor order, fourteen in all.
    single<AllActivitySyncHelperInterface> {
        val cci: ConfigCacheInterface = get()
        val cui: CommonUtilInterface = get()
        val ccsi: CommonConfigSyncInterface = get()
        val cdiui: CaseDomainItemUtilInterface = get()
        val odi: ObservationDefinitionsInterface = get()
        val wotsi: WorkOrderTemplatesSyncInterface = get()
        val itsi: InspectionTemplatesSyncInterface = get()
        val srtsi: ServiceRequestTemplateSyncInterface = get()
        val cfci: CustomFieldConfigInterface = get()
        val idiui: InspectionsDomainItemUtilInterface = get()
        val wodiui: WorkOrdersDomainItemUtilInterface = get()
        val srdiui: ServiceRequestDomainItemUtilInterface = get()
        // `FilterConfigHelper` needs `DomainItemRepositoryInterface`, so building this helper can
        // trigger construction of the whole domain item repository graph.
        val fchi: FilterConfigHelperInterface = get()
        val woti: WorkOrderTasksInterface = get()
        AllActivitySyncHelper(
            cci,
            cui,
            ccsi,
            cdiui,
            odi,
            wotsi,
            itsi,
            srtsi,
            cfci,
            idiui,
            wodiui,
            srdiui,
            fchi,
            woti
        )
    }
    // Twenty-three locals collected in the order the `PelnetixDataRepository` constructor expects,
    // then passed positionally. Moving one local shifts every argument after it.
    single<PelnetixDataRepositoryInterface> {
        // Here `cci` is the case configurations, not the config cache; the config cache is `cci1`
        // below.
        val cci: CaseConfigurationsInterface = get()
        val ctci: CaseTaskConfigurationsInterface = get()
        val cvci: CaseViolationConfigurationsInterface = get()
        val ctsi: CaseTemplateSyncInterface = get()
        val csi: PelnetixServiceInterface = get()
        val itsi: InspectionTemplatesSyncInterface = get()
        val ici: InspectionConfigurationsInterface = get()
        val wotsi: WorkOrderTemplatesSyncInterface = get()
        val woti: WorkOrderTasksInterface = get()
        val srtsi: ServiceRequestTemplateSyncInterface = get()
        val cfci: CustomFieldConfigInterface = get()
        val woci: WorkOrderConfigurationsInterface = get()
        val srci: ServiceRequestConfigurationsInterface = get()
        val aci: AssetConfigurationInterface = get()
        val aasi: AllActivitySyncInterface = get()
        val ccsi: CommonConfigSyncInterface = get()
        // The config cache is bound as one single, so this is the same object every other class
        // here receives as `ConfigCacheInterface`.
        val cci1: ConfigCacheInterface = get()
        val mhi: MapHelperInterface = get()
        val asi: AttachmentSyncInterface = get()
        // Named csi1 because csi is already the Pelnetix service; the two are unrelated types.
        val csi1: CredentialsServiceInterface = get()
        // `SyncState` is a single, and `createSyncManager` resolves it too, so this repository and
        // `BaseSyncManager` share one state object.
        val state: SyncState = get()
        val gdri: GlobalDataRepositoryInterface = get()
        val fdhi: FileDependenciesHelperInterface = get()
        PelnetixDataRepository(
            cci,
            ctci,
            cvci,
            ctsi,
            csi,
            itsi,
            ici,
            wotsi,
            woti,
            srtsi,
            cfci,
            woci,
            srci,
            aci,
            aasi,
            ccsi,
            cci1,
            mhi,
            asi,
            csi1,
            state,
            gdri,
            fdhi
        )
    }
    // Form definition utility over the shared config cache.
    single<FormDefinitionUtilInterface> {
        val cci: ConfigCacheInterface = get()
        FormDefinitionUtil(cci)
    }
    // The documents repository uses the IO dispatcher and the connectivity utility.
    // `EBuilderFileRepository` depends on it.
    single<DocumentsRepositoryInterface> {
        val dispatcher: CoroutineDispatcher = get()
        val util: ConnectivityUtil = get()
        val fdhi: FileDependenciesHelperInterface = get()
        val csi: CredentialsServiceInterface = get()
        val gdri: GlobalDataRepositoryInterface = get()
        DocumentsRepository(dispatcher, util, fdhi, csi, gdri)
    }
    // Location repository combining the location manager and the settings manager, both shared
    // singles.
    single<LocationRepositoryInterface> {
        val ulmi: UnityLocationManagerInterface = get()
        val smi: SettingsManagerInterface = get()
        LocationRepository(ulmi, smi)
    }

    // Its one inferred dependency comes from the `TokenHelper` constructor.
    single<TokenHelperInterface> { TokenHelper(get()) }
    // Both preference bindings use the type `PrefUtilsInterface`, and only the qualifier tells
    // them apart. A caller must ask with `named(PreferenceType.GLOBAL)` or
    // `named(PreferenceType.USER)`, because an unqualified `get<PrefUtilsInterface>()` matches
    // neither. The same `GlobalPrefUtils` value is returned each time.
    single<PrefUtilsInterface>(named(PreferenceType.GLOBAL)) { GlobalPrefUtils }
    single<PrefUtilsInterface>(named(PreferenceType.USER)) { UserPrefUtils }
    // `it` is the `ParametersHolder` Koin passes to the definition lambda. The helper is an
    // extension on `Scope`, so its own `get` calls resolve from the scope doing the lookup.
    single<SyncInterface> { createSyncManager(it) }
    // One connectivity-aware `SyncState` for the container, shared as described at the Pelnetix
    // data repository.
    single<SyncState> { createSyncState(it) }
    single<DomainItemTypeSync> { createDomainItemTypeSync(it) }
    single<DomainItemClassificationsSync> { createDomainItemClassificationsSync(it) }
    single<UserAccountSync> { createUserAccountSync(it) }
    single<FormDefinitionsSync> { createFormDefinitionsSync(it) }
    single<ApplicationCountsInterface> { createApplicationCounts(it) }
    single<FeatureAttachmentRepositoryInterface> { createFeatureAttachmentRepository(it) }
    // Bound by concrete class; `DomainItemRepository`, `AttachmentsSync` and `SearchManager`
    // receive this shared instance through it.
    single<MapRepository> { createMapRepository(it) }
    // Search manager with one inferred dependency, later handed to `QueriesRepository`.
    single<SearchManager> { SearchManager(get()) }
    single<UserPreferenceRepositoryInterface> { createUserPreferenceRepository(it) }
    single<PlatformSpecificLoginHelperInterface> { createPlatformSpecificLoginHelper(it) }
    single<DomainItemUtilInterface> { createDomainItemUtil(it) }
    single<DomainItemDataHelperInterface> { createDomainItemDataHelper(it) }
    single<FilterConfigHelperInterface> { createFilterConfigHelper(it) }
    single<CommonConfigSyncInterface> { createCommonConfigSync(it) }
    single<CommonUtilInterface> { createCommonUtil(it) }
    single<InspectionTemplatesSyncInterface> { createInspectionTemplatesSync(it) }
    // From here on, the helpers take the scope as a plain argument (`this`) instead of as a
    // receiver. The effect is the same: every dependency is resolved from the scope running the
    // definition.
    single<InspectionSyncInterface> { createInspectionSync(this, it) }
    single<InspectionConfigurationsInterface> { createInspectionConfigurations(this, it) }
    single<InspectionsDomainItemUtilInterface> { createInspectionsDomainItemUtil(this, it) }
    single<ObservationConfigInterface> { createObservationConfig(this, it) }
    single<ObservationDefinitionsInterface> { createObservationDefinitions(this, it) }
    single<EbuilderDataRepositoryInterface> { createEbuilderDataRepository(this, it) }
    single<EBuilderWorkflowRepositoryInterface> { createEBuilderWorkflowRepository(this, it) }
    single<EBuilderConfigRepositoryInterface> { createEBuilderConfigRepository(this, it) }
    single<EBuilderProjectRepositoryInterface> { createEBuilderProjectRepository(this, it) }
    single<EBuilderFileRepositoryInterface> { createEBuilderFileRepository(this, it) }
    single<EBuilderMapRepositoryInterface> { createEBuilderMapRepository(this, it) }
    single<AttachmentSyncInterface> { createAttachmentSync(this, it) }
    single<AttachmentRepositoryInterface> { createAttachmentRepository(this, it) }
    single<FileDependenciesHelperInterface> { createFileDependenciesHelper(this, it) }
    single<WorkflowRepositoryInterface> { createWorkflowRepository(this, it) }
    single<CommentsSyncInterface> { createCommentsSync(this, it) }
    single<CostsSyncInterface> { createCostsSync(this, it) }
    single<InspectionPushInterface> { createInspectionPush(this, it) }
    single<WorkOrderPushInterface> { createWorkOrderPush(this, it) }
    single<ServiceRequestDomainItemUtilInterface> { createServiceRequestDomainItemUtil(this, it) }
    // These helpers are `Scope` extensions that take no parameters, so the lambda does not forward
    // `it`.
    single<ServiceRequestSyncInterface> { createServiceRequestSync() }
    single<QueriesRepositoryInterface> { createQueriesRepository() }
    single<ServiceRequestPushInterface> { createServiceRequestPush() }
    single<CaseTemplateSyncInterface> { createCaseTemplateSync() }
    single<CaseSyncInterface> { createCaseSync() }
    single<CaseConfigurationsInterface> { createCaseConfigurations() }
    single<CaseTaskConfigurationsInterface> { createCaseTaskConfigurations() }
    single<CaseViolationConfigurationsInterface> { createCaseViolationConfigurations() }
    single<CaseDomainItemUtilInterface> { createCaseDomainItemUtil() }
    // Push helpers whose dependencies are all inferred from constructor parameter types.
    single<CasePushInterface> { createCasePush(this, it) }
    single<SmartFormsPushInterface> { createSmartFormsPush(this, it) }
    single<SmartFormsDomainItemUtilInterface> { createSmartFormsDomainItemUtil(this, it) }
    // Bound under its concrete class, with six dependencies inferred from its constructor.
    single { SmartFormsSync(get(), get(), get(), get(), get(), get()) }
    // Attachment operations, each registered under its class name
    single<OperationType>(named(FileDownloadOperation::class.simpleName ?: "FileDownloadOperation")) { createFileDownloadOperation(this, it) }
    single<OperationType>(named(RenameFileOperation::class.simpleName ?: "RenameFileOperation")) { createRenameFileOperation(this, it) }
    single<OperationType>(named(ChangeFileDescriptionOperation::class.simpleName ?: "ChangeFileDescriptionOperation")) { createChangeFileDescriptionOperation(this, it) }
    single<OperationType>(named(FileUploadOperation::class.simpleName ?: "FileUploadOperation")) { createFileUploadOperation(this, it) }
    single<OperationType>(named(SubmitInstanceOperation::class.simpleName ?: "SubmitInstanceOperation")) { createSubmitInstanceOperation(this, it) }
    single<OperationType>(named(FetchAllInstanceDetailsOperation::class.simpleName ?: "FetchAllInstanceDetailsOperation")) { createFetchAllInstanceDetailsOperation(this, it) }
    // Asset configurations take no dependencies. `PelnetixDataRepository` receives this single.
    single<AssetConfigurationInterface> { createAssetConfigurations(this, it) }
    single<SmartFormsConfigurationInterface> { createSmartFormsConfigurations(this, it) }
    // The operation handler has no constructor dependencies and is shared with `BaseSyncManager`.
    single<OperationHandlerInterface> { createOperationHandler(this, it) }
    single<SnackbarUtil> { createSnackbarUtil(this, it) }
    // Nearly every sync, push and repository class here receives this one config cache, so what
    // one of them stores through it the others see.
    single<ConfigCacheInterface> { createConfigCache(this, it) }
    // The global database is opened once, on first request, and lives as long as the Koin
    // container that holds it.
    single<GlobalDatabase> { createGlobalDatabase(this, it) }
    // The connect API service and the repository built over it are singles, so
    // `EbuilderDataRepository` shares the same connect repository.
    single<WelvavexConnectServiceInterface> { createWelvavexConnectService(this, it) }
    single<WelvavexConnectRepositoryInterface> { createWelvavexConnectRepository(this, it) }
    // Application repository built from the config cache and the eBuilder project and workflow
    // repositories.
    single<ApplicationRepositoryInterface> { createApplicationRepository(this, it) }
    // The user databases live as long as the session scope opened at login
    scope<UserScope> {
        // Default `ConfigDatabase`, opened on `config.db`. An unqualified request gets this one.
        scoped<ConfigDatabase> { provideConfigDatabase(this, it) }
        // A second `ConfigDatabase` binding with the same schema and adapters on `config-temp.db`.
        // It is reachable only with `named("temp")`.
        scoped<ConfigDatabase>(named("temp")) { provideTempConfigDatabase(this, it) }
        // The work database; opening it may clear local drafts, as `provideWorkDatabase` shows.
        scoped<WorkDatabase> { provideWorkDatabase(this, it) }
        // The connect database is opened in the same user directory as the other per-user
        // databases.
        scoped<ConnectDatabase> { provideConnectDatabase(this, it) }
    }
}

/**
 * One adapter instance is shared by the `Application`, `DomainValue` and `DomainItem` table
 * adapters for their JSON value columns.
 */
val valuesJsonColumnAdapter: ColumnAdapter<ValuesJson, String> =
    ValuesJsonColumnAdapter()

/**
 * Maps a SQLite integer column (`Long`) to an `Int` for `FormDefinition`. `toInt()` keeps only the
 * low 32 bits, so a stored 4294967297 decodes as 1. Values within `Int` range round-trip
 * unchanged.
 */
val formDefinitionAdapter: ColumnAdapter<Int, Long> =
    object : ColumnAdapter<Int, Long> {
        override fun decode(databaseValue: Long): Int = databaseValue.toInt()
        override fun encode(value: Int): Long = value.toLong()
    }

/**
 * Open the SQLite database using the given schema.
 */
private fun openDatabase(
    schema: SqlSchema<QueryResult.Value<Unit>>,
    name: String,
    userDirectory: String?,
    driverFactory: DriverFactory
): SqlDriver {
    // The driver factory receives the schema, file name and directory. `userDirectory` is null for
    // `global.db` and is the user scope's directory for the per-user files.
    val driver: SqlDriver = driverFactory.createDriver(schema, name, userDirectory)
    val journalMode: QueryResult<String?> =
        driver.executeQuery(null, "PRAGMA journal_mode = WAL;", { cursor ->
            cursor.next()
            // `cursor.next()` is called to move onto the single result row before column 0 is
            // read. Its return value is ignored, and the string read may be null.
            QueryResult.Value(cursor.getString(0))
        }, 0, null)
    // `.value` reads the mapper's result directly, which works because the mapper wraps it in
    // `QueryResult.Value`.
    info("SQLite journal mode is set to ${journalMode.value}")
    val result = driver.executeQuery(null, "pragma user_version", { cursor ->
        cursor.next()
        // `user_version` is 0 in a fresh SQLite file. A null read is also treated as 0.
        QueryResult.Value(cursor.getLong(0) ?: 0L)
    }, 0, null)
    val version: Long = result.value
    // Only a version above the schema's is reported. For example, a file at version 7 opened with
    // schema version 6 logs a warning and the driver is still returned. Versions of 6 or below
    // pass silently here.
    if (version > schema.version) {
        warn("The SQLite user_version is $version, which is greater than ${schema.version} that we need, and we don't support downgrading. We should probably prevent the user from proceeding, we don't support this.")
    }
    return driver
}

/**
 * Builds the top-level sync manager from the config, Pelnetix, eBuilder and work repositories,
 * plus connectivity, settings, the operation handler and the shared `SyncState`. Resolving it
 * builds most of this module's graph.
 */
private fun Scope.createSyncManager(it: ParametersHolder): SyncInterface =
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
    )

/**
 * The sync state needs only the connectivity utility.
 */
private fun Scope.createSyncState(it: ParametersHolder): SyncState =
    SyncState(get<ConnectivityUtil>())

/**
 * The four Unity-backed sync classes below each take just the shared Unity service and are bound
 * by concrete class.
 */
private fun Scope.createDomainItemTypeSync(it: ParametersHolder): DomainItemTypeSync =
    DomainItemTypeSync(get<UnityServiceInterface>())

private fun Scope.createDomainItemClassificationsSync(it: ParametersHolder): DomainItemClassificationsSync =
    DomainItemClassificationsSync(get<UnityServiceInterface>())

private fun Scope.createUserAccountSync(it: ParametersHolder): UserAccountSync =
    UserAccountSync(get<UnityServiceInterface>())

private fun Scope.createFormDefinitionsSync(it: ParametersHolder): FormDefinitionsSync =
    FormDefinitionsSync(get<UnityServiceInterface>())

/**
 * The counts run their work with the IO dispatcher from the dispatcher factory.
 */
private fun Scope.createApplicationCounts(it: ParametersHolder): ApplicationCountsInterface =
    ApplicationCounts(get<CredentialsServiceInterface>(), get<CoroutineDispatcher>())

/**
 * Feature attachment repository; its file work goes through the file dependencies helper.
 */
private fun Scope.createFeatureAttachmentRepository(it: ParametersHolder): FeatureAttachmentRepositoryInterface =
    FeatureAttachmentRepository(get<FileDependenciesHelperInterface>())

/**
 * Seven dependencies, including the user preference repository and the feature attachment
 * repository, passed in constructor order.
 */
private fun Scope.createMapRepository(it: ParametersHolder): MapRepository =
    MapRepository(
        get<UserPreferenceRepositoryInterface>(),
        get<CredentialsServiceInterface>(),
        get<ConfigCacheInterface>(),
        get<DomainItemDataHelperInterface>(),
        get<MapHelperInterface>(),
        get<FeatureAttachmentRepositoryInterface>(),
        get<GlobalDataRepositoryInterface>()
    )

/**
 * Has no dependencies; one instance is shared.
 */
private fun Scope.createUserPreferenceRepository(it: ParametersHolder): UserPreferenceRepositoryInterface =
    UserPreferenceRepository()

/**
 * Wraps the container's `LoginHelper`. `EbLoginManager` receives this wrapper.
 */
private fun Scope.createPlatformSpecificLoginHelper(it: ParametersHolder): PlatformSpecificLoginHelperInterface =
    PlatformSpecificLoginHelper(get<LoginHelper>())

/**
 * Domain item util that depends only on the credentials service.
 */
private fun Scope.createDomainItemUtil(it: ParametersHolder): DomainItemUtilInterface =
    DomainItemUtil(get<CredentialsServiceInterface>())

/**
 * `WorkOrderTasks` is pulled in here, so building the data helper also builds the Pelnetix service
 * and the config cache if they do not exist yet.
 */
private fun Scope.createDomainItemDataHelper(it: ParametersHolder): DomainItemDataHelperInterface =
    DomainItemDataHelper(
        get<ConfigCacheInterface>(),
        get<MapHelperInterface>(),
        get<WorkOrderTasksInterface>()
    )

/**
 * Needs the domain item repository, which itself needs this module's map repository, domain item
 * utils and eBuilder workflow repository.
 */
private fun Scope.createFilterConfigHelper(it: ParametersHolder): FilterConfigHelperInterface =
    FilterConfigHelper(get<ConfigCacheInterface>(), get<DomainItemRepositoryInterface>())

/**
 * Common config sync over the Pelnetix service and the credentials service. The service request,
 * work order and inspection configurations use it.
 */
private fun Scope.createCommonConfigSync(it: ParametersHolder): CommonConfigSyncInterface =
    CommonConfigSync(get<PelnetixServiceInterface>(), get<CredentialsServiceInterface>())

/**
 * `CommonUtil` combines the config cache, map helper, file helper and settings manager, and is
 * shared by every push class.
 */
private fun Scope.createCommonUtil(it: ParametersHolder): CommonUtilInterface =
    CommonUtil(get<ConfigCacheInterface>(), get<MapHelperInterface>(), get<FileDependenciesHelperInterface>(), get<SettingsManagerInterface>())

/**
 * Building the inspection template sync also builds the observation config and the inspection
 * configurations it takes.
 */
private fun Scope.createInspectionTemplatesSync(it: ParametersHolder): InspectionTemplatesSyncInterface =
    InspectionTemplatesSync(
        get<CredentialsServiceInterface>(),
        get<ObservationConfigInterface>(),
        get<InspectionConfigurationsInterface>(),
        get<ConfigCacheInterface>()
    )

// Koin factory functions that build the inspection, observation and eBuilder repositories
// and sync services.
private fun createInspectionSync(scope: Scope, params: ParametersHolder): InspectionSyncInterface {
    // The six locals are resolved first and then passed in the order the `InspectionSync`
    // constructor expects.
    val credentialsService = scope.get<CredentialsServiceInterface>()
    val allActivitySyncHelper = scope.get<AllActivitySyncHelperInterface>()
    val pelnetixService = scope.get<PelnetixServiceInterface>()
    val configCache = scope.get<ConfigCacheInterface>()
    val attachmentRepository = scope.get<AttachmentRepositoryInterface>()
    val inspectionsDomainItemUtil = scope.get<InspectionsDomainItemUtilInterface>()
    return InspectionSync(
        credentialsService,
        allActivitySyncHelper,
        pelnetixService,
        configCache,
        attachmentRepository,
        inspectionsDomainItemUtil
    )
}

/**
 * Inspection configurations take the inspections domain item util. That util is also injected into
 * `InspectionSync`, `InspectionPush` and `AllActivitySyncHelper`.
 */
private fun createInspectionConfigurations(scope: Scope, params: ParametersHolder): InspectionConfigurationsInterface {
    val configCache = scope.get<ConfigCacheInterface>()
    val commonConfigSync = scope.get<CommonConfigSyncInterface>()
    val inspectionsDomainItemUtil = scope.get<InspectionsDomainItemUtilInterface>()
    return InspectionConfigurations(
        configCache,
        commonConfigSync,
        inspectionsDomainItemUtil
    )
}

/**
 * Inspections domain item util over credentials and the config cache.
 */
private fun createInspectionsDomainItemUtil(scope: Scope, params: ParametersHolder): InspectionsDomainItemUtilInterface {
    val credentialsService = scope.get<CredentialsServiceInterface>()
    val configCache = scope.get<ConfigCacheInterface>()
    return InspectionsDomainItemUtil(
        credentialsService,
        configCache
    )
}

/**
 * Observation config over the observation definitions and the config cache.
 */
private fun createObservationConfig(scope: Scope, params: ParametersHolder): ObservationConfigInterface {
    val observationDefinitions = scope.get<ObservationDefinitionsInterface>()
    val configCache = scope.get<ConfigCacheInterface>()
    return ObservationConfig(
        observationDefinitions,
        configCache
    )
}

private fun createObservationDefinitions(scope: Scope,
                                         params: ParametersHolder): ObservationDefinitionsInterface {
    // Observation definitions have no dependencies and are shared by the observation config and
    // `AllActivitySyncHelper`.
    return ObservationDefinitions()
}

/**
 * Aggregates the five eBuilder repositories and the connect repository. Resolving it builds each
 * of them, along with `DocumentsRepository` through the file repository.
 */
private fun createEbuilderDataRepository(scope: Scope, params: ParametersHolder):
        EbuilderDataRepositoryInterface {
    val credentialsService = scope.get<CredentialsServiceInterface>()
    val ebuilderProjectRepository = scope.get<EBuilderProjectRepositoryInterface>()
    val ebBuilderFileRepository = scope.get<EBuilderFileRepositoryInterface>()
    val ebBuilderWorkflowRepository = scope.get<EBuilderWorkflowRepositoryInterface>()
    val ebuilderConfigRepository = scope.get<EBuilderConfigRepositoryInterface>()
    val eBuilderMapRepository = scope.get<EBuilderMapRepositoryInterface>()
    val welvavexConnectRepository = scope.get<WelvavexConnectRepositoryInterface>()

    return EbuilderDataRepository(credentialsService,
        ebuilderProjectRepository,
        ebBuilderFileRepository,
        ebBuilderWorkflowRepository,
        ebuilderConfigRepository,
        eBuilderMapRepository,
        welvavexConnectRepository)

}

private fun createEBuilderWorkflowRepository(scope: Scope, params: ParametersHolder): EBuilderWorkflowRepositoryInterface {
    val credentialsService = scope.get<CredentialsServiceInterface>()
    val coroutineDispatcher = scope.get<CoroutineDispatcher>()
    val globalDataRepository = scope.get<GlobalDataRepositoryInterface>()
    val eBuilderMapRepository = scope.get<EBuilderMapRepositoryInterface>()
    val configCache = scope.get<ConfigCacheInterface>()
    val eBuilderFileRepository = scope.get<EBuilderFileRepositoryInterface>()

    // The config data repository is resolved inline as the seventh argument, after the six locals,
    // in constructor order.
    return EBuilderWorkflowRepository(credentialsService,
        coroutineDispatcher,
        globalDataRepository,
        eBuilderMapRepository,
        configCache,
        eBuilderFileRepository,
        scope.get<ConfigDataRepositoryInterface>())
}

/**
 * Config repository built from the dispatcher, the global data repository and credentials.
 */
private fun createEBuilderConfigRepository(scope: Scope, params: ParametersHolder): EBuilderConfigRepositoryInterface {
    val coroutineDispatcher = scope.get<CoroutineDispatcher>()
    val globalDataRepository = scope.get<GlobalDataRepositoryInterface>()
    val credentialsService = scope.get<CredentialsServiceInterface>()

    return EBuilderConfigRepository(coroutineDispatcher,
        globalDataRepository,
        credentialsService)
}

/**
 * The `coroutineDispatchers` local holds the one IO dispatcher from the factory above.
 */
private fun createEBuilderProjectRepository(scope: Scope, params: ParametersHolder):
        EBuilderProjectRepositoryInterface {
    val coroutineDispatchers = scope.get<CoroutineDispatcher>()
    val credentialsService = scope.get<CredentialsServiceInterface>()
    val globalDataRepository = scope.get<GlobalDataRepositoryInterface>()
    val fileDependenciesHelper = scope.get<FileDependenciesHelperInterface>()
    val configCache = scope.get<ConfigCacheInterface>()

    return EBuilderProjectRepository(coroutineDispatchers,
        credentialsService,
        globalDataRepository,
        fileDependenciesHelper,
        configCache)
}

/**
 * The file repository depends on `DocumentsRepository`, so opening eBuilder files shares that
 * repository's dispatcher and connectivity utility.
 */
private fun createEBuilderFileRepository(scope: Scope, params: ParametersHolder): EBuilderFileRepositoryInterface {
    val coroutineDispatcher = scope.get<CoroutineDispatcher>()
    val fileDependenciesHelper = scope.get<FileDependenciesHelperInterface>()
    val credentialsService = scope.get<CredentialsServiceInterface>()
    val documentsRepository = scope.get<DocumentsRepositoryInterface>()
    val globalDataRepository = scope.get<GlobalDataRepositoryInterface>()

    return EBuilderFileRepository(coroutineDispatcher,
        fileDependenciesHelper,
        credentialsService,
        documentsRepository,
        globalDataRepository)
}

/**
 * Map repository over the global data, credentials, dispatcher and map helper.
 */
private fun createEBuilderMapRepository(scope: Scope, params: ParametersHolder): EBuilderMapRepositoryInterface {
    val globalDataRepository = scope.get<GlobalDataRepositoryInterface>()
    val credentialsService = scope.get<CredentialsServiceInterface>()
    val coroutineDispatcher = scope.get<CoroutineDispatcher>()
    val mapHelper = scope.get<MapHelperInterface>()

    return EBuilderMapRepository(globalDataRepository,
        credentialsService,
        coroutineDispatcher,
        mapHelper)
}

/**
 * In this helper `csi` is the Pelnetix service, and `scope.get<MapRepository>()` supplies the
 * fifth constructor argument.
 */
internal fun createAttachmentSync(scope: Scope, params: ParametersHolder): AttachmentSyncInterface {
    val ari = scope.get<AttachmentRepositoryInterface>()
    val fdhi = scope.get<FileDependenciesHelperInterface>()
    val csi = scope.get<PelnetixServiceInterface>()
    val cci = scope.get<ConfigCacheInterface>()
    return AttachmentsSync(ari, fdhi, csi, cci, scope.get<MapRepository>())
}

/**
 * The attachment repository is built from the config cache, the domain item repository and the
 * file helper.
 */
internal fun createAttachmentRepository(
    scope: Scope,
    params: ParametersHolder
): AttachmentRepositoryInterface {
    val cci = scope.get<ConfigCacheInterface>()
    val diri = scope.get<DomainItemRepositoryInterface>()
    return AttachmentRepository(cci, diri, scope.get<FileDependenciesHelperInterface>())
}

/**
 * Builds the file helper from the container's `FileStorage` and file view helper. Many
 * repositories here share the result.
 */
internal fun createFileDependenciesHelper(
    scope: Scope,
    params: ParametersHolder
): FileDependenciesHelperInterface {
    val storage = scope.get<FileStorage>()
    return FileDependenciesHelper(storage, scope.get<FileViewHelperInterface>())
}

/**
 * The workflow repository takes the same three dependencies as the attachment repository.
 */
internal fun createWorkflowRepository(
    scope: Scope,
    params: ParametersHolder
): WorkflowRepositoryInterface {
    val cci = scope.get<ConfigCacheInterface>()
    val diri = scope.get<DomainItemRepositoryInterface>()
    return WorkflowRepository(cci, diri, scope.get<FileDependenciesHelperInterface>())
}

/**
 * Comments sync has no dependencies and is shared by every push class.
 */
internal fun createCommentsSync(scope: Scope, params: ParametersHolder): CommentsSyncInterface {
    return CommentsSync()
}

/**
 * Costs sync over the config cache.
 */
internal fun createCostsSync(scope: Scope, params: ParametersHolder): CostsSyncInterface {
    return CostsSync(scope.get<ConfigCacheInterface>())
}

/**
 * `csi` is the comments sync and `csi1` the costs sync. Both are passed in that order after
 * `aashi` and `cui`.
 */
internal fun createInspectionPush(
    scope: Scope,
    params: ParametersHolder
): InspectionPushInterface {
    val aashi = scope.get<AllActivitySyncHelperInterface>()
    val cui = scope.get<CommonUtilInterface>()
    val csi = scope.get<CommentsSyncInterface>()
    val csi1 = scope.get<CostsSyncInterface>()
    val cci = scope.get<ConfigCacheInterface>()
    return InspectionPush(aashi, cui, csi, csi1, cci, scope.get<InspectionsDomainItemUtilInterface>())
}

/**
 * Seven arguments in `WorkOrderPush` constructor order; work order tasks come last.
 */
internal fun createWorkOrderPush(
    scope: Scope,
    params: ParametersHolder
): WorkOrderPushInterface {
    val cui = scope.get<CommonUtilInterface>()
    val csi = scope.get<CommentsSyncInterface>()
    val csi1 = scope.get<CostsSyncInterface>()
    val cci = scope.get<ConfigCacheInterface>()
    val wodiui = scope.get<WorkOrdersDomainItemUtilInterface>()
    val cfci = scope.get<CustomFieldConfigInterface>()
    return WorkOrderPush(cui, csi, csi1, cci, wodiui, cfci, scope.get<WorkOrderTasksInterface>())
}

/**
 * Service request util over the config cache, the custom field config and credentials.
 */
internal fun createServiceRequestDomainItemUtil(
    scope: Scope,
    params: ParametersHolder
): ServiceRequestDomainItemUtilInterface {
    val cci = scope.get<ConfigCacheInterface>()
    val cfci = scope.get<CustomFieldConfigInterface>()
    return ServiceRequestDomainItemUtil(cci, cfci, scope.get<CredentialsServiceInterface>())
}

// Factory functions of the Koin data module that build sync, repository and
// configuration services by resolving their dependencies from the scope.
private fun Scope.createServiceRequestSync(): ServiceRequestSyncInterface =
    ServiceRequestSync(
        get<CredentialsServiceInterface>(),
        get<PelnetixServiceInterface>(),
        get<ConfigCacheInterface>(),
        get<AllActivitySyncHelperInterface>(),
        get<ServiceRequestDomainItemUtilInterface>(),
        get<AttachmentRepositoryInterface>(),
    )

/**
 * The query repository gathers the case, inspection, work order and service request syncs with the
 * Pelnetix data repository and `SearchManager`, so resolving it builds most of the sync graph.
 */
private fun Scope.createQueriesRepository(): QueriesRepositoryInterface =
    QueriesRepository(
        get<ConfigCacheInterface>(),
        get<CaseSyncInterface>(),
        get<InspectionSyncInterface>(),
        get<WorkOrderSyncInterface>(),
        get<ServiceRequestSyncInterface>(),
        get<PelnetixDataRepositoryInterface>(),
        get<AllActivitySyncHelperInterface>(),
        get<SearchManager>(),
    )

/**
 * Six dependencies passed in `ServiceRequestPush` constructor order.
 */
private fun Scope.createServiceRequestPush(): ServiceRequestPushInterface =
    ServiceRequestPush(
        get<ConfigCacheInterface>(),
        get<ServiceRequestDomainItemUtilInterface>(),
        get<CustomFieldConfigInterface>(),
        get<CommentsSyncInterface>(),
        get<CostsSyncInterface>(),
        get<CommonUtilInterface>(),
    )

/**
 * The case template sync takes all three case configuration singles below.
 */
private fun Scope.createCaseTemplateSync(): CaseTemplateSyncInterface =
    CaseTemplateSync(
        get<CredentialsServiceInterface>(),
        get<ConfigCacheInterface>(),
        get<CaseConfigurationsInterface>(),
        get<CaseTaskConfigurationsInterface>(),
        get<CaseViolationConfigurationsInterface>(),
    )

/**
 * Case sync over credentials, the sync helper, the Pelnetix service, attachments and the case
 * domain item util.
 */
private fun Scope.createCaseSync(): CaseSyncInterface =
    CaseSync(
        get<CredentialsServiceInterface>(),
        get<AllActivitySyncHelperInterface>(),
        get<PelnetixServiceInterface>(),
        get<AttachmentRepositoryInterface>(),
        get<CaseDomainItemUtilInterface>(),
    )

/**
 * The three case configuration builders each take the config cache and credentials, in that order.
 */
private fun Scope.createCaseConfigurations(): CaseConfigurationsInterface =
    CaseConfigurations(
        get<ConfigCacheInterface>(),
        get<CredentialsServiceInterface>(),
    )

private fun Scope.createCaseTaskConfigurations(): CaseTaskConfigurationsInterface =
    CaseTaskConfigurations(
        get<ConfigCacheInterface>(),
        get<CredentialsServiceInterface>(),
    )

private fun Scope.createCaseViolationConfigurations(): CaseViolationConfigurationsInterface =
    CaseViolationConfigurations(
        get<ConfigCacheInterface>(),
        get<CredentialsServiceInterface>(),
    )

private fun Scope.createCaseDomainItemUtil(): CaseDomainItemUtilInterface =
    CaseDomainItemUtil(
        get<CredentialsServiceInterface>(),
        get<ConfigCacheInterface>(),
        get<ConfigCacheInterface>(),
    )

/**
 * All four arguments are inferred from `CasePush`'s constructor parameter types.
 */
private fun createCasePush(scope: Scope, params: ParametersHolder): CasePushInterface = CasePush(scope.get(), scope.get(), scope.get(), scope.get())

private fun createSmartFormsPush(scope: Scope, params: ParametersHolder): SmartFormsPushInterface = SmartFormsPush(scope.get(), scope.get())

private fun createSmartFormsDomainItemUtil(scope: Scope, params: ParametersHolder): SmartFormsDomainItemUtilInterface = SmartFormsDomainItemUtil(scope.get(), scope.get(), scope.get())

/**
 * The operation builders take no dependencies. Because each is bound as a single under its own
 * qualifier, one instance per operation is shared.
 */
private fun createFileDownloadOperation(scope: Scope, params: ParametersHolder): OperationType = FileDownloadOperation()

private fun createRenameFileOperation(scope: Scope, params: ParametersHolder): OperationType = RenameFileOperation()

private fun createChangeFileDescriptionOperation(scope: Scope, params: ParametersHolder): OperationType = ChangeFileDescriptionOperation()

private fun createFileUploadOperation(scope: Scope, params: ParametersHolder): OperationType = FileUploadOperation()

private fun createSubmitInstanceOperation(scope: Scope, params: ParametersHolder): OperationType = SubmitInstanceOperation()

private fun createFetchAllInstanceDetailsOperation(scope: Scope, params: ParametersHolder): OperationType = FetchAllInstanceDetailsOperation()

/**
 * Asset and smart forms configurations have no dependencies.
 */
private fun createAssetConfigurations(scope: Scope, params: ParametersHolder): AssetConfigurationInterface = AssetConfigurations()

private fun createSmartFormsConfigurations(scope: Scope, params: ParametersHolder): SmartFormsConfigurationInterface = SmartFormsConfigurations()

/**
 * Operation handler and snackbar util have no dependencies.
 */
private fun createOperationHandler(scope: Scope, params: ParametersHolder): OperationHandlerInterface = OperationHandler()

private fun createSnackbarUtil(scope: Scope, params: ParametersHolder): SnackbarUtil = SnackbarUtil()

/**
 * The config cache's one dependency is inferred from the `ConfigCache` constructor.
 */
private fun createConfigCache(scope: Scope, params: ParametersHolder): ConfigCacheInterface = ConfigCache(scope.get())

/**
 * `global.db` is opened with a null user directory, so it is not tied to any user scope, and the
 * driver factory is resolved from the container.
 */
private fun createGlobalDatabase(scope: Scope, params: ParametersHolder): GlobalDatabase {
    val sqlDriver = openDatabase(
        schema = GlobalDatabase.Schema,
        name = "global.db",
        userDirectory = null,
        driverFactory = scope.get()
    )
    // `invoke` builds the SQLDelight database over the opened driver; this table set needs no
    // column adapters.
    return GlobalDatabase.invoke(sqlDriver)
}

private fun createWelvavexConnectService(scope: Scope, params: ParametersHolder): WelvavexConnectServiceInterface = WelvavexConnectApiService()

/**
 * Named arguments bind the connect service and credentials to their parameters.
 */
private fun createWelvavexConnectRepository(scope: Scope, params: ParametersHolder): WelvavexConnectRepositoryInterface = WelvavexConnectRepository(
    welvavexConnectService = scope.get(),
    credentials = scope.get()
)

/**
 * `scope.get()` infers each type from the named parameter it fills.
 */
private fun createApplicationRepository(scope: Scope, params: ParametersHolder): ApplicationRepositoryInterface = ApplicationRepository(
    configCache = scope.get(),
    projectRepositoryInterface = scope.get(),
    workflowRepositoryInterface = scope.get()
)

/**
 * `getSource<UserScope>()` returns the object the scope was created for. `checkNotNull` throws
 * `IllegalStateException` when no source is available, so this binding cannot open a database
 * outside a user scope. The adapters are passed in the order the generated `ConfigDatabase`
 * constructor takes them.
 */
private fun provideConfigDatabase(scope: Scope, parameters: ParametersHolder): ConfigDatabase {
    val userScope = scope.getSource<UserScope>()
    checkNotNull(userScope)
    return ConfigDatabase(
        openDatabase(
            schema = ConfigDatabase.Schema, name = "config.db",
            userDirectory = userScope.userDirectory,
            driverFactory = scope.get()
        ), Application.Adapter(valuesJsonColumnAdapter), DomainValue.Adapter(valuesJsonColumnAdapter),
        FormDefinition.Adapter(formDefinitionAdapter)
    )
}

/**
 * Same schema, directory and adapters as `config.db`, but a separate file, `config-temp.db`, so
 * the two databases do not share data.
 */
private fun provideTempConfigDatabase(scope: Scope, parameters: ParametersHolder): ConfigDatabase {
    val userScope = scope.getSource<UserScope>()
    checkNotNull(userScope)
    return ConfigDatabase(
        openDatabase(
            schema = ConfigDatabase.Schema, name = "config-temp.db",
            userDirectory = userScope.userDirectory,
            driverFactory = scope.get()
        ), Application.Adapter(valuesJsonColumnAdapter), DomainValue.Adapter(valuesJsonColumnAdapter),
        FormDefinition.Adapter(formDefinitionAdapter)
    )
}

/**
 * `work.db` uses the JSON adapter for `DomainItem` values and lives in the user scope's directory.
 */
private fun provideWorkDatabase(scope: Scope, parameters: ParametersHolder): WorkDatabase {
    val userScope = scope.getSource<UserScope>()
    checkNotNull(userScope)

    val workDB = WorkDatabase(
        openDatabase(
            schema = WorkDatabase.Schema, name = "work.db",
            userDirectory = userScope.userDirectory,
            driverFactory = scope.get()
        ),
        DomainItem.Adapter(valuesJsonColumnAdapter)
    ).apply {
        // When the automation flag is set, local drafts are deleted each time this database is
        // opened for a new user scope, before any caller gets the database. Attachments are
        // cleared first, then relationships, then domain items.
        if (GlobalState.AUTOMATION_DELETE_LOCAL_DRAFTS) {
            warn("Deleting all local drafts because AUTOMATION_DELETE_LOCAL_DRAFTS is true")
            attachmentQueries.deleteLocalDrafts()
            domainItemRelationshipQueries.deleteLocalDrafts()
            domainItemQueries.deleteLocalDrafts()
        }
    }

    // Returned after the optional cleanup inside `apply`.
    return workDB
}

/**
 * The connect database takes no column adapters; only the driver for `connect.db` is passed.
 */
private fun provideConnectDatabase(scope: Scope, parameters: ParametersHolder): ConnectDatabase {
    val userScope = scope.getSource<UserScope>()
    checkNotNull(userScope)
    return ConnectDatabase(
        openDatabase(
            schema = ConnectDatabase.Schema, name = "connect.db",
            userDirectory = userScope.userDirectory,
            driverFactory = scope.get()
        )
    )
}
