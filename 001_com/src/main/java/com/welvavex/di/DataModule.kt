/*
 * Builds the Koin module that wires the data layer: repositories, login managers, network
 * services, database factories, sync managers, file helpers and on-device model services. Nearly
 * every binding is a single, so each lookup by a type returns one shared instance, created the
 * first time it is requested. The two repositories marked createdAtStart are the exception: they
 * are built when the application starts, together with everything they depend on. The file also
 * defines the JSON column adapter passed to each database factory, and a helper that opens a
 * SQLite driver, switches it to WAL and checks the stored user_version.
 */
package com.welvavex.di

import app.cash.sqldelight.ColumnAdapter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.welvavex.data.PlatformSpecificLoginHelperInterface
import com.welvavex.data.repository.ConfigDataRepository
import com.welvavex.data.repository.ConfigDataRepositoryInterface
import com.welvavex.data.repository.ConnectDataRepository
import com.welvavex.data.repository.ConnectDataRepositoryInterface
import com.welvavex.data.repository.DatabaseFactory
import com.welvavex.data.repository.DriverFactory
import com.welvavex.data.repository.GlobalDataRepository
import com.welvavex.data.repository.GlobalDataRepositoryInterface
import com.welvavex.data.repository.UserPreferenceRepositoryInterface
import com.welvavex.data.repository.WorkDataRepository
import com.welvavex.data.repository.WorkDataRepositoryInterface
import com.welvavex.data.repository.attachments.FeatureAttachmentRepositoryInterface
import com.welvavex.data.repository.domainitem.ValuesJson
import com.welvavex.data.repository.map.MapHelperInterface
import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface
import com.welvavex.data.sync.common.ApplicationSyncInterface
import com.welvavex.data.sync.common.FormDefinitionsSync
import com.welvavex.data.sync.common.MapSync
import com.welvavex.data.sync.common.MapSyncInterface
import com.welvavex.data.sync.unitysync.DomainItemClassificationsSync
import com.welvavex.data.sync.unitysync.UserAccountSync
import com.welvavex.kmp.core.analytics.AnalyticsInterface
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.location.LocationTracker
import com.welvavex.kmp.util.info
import com.welvavex.kmp.util.warn
import com.welvavex.location.UnityLocationManager
import com.welvavex.location.UnityLocationManagerInterface
import com.welvavex.location.tmmv2.TMMClient
import com.welvavex.presenter.accounts.AccountManagerInterface
import com.welvavex.presenter.login.CwLoginManager
import com.welvavex.presenter.login.CwLoginManagerInterface
import com.welvavex.presenter.login.EbLoginManager
import com.welvavex.presenter.login.EbLoginManagerInterface
import com.welvavex.presenter.login.OneMobileLoginManager
import com.welvavex.presenter.login.UnityLoginManager
import com.welvavex.presenter.login.UnityLoginManagerInterface
import com.welvavex.presenter.settings.SettingsManager
import com.welvavex.presenter.settings.SettingsManagerInterface
import com.welvavex.storage.FileDependenciesHelperInterface
import com.welvavex.unity.api.UnityServiceInterface
import com.welvavex.unity.api.mapApi.MapApiServiceInterface
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Each call builds a fresh Module from the definitions below. Constructor arguments are resolved
 * by type only when a definition is first instantiated, so an unbound type fails at that moment
 * rather than when the module is declared.
 */
fun dataModule(): Module =
    module {
        // createdAtStart forces this repository, and with it SettingsManager, PelnetixService,
        // MapHelper, the credentials service and the fifth argument, to be constructed at startup.
        // The fifth argument's type is inferred from the GlobalDataRepository constructor.
        single<GlobalDataRepositoryInterface>(createdAtStart = true) {
                    val settingsManagerInterface: SettingsManagerInterface = this.get()
                    val pelnetixService: PelnetixServiceInterface = this.get()
                    val mapHelper: MapHelperInterface = this.get()
                    val credentialsService: CredentialsServiceInterface = this.get()
                    GlobalDataRepository(
                        settingsManagerInterface,
                        pelnetixService,
                        mapHelper,
                        credentialsService,
                        get(),
                    )
                }
        single<MapSyncInterface> {
            val mapApiService: MapApiServiceInterface = get()
            val unityService: UnityServiceInterface = get()
            val credentialsService: CredentialsServiceInterface = get()
            MapSync(mapApiService, unityService, credentialsService)
        }
        // Also built at startup. The sixth get() takes its type from the ConfigDataRepository
        // constructor, so changing that parameter's type changes what is looked up here.
        single<ConfigDataRepositoryInterface>(createdAtStart = true) {
            val unityService: UnityServiceInterface = get()
            val applicationSync: ApplicationSyncInterface = get()
            val domainItemClassificationsSync: DomainItemClassificationsSync = get()
            val userAccountSync: UserAccountSync = get()
            val formDefinitionsSync: FormDefinitionsSync = get()
            ConfigDataRepository(
                unityService,
                applicationSync,
                domainItemClassificationsSync,
                userAccountSync,
                formDefinitionsSync,
                get(),
            )
        }
        single<WorkDataRepositoryInterface> {
                    val unityService: UnityServiceInterface = get()
                    WorkDataRepository(unityService, get())
                }
        single<ConnectDataRepositoryInterface> { ConnectDataRepository(get()) }
        // Bound under its concrete class, so it can only be injected by asking for
        // OneMobileLoginManager itself, not through any interface.
        single<OneMobileLoginManager> { OneMobileLoginManager() }
        single<UnityLoginManagerInterface> {
            val configDataRepository: ConfigDataRepositoryInterface = get()
            val unityService: UnityServiceInterface = get()
            val credentialsService: CredentialsServiceInterface = get()
            UnityLoginManager(configDataRepository, unityService, credentialsService, get())
        }

        // A factory runs this block on every request, but Dispatchers.IO is a shared object, so
        // every caller gets the same dispatcher. Any class that asks for a CoroutineDispatcher
        // receives IO, not Main or Default.
        factory<CoroutineDispatcher> {
            Dispatchers.IO
        }
        single<EbLoginManagerInterface> {
            val globalDataRepository: GlobalDataRepositoryInterface = get()
            val credentialsService: CredentialsServiceInterface = get()
            val accountManager: AccountManagerInterface = get()
            val dispatcher: CoroutineDispatcher = get<CoroutineDispatcher>()
            val platformSpecificLoginHelper: PlatformSpecificLoginHelperInterface =
                get()
            EbLoginManager(
                globalDataRepository,
                credentialsService,
                accountManager,
                dispatcher,
                platformSpecificLoginHelper,
                get(),
            )
        }
        // The DatabaseFactory injected here is the singleton built with a null account, not the
        // per-account Unity or ArcGIS factories below.
        single<CwLoginManagerInterface> {
            val globalDataRepository: GlobalDataRepositoryInterface = get()
            val credentialsService: CredentialsServiceInterface = get()
            val databaseFactory: DatabaseFactory = get()
            val configDataRepository: ConfigDataRepositoryInterface = get()
            val pelnetixService: PelnetixServiceInterface = get()
            CwLoginManager(
                globalDataRepository,
                credentialsService,
                databaseFactory,
                configDataRepository,
                pelnetixService,
                get(),
            )
        }
        single<SettingsManagerInterface> {
            val configDataRepository: ConfigDataRepositoryInterface = get()
            val userPreferenceRepository: UserPreferenceRepositoryInterface = get()
            SettingsManager(configDataRepository, userPreferenceRepository, get())
        }
        single<UnityLocationManagerInterface> {
            val settingsManager: SettingsManagerInterface = get()
            val client: TMMClient = get()
            val locationTracker: LocationTracker = get()
            UnityLocationManager(settingsManager, client, locationTracker)
        }
        single<TMMClient> { TMMClient() }
        single<UnityServiceInterface> {
            val tokenManagerInterface: TokenManagerInterface = get()
            val requestManagerInterface: RequestManagerInterface = get()
            // Optional here, unlike in the Pelnetix and identity services; when no
            // ApplicationSyncInterface is bound, UnityService still builds and receives null.
            val applicationSyncInterface: ApplicationSyncInterface? = getOrNull()
            val userPreferenceRepository: UserPreferenceRepositoryInterface = get()
            UnityService(
                tokenManagerInterface,
                requestManagerInterface,
                applicationSyncInterface,
                userPreferenceRepository,
            )
        }
        // The strict get() makes building PelnetixService throw when no ApplicationSyncInterface
        // is bound. Because GlobalDataRepository is created at start and needs this service, such
        // a failure appears at application startup.
        single<PelnetixServiceInterface> {
            val settingsManagerInterface: SettingsManagerInterface = get()
            val applicationSyncInterface: ApplicationSyncInterface = get()
            val requestManagerInterface: RequestManagerInterface = get()
            val userPreferenceRepository: UserPreferenceRepositoryInterface = get()
            val credentialsService: CredentialsServiceInterface = get()
            PelnetixService(
                settingsManagerInterface,
                applicationSyncInterface,
                requestManagerInterface,
                userPreferenceRepository,
                credentialsService,
            )
        }
        // TokenManager and UnityService both take the RequestManagerInterface singleton, so they
        // share one request manager instance.
        single<TokenManagerInterface> {
            val credentialsService: CredentialsServiceInterface = get()
            val unityIdentityLoginService: UnityIdentityLoginServiceInterface = get()
            val requestManagerInterface: RequestManagerInterface = get()
            TokenManager(credentialsService, unityIdentityLoginService, requestManagerInterface)
        }
        // This only re-exposes RequestManager under its interface. get<RequestManager>() throws
        // unless the container holds a RequestManager definition, since none is declared in this
        // module.
        single<RequestManagerInterface> { get<RequestManager>() }
        single<UnityIdentityLoginServiceInterface> {
            val settingsManagerInterface: SettingsManagerInterface = get()
            val requestManagerInterface: RequestManagerInterface = get()
            val applicationSyncInterface: ApplicationSyncInterface = get()
            UnityIdentityLoginService(settingsManagerInterface, requestManagerInterface, applicationSyncInterface)
        }
        // Instances requested through this interface are not the ones created inside the
        // FileHelper definition, which builds its own FileDependenciesHelper.
        single<FileDependenciesHelperInterface> { FileDependenciesHelper() }
        single<UserActivitiesService> { UserActivitiesService(get()) }
        single<UserPreferenceRepositoryInterface> { UserPreferenceRepository(get()) }
        single<UserAccountDataRepositoryInterface> {
            val unityService: UnityServiceInterface = get()
            val factory: DatabaseFactory = get()
            UserAccountDataRepository(unityService, factory)
        }
        // The account is fixed to null, so this factory never receives a user. Code needing a
        // user's database goes through the account-specific factories instead.
        single<DatabaseFactory> {
                    val userAccountDto: PopulatedAccountDto? = null
                    DatabaseFactory(
                        get(),
                        get(),
                        get(),
                        userAccountDto,
                        get(),
                        get(),
                        valuesJsonColumnAdapter,
                    )
                }
        // Requires a PopulatedAccountDto binding. require throws IllegalArgumentException when its
        // username is null, which makes this lookup fail. A single keeps the account it saw at its
        // first successful creation, so a later change of account is not reflected here.
        single<UnityDatabaseFactory> {
                    val userAccountDto: PopulatedAccountDto = getKoin().get()
                    require(userAccountDto.username != null) { "UnityDatabaseFactory requires a non-null username" }
                    val unityDatabaseFactory =
                        UnityDatabaseFactory(
                            get(),
                            get(),
                            get(),
                            userAccountDto,
                            get(),
                            get(),
                            valuesJsonColumnAdapter,
                        )
                    unityDatabaseFactory
                }
        // Same account rule as the Unity factory: a null username makes creation throw, and once
        // built, the account captured then is kept.
        single<ArcGisDatabaseFactory> {
                    val userAccountDto: PopulatedAccountDto = getKoin().get()
                    require(userAccountDto.username != null) { "ArcGisDatabaseFactory requires a non-null username" }
                    val arcGisDatabaseFactory =
                        ArcGisDatabaseFactory(
                            get(),
                            get(),
                            get(),
                            userAccountDto,
                            get(),
                            get(),
                            valuesJsonColumnAdapter,
                        )
                    arcGisDatabaseFactory
                }
        single<SQLExpressionBuilder> {
            SQLExpressionBuilder(get())
        }
        single<SQLDataBuilder> {
            SQLDataBuilder(get(), get())
        }
        // The second argument is optional. getOrNull passes null when its type is unbound, while
        // the other three must be bound.
        single<SyncManager> {
            SyncManager(get(), getOrNull(), get(), get())
        }

        // getKoin().get() resolves from the container's root scope instead of the definition's
        // scope receiver. For these root-level singletons the result is the same. Every named
        // argument is inferred from the constructor parameter types.
        single<FeatureAttachmentRepositoryInterface> {
            FeatureAttachmentRepository(
                fileHelper = getKoin().get(),
                fileStorageFactory = getKoin().get(),
                featureAttachmentService = getKoin().get(),
                settingsManager = getKoin().get(),
                databaseFactory = getKoin().get(),
                constructionInspectionSync = getKoin().get()
            )
        }
        // QuickSyncManager receives the SQLExpressionBuilder and SQLDataBuilder singletons
        // declared above, so it shares them with any other consumer.
        single<QuickSyncManager> {
            QuickSyncManager(
                unityService = getKoin().get(),
                sqlExpressionBuilder = getKoin().get(),
                sqlDataBuilder = getKoin().get(),
                toDoHelper = getKoin().get(),
                toDoDataService = getKoin().get()
            )
        }

        // The file manager wraps a new PlatformLayers and a new FileDependenciesHelper built
        // directly here. Neither comes from the container, so neither is the
        // FileDependenciesHelperInterface singleton.
        single<FileHelper> {
                    val platformFileManager = PlatformLayers()
                    val fdh = FileDependenciesHelper()
                    val fileManager =
                        PlatformFileManager(
                            platformFileManager,
                            fdh,
                        )
                    fileManager
                }
        single<FileStorageFactory> {
                    PlatformFileStorageManager()
                }

        // MapHelper is a dependency of GlobalDataRepository, so it is also constructed at startup.
        single<MapHelperInterface> {
                    val userPreferenceRepositoryInterface: UserPreferenceRepositoryInterface = get()
                    MapHelper(userPreferenceRepositoryInterface, get())
                }

        // Needs an Application binding in the container. Without one, building the model store,
        // and LlmServiceImpl with it, throws.
        single<LlmModelStore> {
                    LlmModelStore(getKoin().get<Application>())
                }
        single<GenAiDriver> {
                    GenAiDriver()
                }
        // The two middle arguments are untyped lookups whose types come from the LlmServiceImpl
        // constructor. Application and AnalyticsInterface are named explicitly.
        single<LlmService> {
                    LlmServiceImpl(getKoin().get<Application>(), getKoin().get(), getKoin().get(), getKoin().get<AnalyticsInterface>())
                }
    }

/**
 * Shared adapter converting [ValuesJson] to and from its JSON string form for SQLDelight columns.
 */
val valuesJsonColumnAdapter: ColumnAdapter<ValuesJson, String> =
    object : ColumnAdapter<ValuesJson, String> {
        // Uses the default Json configuration, so stored text containing an unknown key or a
        // malformed value throws a serialization exception while the row is read.
        override fun decode(databaseValue: String): ValuesJson =
            Json.decodeFromString<ValuesJson>(databaseValue)

        // With the default Json, properties still equal to their defaults are left out of the
        // stored string. decode restores them from the class defaults, so a value read back equals
        // the one written.
        override fun encode(value: ValuesJson): String =
            Json.encodeToString(value)
    }

/**
 * Opens the SQLite database through the driver factory, switches it to WAL journaling and warns
 * when the stored user_version is newer than the schema version.
 */
private fun openDatabase(
    schema: SqlSchema<QueryResult.Value<Unit>>,
    name: String,
    userDirectory: String,
    driverFactory: DriverFactory,
): SqlDriver {
    // The driver comes from the platform DriverFactory, which receives the schema, the file name
    // and the user's directory.
    val driver = driverFactory.createDriver(schema, name, userDirectory)
    val journalModeQuery =
        driver.executeQuery(null, "PRAGMA journal_mode = WAL;", {
            QueryResult.Value(if (it.next().value) it.getString(0) else null)
        }, 0)
    info("SQLite journal mode is set to ${journalModeQuery.value}")
    val userVersionResult =
        driver.executeQuery(
            null,
            "pragma user_version",
            {
                // The result of next() is not checked. getLong(0)!! throws a NullPointerException
                // if the column is null; a newly created database reports 0.
                it.next()
                QueryResult.Value(it.getLong(0)!!)
            },
            0,
        )
    val userVersion: Long = userVersionResult.value
    // Only a newer file is reported. For example, with schema.version 5 and a stored user_version
    // of 7, the warning is logged and the driver is still returned. Equal or lower versions pass
    // through with no action here.
    if (userVersion > schema.version) {
        warn(
            "The SQLite user_version is $userVersion, which is greater than ${schema.version} that we need, and we don't support " +
                "downgrading. We should probably prevent the user from proceeding, we don't support this.",
        )
    }
    // The caller owns the returned driver and is responsible for closing it.
    return driver
}
