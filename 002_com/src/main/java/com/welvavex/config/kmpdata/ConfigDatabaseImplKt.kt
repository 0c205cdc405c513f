/*
 * Links the public ConfigDatabase companion to the internal ConfigDatabaseImpl through two KClass
 * extensions.
 */
@file:JvmName("ConfigDatabaseImplKt")

package com.welvavex.config.kmpdata

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.welvavex.config.ConfigDatabase

import kotlin.reflect.KClass

import tables.apps.Application
import tables.forms.DomainValue
import tables.forms.FormDefinition

/**
 * Only the receiver's type matters, so callers use the ConfigDatabase::class literal.
 */
internal val KClass<ConfigDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = ConfigDatabaseImpl.Schema

/**
 * Builds ConfigDatabaseImpl, keeping the argument order.
 */
internal fun KClass<ConfigDatabase>.newInstance(driver: SqlDriver, ApplicationAdapter:
    Application.Adapter, DomainValueAdapter: DomainValue.Adapter, FormDefinitionAdapter:
    FormDefinition.Adapter): ConfigDatabase = ConfigDatabaseImpl(driver, ApplicationAdapter,
    DomainValueAdapter, FormDefinitionAdapter)
