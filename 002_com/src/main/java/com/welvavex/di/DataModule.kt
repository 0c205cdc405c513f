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
import com.welvavex.data.repository.WorkDataRepository
import com.welvavex.data.repository.WorkDataRepositoryInterface
import com.welvavex.data.repository.attachments.FeatureAttachmentRepositoryInterface
import com.welvavex.data.repository.domainitem.ValuesJson
import com.welvavex.data.repository.map.MapHelperInterface
import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface
import com.welvavex.data.sync.common.ApplicationSyncInterface
import com.welvavex.data.sync.common.MapSync
import com.welvavex.data.sync.common.MapSyncInterface
import com.welvavex.data.sync.forms.SmartFormsSync
import com.welvavex.data.sync.unitysync.DomainItemClassificationsSync
import com.welvavex.data.sync.unitysync.UserAccountSync
import com.welvavex.kmp.core.analytics.AnalyticsInterface
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.info
import com.welvavex.kmp.util.warn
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
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Koin builds each single lazily on first request, so declaration order here does not matter, such
 * as SettingsManagerInterface being declared after GlobalDataRepository uses it. Bindings not
 * declared here must come from another module loaded alongside this one.
 */
public fun dataModule(): Module = module {
    single<GlobalDataRepositoryInterface> {
        GlobalDataRepository(
            get<SettingsManagerInterface>(),
            get<PelnetixServiceInterface>(),
            get<MapHelperInterface>(),
            get<CredentialsServiceInterface>(),
            get<FileDependenciesHelperInterface>()
        )
    }
    single<MapSyncInterface> {
        MapSync(
            get<MapApiServiceInterface>(),
            get<UnityServiceInterface>(),
            get<CredentialsServiceInterface>()
        )
    }
    single<ConfigDataRepositoryInterface> {
        ConfigDataRepository(
            get<UnityServiceInterface>(),
            get<ApplicationSyncInterface>(),
            get<DomainItemClassificationsSync>(),
            get<UserAccountSync>(),
            get<SmartFormsSync>(),
            get<MapSyncInterface>()
        )
    }
    single<WorkDataRepositoryInterface> {
        WorkDataRepository(
            get<UnityServiceInterface>(),
            get<FeatureAttachmentRepositoryInterface>()
        )
    }
    single<ConnectDataRepositoryInterface> {
        ConnectDataRepository(get<UnityServiceInterface>())
    }
    // Bound only under its concrete type, so callers must request OneMobileLoginManager itself,
    // not an interface.
    single { OneMobileLoginManager() }
    single<UnityLoginManagerInterface> {
        UnityLoginManager(
            get<ConfigDataRepositoryInterface>(),
            get<UnityServiceInterface>(),
            get<CredentialsServiceInterface>(),
            get<AnalyticsInterface>()
        )
    }
    // A factory, so every get resolves again, but it always yields the shared Dispatchers.IO.
    // EbLoginManager therefore receives the IO dispatcher.
    factory<CoroutineDispatcher> { Dispatchers.IO }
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
    single<SettingsManagerInterface> {
        SettingsManager(get<CredentialsServiceInterface>())
    }
}

val valuesJsonColumnAdapter: ColumnAdapter<ValuesJson?, String> =
    ValuesJsonColumnAdapter()

val formDefinitionAdapter: ColumnAdapter<Int, Long> =
    object : ColumnAdapter<Int, Long> {
        // Values outside the Int range wrap when narrowed, so stored values are expected to fit in
        // an Int.
        override fun decode(databaseValue: Long): Int = databaseValue.toInt()
        override fun encode(value: Int): Long = value.toLong()
    }

/**
 * Open the SQLite database using the given schema.
 */
private fun openDatabase(
    schema: SqlSchema<QueryResult.Value<Unit>>,
    name: String,
    userDirectory: String,
    driverFactory: DriverFactory
): SqlDriver {
    val driver: SqlDriver = driverFactory.createDriver(schema, name, userDirectory)
    val journalMode: QueryResult<String?> =
        driver.executeQuery(null, "PRAGMA journal_mode = WAL;", { cursor ->
            cursor.next()
            QueryResult.Value(cursor.getString(0))
        }, 0, null)
    info("SQLite journal mode is set to ${journalMode.value}")
    val result = driver.executeQuery(null, "pragma user_version", { cursor ->
        cursor.next()
        // A new database reports user_version 0, and a null cell is also treated as 0.
        QueryResult.Value(cursor.getLong(0) ?: 0L)
    }, 0, null)
    val version: Long = result.value.toLong()
    // A version above schema.version means the file was written by a newer schema. This only logs
    // a warning; the driver is still returned.
    if (version > schema.version) {
        warn("The SQLite user_version is $version, which is greater than ${schema.version} that we need, and we don't support downgrading. We should probably prevent the user from proceeding, we don't support this.")
    }
    return driver
}
