/*
 * Bridges the TPSDKDatabase companion to the internal implementation: getSchema returns the nested
 * Schema object, and newInstance constructs a new TPSDKDatabaseImpl.
 */
@file:JvmName("TPSDKDatabaseImplKt")

package com.welvavex.tpsdk.kmpdata

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.welvavex.tpsdk.TPSDKDatabase
import kotlin.reflect.KClass

internal fun KClass<TPSDKDatabase>.getSchema(): SqlSchema<QueryResult.Value<Unit>> = TPSDKDatabaseImpl.Schema

internal fun KClass<TPSDKDatabase>.newInstance(driver: SqlDriver): TPSDKDatabase =
    TPSDKDatabaseImpl(driver)
