/*
 * Supplies the actual platform versions of the expected schema and newInstance extensions on the
 * ConfigDatabase class reference, both delegating to ConfigDatabaseImpl.
 */
package com.welvavex.config.kmpdata

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlSchema

import com.welvavex.config.ConfigDatabase

import tables.apps.Application

import kotlin.reflect.KClass

public actual val KClass<ConfigDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
    get() = ConfigDatabaseImpl.Schema

/**
 * Callers must pass the Application adapter alongside the driver.
 */
public actual fun KClass<ConfigDatabase>.newInstance(
    driver: SqlDriver,
    ApplicationAdapter: Application.Adapter,
): ConfigDatabase = ConfigDatabaseImpl(driver, ApplicationAdapter)
