/*
 * Holds data-layer wiring for Koin: a SQLDelight column adapter that stores ValuesJson values as
 * JSON text, and a factory that builds the application repository from a Koin scope. The adapter
 * does both directions through ValuesJsonSerializer and the default Json instance.
 */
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
 * Decode and encode share one serializer, so text written by encode can be read back by decode.
 */
private val valuesJsonColumnAdapter = object : ColumnAdapter<ValuesJson, String> {
    override fun decode(databaseValue: String): ValuesJson {
        // Text that is not valid JSON for this serializer makes decodeFromString throw rather than
        // return a default.
        return Json.decodeFromString(ValuesJsonSerializer, databaseValue)
    }

    override fun encode(value: ValuesJson): String {
        return Json.encodeToString(ValuesJsonSerializer, value)
    }
}

/**
 * Both constructor arguments are resolved from the scope by their expected type, and get() throws
 * if no definition for that type is registered.
 */
private fun provideApplicationRepository(scope: Scope, parameters: ParametersHolder): ApplicationRepositoryInterface {
    return ApplicationRepository(
        configCache = scope.get(),
        eBuilderProjectRepository = scope.get(),
    )
}
