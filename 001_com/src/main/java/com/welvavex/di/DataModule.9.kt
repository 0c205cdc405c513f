package com.welvavex.di

import app.cash.sqldelight.ColumnAdapter
import com.welvavex.config.ConfigDatabase
import com.welvavex.connect.ConnectDatabase
import com.welvavex.data.GlobalState
import com.welvavex.data.repository.application.ApplicationRepository
import com.welvavex.data.repository.application.ApplicationRepositoryInterface
import com.welvavex.data.repository.domainitem.ValuesJson
import com.welvavex.data.repository.domainitem.ValuesJsonSerializer
import com.welvavex.kmp.util.warn
import com.welvavex.work.WorkDatabase
import kotlinx.serialization.json.Json
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import tables.DomainItem
import tables.apps.Application

/**
 * Shared by the config and work databases, which store ValuesJson as JSON text. decode throws on
 * stored text that the serializer cannot read.
 */
private val valuesJsonColumnAdapter = object : ColumnAdapter<ValuesJson, String> {
    override fun decode(databaseValue: String): ValuesJson {
        return Json.decodeFromString(ValuesJsonSerializer, databaseValue)
    }

    override fun encode(value: ValuesJson): String {
        return Json.encodeToString(ValuesJsonSerializer, value)
    }
}

private fun provideApplicationRepository(scope: Scope, parameters: ParametersHolder): ApplicationRepositoryInterface {
    return ApplicationRepository(
        configCache = scope.get(),
        eBuilderProjectRepository = scope.get(),
    )
}

private fun provideConfigDatabase(scope: Scope, parameters: ParametersHolder): ConfigDatabase {
    // Only works in a scope created from a UserScope. Any other source, or none, makes
    // checkNotNull throw IllegalStateException, and no file is opened.
    val userScope = scope.source as? UserScope
    checkNotNull(userScope)
    return ConfigDatabase(
        openDatabase(
            schema = ConfigDatabase.Schema, name = "config.db",
            userDirectory = userScope.userDirectory,
            driverFactory = scope.get()
        ), Application.Adapter(configDataAdapter = valuesJsonColumnAdapter)
    )
}

/**
 * Same schema, adapter and user directory as config.db, but a separate file, so its data never
 * mixes with the main config database.
 */
private fun provideTempConfigDatabase(scope: Scope, parameters: ParametersHolder): ConfigDatabase {
    val userScope = scope.source as? UserScope
    checkNotNull(userScope)
    return ConfigDatabase(
        openDatabase(
            schema = ConfigDatabase.Schema, name = "config-temp.db",
            userDirectory = userScope.userDirectory,
            driverFactory = scope.get()
        ), Application.Adapter(configDataAdapter = valuesJsonColumnAdapter)
    )
}

private fun provideWorkDatabase(scope: Scope, parameters: ParametersHolder): WorkDatabase {
    val userScope = scope.source as? UserScope
    checkNotNull(userScope)

    val workDB = WorkDatabase(
        openDatabase(
            schema = WorkDatabase.Schema, name = "work.db",
            userDirectory = userScope.userDirectory,
            driverFactory = scope.get()
        ),
        DomainItem.Adapter(DomainItemValuesAdapter = valuesJsonColumnAdapter)
    ).apply {
        // Runs inside apply, so the drafts are gone before this WorkDatabase is returned to any
        // consumer. It runs each time this provider builds a database.
        if (GlobalState.AUTOMATION_DELETE_LOCAL_DRAFTS) {
            warn("Deleting all local drafts because AUTOMATION_DELETE_LOCAL_DRAFTS is true")
            attachmentQueries.deleteLocalDrafts()
            domainItemRelationshipQueries.deleteLocalDrafts()
            domainItemQueries.deleteLocalDrafts()
        }
    }

    return workDB
}

private fun provideConnectDatabase(scope: Scope, parameters: ParametersHolder): ConnectDatabase {
    val userScope = scope.source as? UserScope
    checkNotNull(userScope)
    return ConnectDatabase(
        openDatabase(
            schema = ConnectDatabase.Schema, name = "connect.db",
            userDirectory = userScope.userDirectory,
            driverFactory = scope.get()
        )
    )
}
