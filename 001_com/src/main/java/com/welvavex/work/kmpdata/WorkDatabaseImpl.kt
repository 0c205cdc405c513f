package com.welvavex.work.kmpdata

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.welvavex.work.WorkDatabase

import kotlin.Unit
import kotlin.reflect.KClass

import tables.DomainItem

/**
 * These extensions back WorkDatabase.Schema and WorkDatabase(driver, adapter) without exposing
 * WorkDatabaseImpl publicly.
 */
internal val KClass<WorkDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = WorkDatabaseImpl.Schema

internal fun KClass<WorkDatabase>.newInstance(driver: SqlDriver,
    DomainItemAdapter: DomainItem.Adapter): WorkDatabase = WorkDatabaseImpl(driver, DomainItemAdapter)
