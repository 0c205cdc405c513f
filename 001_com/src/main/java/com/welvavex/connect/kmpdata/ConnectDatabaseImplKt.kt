/*
 * Provides the schema and newInstance extensions on the ConnectDatabase class reference that its
 * companion calls, mapping them to ConnectDatabaseImpl and its Schema object.
 */
package com.welvavex.connect.kmpdata

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.welvavex.connect.ConnectDatabase

import kotlin.reflect.KClass

public val KClass<ConnectDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
    get() = ConnectDatabaseImpl.Schema

public fun KClass<ConnectDatabase>.newInstance(driver: SqlDriver):
    ConnectDatabase = ConnectDatabaseImpl(driver)
