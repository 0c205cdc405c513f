/*
 * Wires the app's data layer into Koin: repositories, sync and push helpers, login managers, API
 * clients and the SQLDelight databases behind them. Most bindings are singletons created lazily on
 * first resolution, while API clients and the coroutine dispatcher are factories. Per-user
 * databases live in UserScope and take their file names from SyncState.currentAuthenticatedUser at
 * creation, so that user must be set before a scope first resolves one. File operations are
 * registered under named qualifiers and found at runtime through the Koin instance passed to
 * OperationHandler. The config and connect databases run openDatabase on every open, which enables
 * foreign keys and publishes GeoConfig values as process-wide system properties.
 */
package com.welvavex.di

import androidx.sqlite.db.SupportSQLiteDatabase

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.driver.android.AndroidSqliteDriver

import com.welvavex.config.ConfigDatabase
import com.welvavex.connect.ConnectDatabase
import com.welvavex.data.PlatformSpecificLoginHelperInterface
import com.welvavex.data.cache.ConfigCacheInterface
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
import com.welvavex.data.sync.common.FormDefinitionsSync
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
import com.welvavex.data.sync.unitysync.DomainItemClassificationsSync
import com.welvavex.data.sync.unitysync.DomainItemTypeSync
import com.welvavex.data.sync.unitysync.UserAccountSync
import com.welvavex.global.GlobalDatabase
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
import org.koin.dsl.module

/**
 * Each bare get() is resolved from the type of the constructor parameter it fills. Changing a
 * constructor's parameter types or order changes which binding is pulled in. A missing binding
 * fails only when that definition is first resolved, not when the module is loaded.
 */
val dataModule: Module = module {
    // Bindings that the get() calls below need but that are not declared in this block must come
    // from these included modules or from other loaded modules.
    includes(platformCoreModule)
    includes(kmpCoreModule())
    single<GlobalDataRepositoryInterface> { GlobalDataRepository(get(), get(), get(),get(),get()) }
    single<MapSyncInterface> { MapSyncHelper(get(), get(),get(),get(),get(),get(),get(),get()) }
    single<ConfigDataRepositoryInterface> { ConfigDataRepository(get(), get(),get(),get(),get()) }
    // dispatcher = get() resolves the CoroutineDispatcher factory declared below. Declaration
    // order inside the module does not matter because resolution happens lazily.
    single<WorkDataRepositoryInterface> { WorkDataRepository(dispatcher = get(),get()) }
    single<ConnectDataRepositoryInterface> { ConnectDataRepository(dispatcher = get(),get(),get(),get(),get(),get()) }
    // getUserPreference() is called once, when this singleton is first created, and its result is
    // passed to the constructor. Later calls to the repository do not reach this instance's
    // constructor again.
    single { OneMobileLoginManager(get(), get(),get<UserPreferenceRepositoryInterface>().getUserPreference(),get(), get(),get(),get(),get()) }
    // This binding and the three below all return the same OneMobileLoginManager singleton, so
    // every one of these interfaces shares one object and its state.
    single<UnityLoginManagerInterface> { get<OneMobileLoginManager>() }
    // A factory reruns this lambda on each lookup, but it returns the shared Dispatchers.Default
    // each time. So every dispatcher = get() in this module receives Default.
    factory<CoroutineDispatcher> { Dispatchers.Default }
    single<EbLoginManagerInterface> { get<OneMobileLoginManager>() }
    single<CwLoginManagerInterface> { get<OneMobileLoginManager>() }
    single<SettingsManagerInterface> { get<OneMobileLoginManager>() }
    single<UnityLocationManagerInterface> { UnityLocationManager(get(),get(),get()) }
    single<TMMClient> { TMMClient(get()) }

    single<AppChooserRepositoryInterface> { AppChooserRepository(get(), get(),get(),get(),get(),get()) }

    // As factories, these API clients are built anew for every injection instead of being shared
    // like the singletons around them.
    factory<EbuilderApiInterface> { EbuilderApi(get(), get()) }
    factory<WeatherServiceInterface> { WeatherService(get()) }
    factory<EbuilderGisApiInterface> { EbuilderGisApi(get(), get()) }
    factory<WebmapApiInterface> { WebmapApi(get(), get()) }
    single<AccountManagerInterface> { AccountManager(get(), get(),get(), get(),get()) }
    single<ApplicationSyncInterface> { ApplicationSyncManager(get(), get(), get(), get(), get(),get()) }
    single<UnityServiceInterface> { UnityService(get(), get(),get()) }
    single<DomainItemRepositoryInterface> { DomainItemRepository(get(), get(),get(),get(),get(),get()) }

    single<MapApiServiceInterface> { MapApiService(get(),get()) }
    single<PelnetixServiceInterface> { PelnetixService(get(),get()) }
    single<PelnetixTokenService> { PelnetixTokenService(get()) }
    single<PelnetixTokenRepository> { PelnetixTokenRepository(get(), get(), get(),get(),get(),get()) }
    single<GeodatabaseSyncService> { GeodatabaseSyncService(get(), get(), get(), get(),get(),get(),get(),get(),get()) }
    single<SyncInterface> { SyncService(get(),get(),get(), get(), get(), get(),get(),get(),get(),get()) }
    // Holds currentAuthenticatedUser, which the UserScope databases read to pick their file names.
    // It must name the right user before those databases are first resolved.
    single<SyncState> { SyncState() }
    // The query objects come from GlobalDatabase, so resolving this helper also creates global.db
    // if it has not been opened yet.
    single<DomainItemTypeSync> {
        DomainItemTypeSyncHelper(request = get(),
            domainItemTypeQueries = get<GlobalDatabase>().domainItemTypeQueries,
            domainItemPermQueries = get<GlobalDatabase>().domainItemTypePermissionQueries, syncState = get(),get())
    }
    single<DomainItemClassificationsSync> {
        DomainItemClassificationsSyncHelper(
            request = get(),
            domainItemClassificationQueries = get<GlobalDatabase>().domainItemClassificationQueries, syncState = get()
            ,get(),get(),get(),get(),get()
        )
    }
    single<UserAccountSync> { UserAccountSyncHelper(get(), get()) }
    // Mixes query sets from two databases: two from GlobalDatabase and one from ConfigDatabase.
    single<FormDefinitionsSync> {
        FormDefinitionsSyncHelper(
            get(),
            get<GlobalDatabase>().formDefinitionQueries,
            get<GlobalDatabase>().formDefinitionV2Queries,
            get<ConfigDatabase>().domainItemTypeVersionQueries,
            get()
        )
    }

    // Built only from two GlobalDatabase query sets, so it has no dependency on any user-scoped
    // database.
    single<ApplicationCountsInterface> {
        ApplicationCounts(
            get<GlobalDatabase>().dataSyncCountQueries,
            get<GlobalDatabase>().surveyQueries
        )
    }

    single<FeatureAttachmentRepositoryInterface> {
        FeatureAttachmentRepository(dispatcher = get(),get())
    }
    single<MapRepository> { MapRepositoryImpl(get(),get()) }
    single<UserPreferenceRepositoryInterface> { UserPreferenceRepository() }
    // The fourth argument uses getOrNull(). If no binding exists for that type, null is passed
    // instead of resolution failing.
    single<PlatformSpecificLoginHelperInterface> {
        PlatformSpecificLoginHelper(
        get(),get(),get(),getOrNull(), get(),get(),get(),get(),get(),get())
    }

    // Like other singletons here that take ConfigDatabase queries, this keeps the query objects of
    // whichever ConfigDatabase instance was resolved when it was first created.
    single<DomainItemUtilInterface> { DomainItemUtil(get(),
        get<ConfigDatabase>().attributeTypeQueries,
        get<ConfigDatabase>().classificationsInfoQueries,
        get<ConfigDatabase>().domainItemTypeClassificationsQueries,
        get<ConfigDatabase>().domainItemAttributesQueries,get()) }
    // Takes four query sets from ConfigDatabase plus two injected dependencies.
    single<DomainItemDataHelperInterface> { DomainItemDataHelper(get<ConfigDatabase>().addressQueries,get<ConfigDatabase>().gisFeatureQueries,get<ConfigDatabase>().domainItemQueries,get<ConfigDatabase>().domainItemAttributesQueries,get(),get()) }
    single<FilterConfigHelperInterface> { FilterConfigHelper(get<ConfigDatabase>().filterConfigQueries) }
    single<CommonConfigSyncInterface> { CommonConfigSyncHelper(get(),get()) }
    single<CommonUtilInterface> { CommonUtil(get(),get()) }
    single<InspectionTemplatesSyncInterface> { InspectionTemplatesSyncHelper(get(),
        get(),get(),get(),get(),get(),get(),get(),get(),get(),get(),get(),get(),get(),get(),get()) }
    single<InspectionSyncInterface> { InspectionSyncHelper(get<ConfigDatabase>().dataSyncAuthorizationQueries,get<ConfigDatabase>().dataSyncStatusQueries, get(),get(),get(),get(),get(),get(),get()) }
    single<InspectionConfigurationsInterface> { InspectionConfigurationsHelper(get(),get(),get(),get(),get(),get(),get()) }
    single<InspectionsDomainItemUtilInterface> { InspectionsDomainItemUtil(get(),get(),get(),get(),get(),get(),get()) }
    // getUserPreference() is evaluated once, at singleton creation, the same way as for the login
    // manager.
    single<ObservationConfigInterface> { ObservationConfigHelper(get(),get(),get(),get(),get(),get(),get(),get(),get<UserPreferenceRepositoryInterface>().getUserPreference(),get()
        ,get(),get()) }
    single<ObservationDefinitionsInterface> { ObservationDefinitionsHelper(get(),get(),get(),get(),get(),get(),get(),get<UserPreferenceRepositoryInterface>().getUserPreference(),get()
        ,get(),get()) }

    single<EbuilderDataRepositoryInterface> { EbuilderDataRepository(dispatcher = get(),get()) }
    single<EBuilderWorkflowRepositoryInterface> { EBuilderWorkflowRepository(dispatcher = get()) }
    single<EBuilderConfigRepositoryInterface> { EBuilderConfigRepository(ebuilderService = get(), get<GlobalDatabase>().eBuilderProjectQueries,get(),get()) }
    single<EBuilderProjectRepositoryInterface> { EBuilderProjectRepository(ebuilderService = get(),mEbuilderAuthQueries = get<GlobalDatabase>().eBuilderAuthQueries,get(),get(),get(),get(),get()) }
    single<EBuilderFileRepositoryInterface> { EBuilderFileRepository(ebuilderService = get(),mEbuilderAuthQueries = get<GlobalDatabase>().eBuilderAuthQueries,dispatcher = get(),get()) }
    single<EBuilderMapRepositoryInterface> { EBuilderMapRepository(ebuilderService = get(),mEbuilderAuthQueries = get<GlobalDatabase>().eBuilderAuthQueries) }

    single<ServiceRequestTemplateSyncInterface> { ServiceRequestTemplateSyncHelper(get(),get(),get(),get(),get(),get(),get(),get()) }
    single<ServiceRequestConfigurationsInterface> { ServiceRequestConfigurationsHelper(get(),get(),get(),get(),get(),get()) }
    single<WorkOrderTemplatesSyncInterface> { WorkOrderTemplatesSyncHelper(get(),get(),get(),get(),get(),get(),get(),get(),get(),get()) }
    single<WorkOrderConfigurationsInterface> { WorkOrderConfigurationsHelper(get(),get(),get(),get(),get(),get(),get()) }
    single<WorkOrderAttributeDefinitionsInterface> { WorkOrderAttributeDefinitionsHelper(get(),get(),get(),get(),get(),get()) }
    single<WorkOrdersDomainItemUtilInterface> { WorkOrdersDomainItemUtil(get(),get(),get(),get(),get(),get()) }
    single<WorkOrderSyncInterface> { WorkOrderSyncHelper(get(),get(),get(),get(),get(),get(),get(),get()) }
    single<WorkOrderTasksInterface> { WorkOrderTasksHelper(get(),get(),get(),get(),get(),get(), get<GlobalDatabase>().authorizationsQueries,get(),get(),get()) }
    single<CustomFieldConfigInterface> { CustomFieldConfigHelper(get(),get(),get(),get(),get(),get(),get(),get(),get()) }
    // This and the next line are two separate single definitions of AllActivitySyncHelper. They
    // produce two distinct instances, so state held in one is not visible through the other
    // interface.
    single<AllActivitySyncInterface> { AllActivitySyncHelper(get(),get(),get(),get(),get(),get(),get(),get(),get(),get()) }

    single<AllActivitySyncHelperInterface> { AllActivitySyncHelper(get(),get(),get(),get(),get(),get(),get(),get(),get(),get()) }

    single<PelnetixDataRepositoryInterface> { PelnetixDataRepository(get()) }
    single<FormDefinitionUtilInterface> { FormDefinitionUtil(get<ConfigDatabase>().formDefinitionV2Queries, get<ConfigDatabase>().formFieldQueries) }

    single<DocumentsRepositoryInterface> { DocumentsRepository() }

    single<LocationRepositoryInterface> { LocationRepository() }

    single<WeatherRepositoryInterface> { WeatherRepository(get(),get(),get()) }
    single<AttachmentSyncInterface> { AttachmentSyncHelper(get(),get(),get(),get(),get(),get(),get(),get(),get(),get(),get(),get()) }
    // Receives Dispatchers.Default directly rather than through the CoroutineDispatcher binding,
    // so changing that binding does not affect this repository or WorkflowRepository.
    single<AttachmentRepositoryInterface> { AttachmentRepository(Dispatchers.Default,get()) }
    single<FileDependenciesHelperInterface> { FileDependenciesHelper() }
    single<WorkflowRepositoryInterface> { WorkflowRepository(Dispatchers.Default) }

    // Gets an htmlFixLog from both GlobalDatabase and ConfigDatabase, so it touches both the
    // shared and the per-user store.
    single<CommentsSyncInterface> { CommentsSyncHelper(get(),get(),get<GlobalDatabase>().htmlFixLog, get<ConfigDatabase>().htmlFixLog,get(),get()) }

    single<CostsSyncInterface> { CostsSyncHelper(get(),get(),get(),get(),get(),get(),get(),get(),get(),get(),get()) }
    single<InspectionPushInterface> { InspectionPushHelper(get<ConfigDatabase>().dataSyncStatusQueries,get<ConfigDatabase>().observationValueHistoryQueries, get<ConfigDatabase>().dataSyncAuthorizationQueries,get(),get(),get(),get(),get(),get(),get(),get(),get()) }
    single<WorkOrderPushInterface> { WorkOrderPushHelper(get<ConfigDatabase>().dataSyncStatusQueries,get<ConfigDatabase>().dataSyncAuthorizationQueries,get(),get(),get(),get(),get(),get(),get(),get(),get(),get()) }
    single<ServiceRequestDomainItemUtilInterface> { ServiceRequestDomainItemUtil(get(),get(),get(),get(),get(),get(),get()) }

    single<ServiceRequestSyncInterface> { ServiceRequestSyncHelper(get(),get(),get(),get(),get(),get(),get(),get()) }
    single<QueriesRepositoryInterface> { QueriesRepository(get(),get()) }
    single<ServiceRequestPushInterface> { ServiceRequestPushHelper(get<ConfigDatabase>().dataSyncStatusQueries,get(),get<ConfigDatabase>().dataSyncAuthorizationQueries,get(),get(),get(),get(),get(),get(),get(),get(),get(),get()) }
    single<CaseTemplateSyncInterface> { CaseTemplateSyncHelper(get(),get(),get(),get(),get(),get(),get(),get(),get(),get()) }
    single<CaseSyncInterface> { CaseSyncHelper(get(), get(), get<GlobalDatabase>().authorizationsQueries,get(),get(),get(),get(),get(),get()) }
    single<CaseConfigurationsInterface> { CaseConfigurationsHelper(get(), get(),get(),get(),get(),get(),get(),get()) }
    single<CaseTaskConfigurationsInterface> { CaseTaskConfigurationsHelper(get(),get(),get(),get(),get(),get(),get(),get()) }
    single<CaseViolationConfigurationsInterface> { CaseViolationConfigurationsHelper(get(), get(),get(),get(),get(),get(),get(),get(),get(),get()) }
    single<CaseDomainItemUtilInterface> { CaseDomainItemUtil(get(),get(),get(),get(),get(),get()) }
    single<CasePushInterface> { CasePushHelper(get<ConfigDatabase>().dataSyncStatusQueries,get(), get<ConfigDatabase>().dataSyncAuthorizationQueries,get(),get(),get(),get(),get(),get(),get(),get()) }

    // Operations are registered by their class name so the handler can look them up
    single<OperationType>(named(FileDownloadOperation::class.simpleName ?: "FileDownloadOperation")) { FileDownloadOperation(get()) }
    // The qualifier is the class's simple name. The fallback literal is the same text and is used
    // only if simpleName returns null. Renaming a class changes its qualifier unless the literal
    // and the lookup side are kept in step.
    single<OperationType>(named(RenameFileOperation::class.simpleName ?: "RenameFileOperation")) { RenameFileOperation(get()) }
    single<OperationType>(named(ChangeFileDescriptionOperation::class.simpleName ?: "ChangeFileDescriptionOperation")) { ChangeFileDescriptionOperation(get()) }
    single<OperationType>(named(FileUploadOperation::class.simpleName ?: "FileUploadOperation")) { FileUploadOperation(get()) }
    single<OperationType>(named(SubmitInstanceOperation::class.simpleName ?: "SubmitInstanceOperation")) { SubmitInstanceOperation(get()) }
    single<OperationType>(named(FetchAllInstanceDetailsOperation::class.simpleName ?: "FetchAllInstanceDetailsOperation")) { FetchAllInstanceDetailsOperation(get()) }

    single<AssetConfigurationInterface> { AssetConfigurationHelper(get(),get()) }
    // OperationHandler receives the Koin container itself instead of resolved dependencies, which
    // lets it resolve the named OperationType singletons above at call time.
    single<OperationHandlerInterface> { OperationHandler(getKoin()) }
    single<SnackbarUtil> { SnackbarUtil() }
    single<ConfigCacheInterface> { ConfigCache() }
    // A single global.db shared by all users, unlike the per-user databases in UserScope. The
    // Android Context comes from get().
    single<GlobalDatabase> {
        GlobalDatabase(
            driver = AndroidSqliteDriver(
                schema = GlobalDatabase.Schema,
                context = get(),
                name = "global.db"
            )
        )
    }
    single<WelvavexConnectServiceInterface> { WelvavexConnectService(get()) }
    single<WelvavexConnectRepositoryInterface> { WelvavexConnectRepository(get(),get()) }

    // Each scoped definition yields one instance per UserScope instance. Because file names are
    // computed from SyncState.currentAuthenticatedUser at creation, switching users requires a new
    // scope for the new user's files to be opened.
    scope<UserScope> {

        scoped {
            // The file name combines the current user's id with "welvavex.db" through
            // getUserDatabaseId, which keeps one config database per user.
            ConfigDatabase(
                ConfigAdapter.SqlDriverAdapter(
                    driver = AndroidSqliteDriver(
                        schema = ConfigDatabase.Schema,
                        context = get(),
                        name = getUserDatabaseId(userId = get<SyncState>().currentAuthenticatedUser,"welvavex.db"),
                        callback = object : AndroidSqliteDriver.Callback(ConfigDatabase.Schema) {
                            // The onOpen callback runs on every open of the connection, after any
                            // schema creation or migration. It calls openDatabase with isConnectDb
                            // false, so both GeoConfig reads run.
                            override fun onOpen(db: SupportSQLiteDatabase) {
                                openDatabase(db)
                            }
                        })
                )
            )
        }

        // Resolved only with named("temp"). It is a ConfigDatabase for a fixed placeholder user,
        // so its file is separate from the authenticated user's "welvavex.db", while both use the
        // same schema and open callback.
        scoped(
            qualifier = named("temp")
        ) {
            // The placeholder user's uniqueId is computed from a User built with token = null, so
            // every scope that resolves this qualifier opens the same file.
            ConfigDatabase(
                ConfigAdapter.SqlDriverAdapter(
                    driver = AndroidSqliteDriver(
                        schema = ConfigDatabase.Schema,
                        context = get(),
                        name = getUserDatabaseId(userId = User(email = "temp@temp.com", token = null).uniqueId, "welvavex.db"),
                        callback = object : AndroidSqliteDriver.Callback(ConfigDatabase.Schema) {
                            override fun onOpen(db: SupportSQLiteDatabase) {
                                openDatabase(db)
                            }
                        })
                )
            )
        }

        scoped {
            WorkDatabase(
                WorkAdapter.SqlDriverAdapter(
                    driver = AndroidSqliteDriver(
                        schema = WorkDatabase.Schema,
                        context = get(),
                        name = getUserDatabaseId(
                            userId = get<SyncState>().currentAuthenticatedUser,
                            "work.db"
                        ),
                        callback = object : AndroidSqliteDriver.Callback(WorkDatabase.Schema) {
                            // In SQLite, foreign key enforcement is a per-connection setting that
                            // is off by default, so it is set again on each open.
                            override fun onOpen(db: SupportSQLiteDatabase) {
                                db.execSQL(
                                    "PRAGMA foreign_keys=ON",
                                )
                                // Reads the first row of AttachmentsFolder when the database
                                // opens. If the table is empty, moveToNext() is false and the
                                // location manager's attachment folder path is left unchanged.
                                db.query(
                                    "SELECT folder FROM AttachmentsFolder"
                                ).apply {
                                    // get() here runs inside the open callback and resolves
                                    // UnityLocationManagerInterface from the scope's Koin context
                                    // at the moment the database is opened.
                                    if (moveToNext()) {
                                        (get() as UnityLocationManagerInterface).setAttachmentFolderPath(
                                            getString(
                                                0
                                            )
                                        )
                                    }
                                    // The cursor is closed after the optional read, whether or not
                                    // a row was found.
                                    close()
                                }
                            }
                        }
                    )
                ),
            ) {
            }
        }

        // The connect database passes true to openDatabase, so only the geodatabase version is
        // published and the initialized read is skipped.
        scoped {
            ConnectDatabase(
                Connect.SqlDriverAdapter(
                    driver = AndroidSqliteDriver(
                        schema = ConnectDatabase.Schema,
                        context = get(),
                        name = getUserDatabaseId(
                            userId = get<SyncState>().currentAuthenticatedUser,
                            "connect.db"
                        ),
                        callback = object : AndroidSqliteDriver.Callback(ConnectDatabase.Schema) {
                            // Like the config database, this callback runs on every connection
                            // open, so the published version property reflects whichever database
                            // opened last.
                            override fun onOpen(db: SupportSQLiteDatabase) {
                                openDatabase(db,true)
                            }
                        }
                    )
                ),
            )
        }
    }

    // Declared after the scope block. Its position is irrelevant because Koin resolves definitions
    // by type, not by order.
    single<ApplicationRepositoryInterface> { ApplicationRepository(get<GlobalDatabase>().applicationQueries,get(),get(),get<SyncState>()) }
}

// Enables foreign keys and publishes the GeoConfig values as system properties
private fun openDatabase(
    db: SupportSQLiteDatabase,
    isConnectDb: Boolean = false,
) {
    // Foreign keys are enabled first on every open because SQLite keeps this setting per
    // connection.
    db.execSQL("PRAGMA foreign_keys=ON")
    // Wraps the already open SupportSQLiteDatabase in a SQLDelight driver so the raw queries below
    // can be read with a SqlCursor mapper.
    val driver = AndroidSqliteDriver(db)
    // Reads the first non-null selectedGeodatabaseVersion in GeoConfig. The mapper returns null
    // when no row qualifies.
    val selectedGeodatabaseVersion = driver.executeQuery(
        null,
        "SELECT selectedGeodatabaseVersion FROM GeoConfig where selectedGeodatabaseVersion IS NOT NULL LIMIT 1",
        { cursor: SqlCursor ->
            val hasRow = cursor.next().value
            // Example: if GeoConfig is empty or every selectedGeodatabaseVersion is NULL, hasRow
            // is false, null is returned, and the property below becomes "-1".
            QueryResult.Value(if (hasRow) cursor.getString(0) else null)
        },
        0
    ).value
    // System properties are process-wide, so each database open overwrites the value. Opening the
    // temp config database or the connect database replaces whatever an earlier open published.
    System.setProperty("selectedGeodatabaseVersion", selectedGeodatabaseVersion ?: "-1")

    // Skipped for the connect database, which leaves any earlier "initialized" property in place.
    if (!isConnectDb) {
        // Reads initialized from the first row that SQLite returns. There is no ORDER BY, so if
        // GeoConfig has several rows, which row is used is not fixed.
        val initialized = driver.executeQuery(
            null,
            "SELECT initialized FROM GeoConfig LIMIT 1",
            { cursor: SqlCursor ->
                cursor.next()
                // Requires GeoConfig to hold a row with a non-null initialized. If the table is
                // empty or the value is NULL, reading it fails with an exception and the database
                // open fails with it.
                QueryResult.Value(cursor.getLong(0)!!)
            },
            0
        ).value
        // Stored as the decimal text of the Long; for example, an initialized of 1 becomes the
        // property "1".
        System.setProperty("initialized", initialized.toString())
    }
}
