/*
 * Registers the data layer's Koin definitions: repositories, sync and push components, login
 * managers, API clients, attachment operations and the SQLDelight databases. Most entries are
 * singles, each built on its first lookup and then shared for the life of the container. A few API
 * clients and the dispatcher are factories that build a new object on every lookup. Databases for
 * the whole app are singles, while the config, work and connect databases belong to a user scope
 * and exist only while such a scope is open. Each database handle comes from openDatabase, which
 * opens a driver, turns on write-ahead logging and brings the schema to the current version before
 * returning.
 */
package com.welvavex.di

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.welvavex.config.ConfigDatabase
import com.welvavex.connect.ConnectDatabase
import com.welvavex.data.PlatformSpecificLoginHelperInterface
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.CommitmentRepositoryInterface
import com.welvavex.data.repository.ConfigDataRepositoryInterface
import com.welvavex.data.repository.ConnectDataRepositoryInterface
import com.welvavex.data.repository.FormDefinitionUtilInterface
import com.welvavex.data.repository.GlobalDataRepositoryInterface
import com.welvavex.data.repository.UserPreferenceRepositoryInterface
import com.welvavex.data.repository.WorkDataRepositoryInterface
import com.welvavex.data.repository.appchooser.AppChooserRepositoryInterface
import com.welvavex.data.repository.appchooser.ApplicationCountsInterface
import com.welvavex.data.repository.application.ApplicationRepositoryInterface
import com.welvavex.data.repository.attachments.AttachmentRepositoryInterface
import com.welvavex.data.repository.attachments.FeatureAttachmentRepositoryInterface
import com.welvavex.data.repository.documents.DocumentsRepositoryInterface
import com.welvavex.data.repository.domainitem.DomainItemDataHelperInterface
import com.welvavex.data.repository.domainitem.DomainItemRepositoryInterface
import com.welvavex.data.repository.domainitem.DomainItemUtilInterface
import com.welvavex.data.repository.domainitem.FilterConfigHelperInterface
import com.welvavex.data.repository.domainitem.QueriesRepositoryInterface
import com.welvavex.data.repository.location.LocationRepositoryInterface
import com.welvavex.data.repository.map.esri.WebmapApiInterface
import com.welvavex.data.repository.util.OperationHandlerInterface
import com.welvavex.data.repository.util.OperationType
import com.welvavex.data.repository.util.SnackbarUtil
import com.welvavex.data.repository.util.operations.ChangeFileDescriptionOperation
import com.welvavex.data.repository.util.operations.FetchAllInstanceDetailsOperation
import com.welvavex.data.repository.util.operations.FileDownloadOperation
import com.welvavex.data.repository.util.operations.FileUploadOperation
import com.welvavex.data.repository.util.operations.RenameFileOperation
import com.welvavex.data.repository.util.operations.SubmitInstanceOperation
import com.welvavex.data.repository.weather.WeatherRepositoryInterface
import com.welvavex.data.repository.workflow.WorkflowRepositoryInterface
import com.welvavex.data.sync.cityworkssync.AllActivitySyncHelperInterface
import com.welvavex.data.sync.cityworkssync.AllActivitySyncInterface
import com.welvavex.data.sync.cityworkssync.PelnetixDataRepositoryInterface
import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface
import com.welvavex.data.sync.cityworkssync.PelnetixTokenRepository
import com.welvavex.data.sync.cityworkssync.PelnetixTokenService
import com.welvavex.data.sync.cityworkssync.CommentsSyncInterface
import com.welvavex.data.sync.cityworkssync.CommonConfigSyncInterface
import com.welvavex.data.sync.cityworkssync.CommonUtilInterface
import com.welvavex.data.sync.cityworkssync.cases.CaseConfigurationsInterface
import com.welvavex.data.sync.cityworkssync.cases.CaseDomainItemUtilInterface
import com.welvavex.data.sync.cityworkssync.cases.CasePushInterface
import com.welvavex.data.sync.cityworkssync.cases.CaseSyncInterface
import com.welvavex.data.sync.cityworkssync.cases.CaseTaskConfigurationsInterface
import com.welvavex.data.sync.cityworkssync.cases.CaseTemplateSyncInterface
import com.welvavex.data.sync.cityworkssync.cases.CaseViolationConfigurationsInterface
import com.welvavex.data.sync.cityworkssync.costs.CostsSyncInterface
import com.welvavex.data.sync.cityworkssync.inspections.InspectionConfigurationsInterface
import com.welvavex.data.sync.cityworkssync.inspections.InspectionPushInterface
import com.welvavex.data.sync.cityworkssync.inspections.InspectionSyncInterface
import com.welvavex.data.sync.cityworkssync.inspections.InspectionTemplatesSyncInterface
import com.welvavex.data.sync.cityworkssync.inspections.InspectionsDomainItemUtilInterface
import com.welvavex.data.sync.cityworkssync.inspections.observations.ObservationConfigInterface
import com.welvavex.data.sync.cityworkssync.inspections.observations.ObservationDefinitionsInterface
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestConfigurationsInterface
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestDomainItemUtilInterface
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestPushInterface
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestSyncInterface
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestTemplateSyncInterface
import com.welvavex.data.sync.cityworkssync.workorders.CustomFieldConfigInterface
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderAttributeDefinitionsInterface
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderConfigurationsInterface
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderPushInterface
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderSyncInterface
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderTasksInterface
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderTemplatesSyncInterface
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrdersDomainItemUtilInterface
import com.welvavex.data.sync.common.ApplicationSyncInterface
import com.welvavex.data.sync.common.AssetConfigurationInterface
import com.welvavex.data.sync.common.AttachmentSyncInterface
import com.welvavex.data.sync.common.GeodatabaseSyncService
import com.welvavex.data.sync.common.MapSyncInterface
import com.welvavex.data.sync.common.SyncInterface
import com.welvavex.data.sync.common.SyncState
import com.welvavex.data.sync.ebuildersync.EBuilderConfigRepositoryInterface
import com.welvavex.data.sync.ebuildersync.EBuilderFileRepositoryInterface
import com.welvavex.data.sync.ebuildersync.EBuilderMapRepositoryInterface
import com.welvavex.data.sync.ebuildersync.EBuilderProjectRepositoryInterface
import com.welvavex.data.sync.ebuildersync.EBuilderWorkflowRepositoryInterface
import com.welvavex.data.sync.ebuildersync.EbuilderDataRepositoryInterface
import com.welvavex.data.sync.forms.SmartFormsConfigurationInterface
import com.welvavex.data.sync.forms.SmartFormsDomainItemUtilInterface
import com.welvavex.data.sync.forms.SmartFormsPushInterface
import com.welvavex.data.sync.forms.SmartFormsSync
import com.welvavex.data.sync.unitysync.DomainItemClassificationsSync
import com.welvavex.data.sync.unitysync.DomainItemTypeSync
import com.welvavex.data.sync.unitysync.UserAccountSync
import com.welvavex.global.GlobalDatabase
import com.welvavex.kmp.core.credentials.TokenHelperInterface
import com.welvavex.kmp.ebuilder.api.EbuilderApiInterface
import com.welvavex.kmp.ebuilder.gis.api.EbuilderGisApiInterface
import com.welvavex.location.UnityLocationManagerInterface
import com.welvavex.location.tmmv2.TMMClient
import com.welvavex.presenter.accounts.AccountManagerInterface
import com.welvavex.presenter.login.CwLoginManagerInterface
import com.welvavex.presenter.login.EbLoginManagerInterface
import com.welvavex.presenter.login.OneMobileLoginManager
import com.welvavex.presenter.login.UnityLoginManagerInterface
import com.welvavex.presenter.map.MapRepository
import com.welvavex.presenter.settings.SettingsManagerInterface
import com.welvavex.smartforms.SmartFormsServiceInterface
import com.welvavex.storage.FileDependenciesHelperInterface
import com.welvavex.trimbleconnect.api.WelvavexConnectServiceInterface
import com.welvavex.trimbleconnect.api.repository.WelvavexConnectRepositoryInterface
import com.welvavex.unity.api.UnityServiceInterface
import com.welvavex.unity.api.mapApi.MapApiServiceInterface
import com.welvavex.weather.WeatherServiceInterface
import com.welvavex.work.WorkDatabase
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.module

/**
 * Defining this val only records the definitions. No constructor here runs until something asks
 * the container for the matching type, so a definition whose dependencies are missing only fails
 * on that first lookup.
 */
public val dataModule: Module =
    module {
        // The get() calls below look up dependencies in the whole started container, so the types
        // they ask for must be defined here, in these included modules, or in other loaded
        // modules.
        includes(platformCoreModule)
        includes(kmpCoreModule())

        single<GlobalDataRepositoryInterface> { GlobalDataRepositoryImpl() }

        single<MapSyncInterface> { MapSyncRepositoryImpl() }

        single<ConfigDataRepositoryInterface> { ConfigDataRepositoryImpl() }

        single<WorkDataRepositoryInterface> { WorkDataRepositoryImpl() }

        single<ConnectDataRepositoryInterface> { ConnectDataRepositoryImpl() }

        // The client id is read from the SDK properties once, when the single is first built, so a
        // later change to those properties does not reach this manager.
        single<OneMobileLoginManager> {
            val sdkProps = get<OneMobileSdkPropertiesInterface>()
            OneMobileLoginManager(sdkProps.oneMobileWelvavexIdentityClientId)
        }

        // The same properties object supplies a separate Unity client id, so the two login
        // managers are built with different identifiers.
        single<UnityLoginManagerInterface> {
            val sdkProps = get<OneMobileSdkPropertiesInterface>()
            UnityLoginManager(sdkProps.oneMobileWelvavexIdentityUnityClientId)
        }

        // Every lookup of an unqualified CoroutineDispatcher yields the main dispatcher, so any
        // component that injects this type runs its coroutines on the main thread.
        factory<CoroutineDispatcher> { Dispatchers.Main }

        single<EbLoginManagerInterface> { EbLoginManager() }

        single<CwLoginManagerInterface> { CwLoginManager() }

        single<SettingsManagerInterface> { SettingsManager() }

        single<UnityLocationManagerInterface> { UnityLocationManager() }

        single<TMMClient> { TMMClient() }

        single<AppChooserRepositoryInterface> { AppChooserRepositoryImpl() }
        single<CommitmentRepositoryInterface> { CommitmentRepositoryImpl() }

        // These factories build a fresh API client on every get. A single that takes one of them,
        // such as AccountManager below, keeps the instance it got when it was built.
        factory<EbuilderApiInterface> { EbuilderApi() }

        factory<WeatherServiceInterface> { WeatherService() }

        factory<EbuilderGisApiInterface> { EbuilderGisApi() }

        factory<WebmapApiInterface> { WebmapApi() }

        // The named arguments make each dependency explicit. The last one has no type argument, so
        // Koin takes the requested type from the constructor parameter.
        single<AccountManagerInterface> {
            AccountManager(
                ebuilderApi = get<EbuilderApiInterface>(),
                gisApiService = get<EbuilderGisApiInterface>(),
                unityServiceInterface = get(),
            )
        }

        single<ApplicationSyncInterface> {
            ApplicationSync(repository = get())
        }

        // The single constructor parameter is resolved by its declared type.
        single<SmartFormsServiceInterface> { SmartFormsService(get()) as SmartFormsServiceInterface }

        // Each of the three get() calls is resolved by the type of the matching constructor
        // parameter, in order.
        single<UnityServiceInterface> { UnityService(get(), get(), get()) }

        // This key is answered by looking up the concrete DomainItemRepositoryImpl in the
        // container. Resolving the interface fails unless a definition for that concrete type is
        // loaded.
        single<DomainItemRepositoryInterface> { get<DomainItemRepositoryImpl>() as DomainItemRepositoryInterface }

        // The type argument names the repository interface outright instead of leaving it to
        // inference.
        single<MapApiServiceInterface> { MapApiService(get<MapApiRepositoryInterface>()) }

        single<PelnetixServiceInterface> { PelnetixService(get()) }

        single<TokenHelperInterface> { TokenHelper() }

        single<PelnetixTokenService> { PelnetixTokenService() }

        // Both constructor arguments are resolved by parameter type when the repository is first
        // requested.
        single<PelnetixTokenRepository> { PelnetixTokenRepository(get(), get()) }

        single<GeodatabaseSyncService> { GeodatabaseSyncService() }

        single<SyncInterface> { SyncRepository() }

        // As a single, one SyncState object is handed to every component that injects it, so any
        // state it holds is shared among them.
        single<SyncState> { SyncState() }

        single<DomainItemTypeSync> { DomainItemTypeSync(get(), get()) }

        single<DomainItemClassificationsSync> { DomainItemClassificationsSync(get(), get()) }

        single<UserAccountSync> { UserAccountSync(get(), get()) }

        // The four dependencies are resolved by constructor parameter types, so changing that
        // constructor's parameter types changes which definitions must exist.
        single<SmartFormsSync> { SmartFormsSync(get(), get(), get(), get()) }

        single<ApplicationCountsInterface> { ApplicationCounts() }

        single<FeatureAttachmentRepositoryInterface> { FeatureAttachmentRepository(get()) }

        single<MapRepository> { MapRepository() }

        single<UserPreferenceRepositoryInterface> { UserPreferenceRepositoryImpl() }
        single<PlatformSpecificLoginHelperInterface> { PlatformSpecificLoginHelper() }
        single<DomainItemUtilInterface> { DomainItemUtilImpl() }
        single<DomainItemDataHelperInterface> { DomainItemDataHelperImpl() }

        single<FilterConfigHelperInterface> { FilterConfigHelperImpl() }

        // Unified Config Sync Components
        single<CommonConfigSyncInterface> { CommonConfigSync() }
        single<CommonUtilInterface> { CommonUtil() }

        // Inspection Components
        single<InspectionTemplatesSyncInterface> { InspectionTemplatesSync() }
        single<InspectionSyncInterface> { InspectionSync() }
        single<InspectionConfigurationsInterface> { InspectionConfigurations() }
        single<InspectionsDomainItemUtilInterface> { InspectionsDomainItemUtil() }

        // Observation Components
        single<ObservationConfigInterface> { ObservationConfig() }
        single<ObservationDefinitionsInterface> { ObservationDefinitions() }

        // Ebuilder
        single<EbuilderDataRepositoryInterface> { EbuilderDataRepository() }
        single<EBuilderWorkflowRepositoryInterface> { EbuilderWorkflowRepository() }
        single<EBuilderConfigRepositoryInterface> { EbuilderConfigRepository() }
        single<EBuilderProjectRepositoryInterface> { EbuilderProjectRepository() }
        single<EBuilderFileRepositoryInterface> { EbuilderFileRepository() }
        single<EBuilderMapRepositoryInterface> { EbuilderMapRepository() }

        // ServiceRequest Components
        single<ServiceRequestTemplateSyncInterface> { ServiceRequestTemplateSync() }
        single<ServiceRequestConfigurationsInterface> { ServiceRequestConfigurations() }

        // WorkOrder Components
        single<WorkOrderTemplatesSyncInterface> { WorkOrderTemplatesSync() }
        single<WorkOrderConfigurationsInterface> { WorkOrderConfigurations() }
        single<WorkOrderAttributeDefinitionsInterface> { WorkOrderAttributeDefinitions() }
        single<WorkOrdersDomainItemUtilInterface> { WorkOrdersDomainItemUtil() }
        single<WorkOrderSyncInterface> { WorkOrderSync() }
        single<WorkOrderTasksInterface> { WorkOrderTasks() }
        single<CustomFieldConfigInterface> { CustomFieldConfig() }

        // AllActivity Components
        single<AllActivitySyncInterface> { AllActivitySync() }
        single<AllActivitySyncHelperInterface> { AllActivitySyncHelper() }

        // Pelnetix Components
        single<PelnetixDataRepositoryInterface> { PelnetixDataRepository() }

        // Forms and Attachments
        single<FormDefinitionUtilInterface> { FormDefinitionUtil() }
        single<DocumentsRepositoryInterface> { DocumentsRepository() }
        single<LocationRepositoryInterface> { LocationRepositoryImpl() }
        single<WeatherRepositoryInterface> { WeatherRepositoryImpl() }
        single<AttachmentSyncInterface> { AttachmentSyncRepository() }
        single<AttachmentRepositoryInterface> { AttachmentRepositoryImpl() }
        single<FileDependenciesHelperInterface> { FileDependenciesHelper() }
        single<WorkflowRepositoryInterface> { WorkflowRepositoryImpl() }

        // App Extensions
        single<CommentsSyncInterface> { CommentsSync() }
        single<CostsSyncInterface> { CostsSync() }

        single<InspectionPushInterface> { InspectionPushImpl() }
        single<WorkOrderPushInterface> { WorkOrderPushImpl() }
        single<ServiceRequestDomainItemUtilInterface> { ServiceRequestDomainItemUtilImpl() }

        // ServiceRequest Data Layer
        single<ServiceRequestSyncInterface> { ServiceRequestSyncImpl() }
        single<QueriesRepositoryInterface> { QueriesRepositoryImpl() }

        single<ServiceRequestPushInterface> { ServiceRequestPushImpl() }

        // Case Sync Components
        single<CaseTemplateSyncInterface> { CaseTemplateSyncImpl() }
        single<CaseSyncInterface> { CaseSyncImpl() }
        single<CaseConfigurationsInterface> { CaseConfigurationsImpl() }
        single<CaseTaskConfigurationsInterface> { CaseTaskConfigurationsImpl() }
        single<CaseViolationConfigurationsInterface> { CaseViolationConfigurationsImpl() }
        single<CaseDomainItemUtilInterface> { CaseDomainItemUtilImpl() }
        single<CasePushInterface> { CasePushImpl() }

        // SmartForms Components
        single<SmartFormsPushInterface> { SmartFormsPushImpl() }
        single<SmartFormsDomainItemUtilInterface> { SmartFormsDomainItemUtilImpl() }

        // AttachmentOperations
        single<OperationType>(named(FileDownloadOperation::class.simpleName ?: "FileDownloadOperation")) {
            FileDownloadOperation(get())
        }
        // The qualifier is the class name RenameFileOperation, built the same way as above.
        single<OperationType>(named(RenameFileOperation::class.simpleName ?: "RenameFileOperation")) {
            RenameFileOperation(get())
        }
        // This qualifier follows the same simple-name pattern.
        single<OperationType>(
            named(ChangeFileDescriptionOperation::class.simpleName ?: "ChangeFileDescriptionOperation"),
        ) {
            ChangeFileDescriptionOperation(get())
        }
        // Looked up with named("FileUploadOperation").
        single<OperationType>(named(FileUploadOperation::class.simpleName ?: "FileUploadOperation")) {
            FileUploadOperation(get())
        }
        // Looked up with named("SubmitInstanceOperation").
        single<OperationType>(named(SubmitInstanceOperation::class.simpleName ?: "SubmitInstanceOperation")) {
            SubmitInstanceOperation(get())
        }

        // Looked up with named("FetchAllInstanceDetailsOperation"). Each of the six operations
        // receives one dependency, resolved by its constructor parameter type.
        single<OperationType>(
            named(FetchAllInstanceDetailsOperation::class.simpleName ?: "FetchAllInstanceDetailsOperation"),
        ) {
            FetchAllInstanceDetailsOperation(get())
        }
        single<AssetConfigurationInterface> { AssetConfigurationImpl() }

        single<SmartFormsConfigurationInterface> { SmartFormsConfigurationImpl() }

        single<OperationHandlerInterface> { OperationHandler() }

        single<SnackbarUtil> { SnackbarUtil() }

        single<ConfigCacheInterface> { ConfigCache() }

        // This database is a single outside the user scope, so its driver is opened once, from the
        // GlobalFileName file name, and then kept for as long as the container lives.
        single<GlobalDatabase> {
            GlobalDatabase(openDatabase(get<GlobalFileName>().dbFileName, GlobalDatabase.Schema))
        }
        single<WelvavexConnectServiceInterface> { WelvavexConnectService() }
        single<WelvavexConnectRepositoryInterface> { WelvavexConnectRepository() }
        single<ApplicationRepositoryInterface> { ApplicationRepositoryImpl() }
        // Definitions in this block can be resolved only through an open UserScope instance. Each
        // scope instance opens its own drivers on first lookup and drops its instances when the
        // scope is closed. The file name types are looked up when each database is first requested
        // inside the scope.
        scope<UserScope> {
            // Unqualified lookups of ConfigDatabase in the scope return this handle on the main
            // config file.
            scoped<ConfigDatabase> {
                ConfigDatabase(openDatabase(get<ConfigFileName>().dbFileName, ConfigDatabase.Schema))
            }
            // A second ConfigDatabase, reached only with named("temp"), opens the temporary file
            // name with the same schema, so both files are created or migrated to the same
            // version.
            scoped<ConfigDatabase>(named("temp")) {
                ConfigDatabase(openDatabase(get<ConfigFileName>().dbFileNameTemp, ConfigDatabase.Schema))
            }
            // The work database is opened with its own schema and file name. Its stored version is
            // tracked on its own, separately from the config files.
            scoped<WorkDatabase> {
                WorkDatabase(openDatabase(get<WorkFileName>().dbFileName, WorkDatabase.Schema))
            }
            // The connect database follows the same pattern as the work database, each file
            // keeping its own stored version.
            scoped<ConnectDatabase> {
                ConnectDatabase(openDatabase(get<ConnectFileName>().dbFileName, ConnectDatabase.Schema))
            }
        }
    }

// Opens a driver for the given file, switches the journal mode and creates or migrates the schema
// according to the stored user_version.
private fun Scope.openDatabase(
    fileName: String,
    schema: SqlSchema<QueryResult.Value<Unit>>,
): SqlDriver {
    // The driver factory is looked up from the scope that calls this function, so it must be
    // resolvable from both the root container and the user scope.
    val driver = get<DatabaseDriverFactory>().createDriver(fileName)
    driver.executeQuery(null, "PRAGMA journal_mode = WAL", {
        it.next()
        QueryResult.Value(it.getString(0))
    }, 0)
    val currentVersion =
        driver.executeQuery(null, "PRAGMA user_version", {
            it.next()
            QueryResult.Value(it.getLong(0)!!)
        }, 0).value
    // A stored version of 0 is taken to mean an empty file, so the full schema is created. For
    // example, with schema.version 5, a new file gets every table created and is then marked 5.
    if (currentVersion == 0L) {
        schema.create(driver)
        // The version is written only after create returns, so the next open sees a nonzero
        // version and skips creation.
        driver.execute(null, "PRAGMA user_version = ${schema.version}", 0)
    } else if (currentVersion < schema.version) {
        schema.migrate(driver, currentVersion, schema.version)
        driver.execute(null, "PRAGMA user_version = ${schema.version}", 0)
    }
    // The driver is returned still open. The database wrapper built around it owns it from here,
    // and this function never closes it.
    return driver
}
