/*
 * Implements the connect database on one SqlDriver: the transacter and both query objects share
 * that driver, and the Schema object creates the Preference and sequence tables at version 1.
 */
package com.welvavex.connect.kmpdata

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.welvavex.connect.ConnectDatabase

import tables.PreferenceQueries
import tables.SequenceQueries

internal class ConnectDatabaseImpl(
    driver: SqlDriver
) : TransacterImpl(driver), ConnectDatabase {
    override val preferenceQueries: PreferenceQueries = PreferenceQueries(driver)

    override val sequenceQueries: SequenceQueries = SequenceQueries(driver)

    object Schema : SqlSchema<QueryResult.Value<Unit>> {
        override val version: Long
            get() = 1

        // IF NOT EXISTS lets create run against a database that already has these tables without
        // failing.
        override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
            // ON CONFLICT REPLACE makes inserting an existing key replace its row, so each key
            // holds at most one value.
            driver.execute(
                identifier = null,
                sql =
                    """
                    |CREATE TABLE IF NOT EXISTS Preference (
                    |    key TEXT PRIMARY KEY ON CONFLICT REPLACE,
                    |    value TEXT
                    |)
                    """.trimMargin(),
                parameters = 0
            )
            // The sequence table has a single nullable integer column and no key, so duplicate
            // values are allowed.
            driver.execute(
                identifier = null,
                sql =
                    """
                    |CREATE TABLE IF NOT EXISTS sequence (
                    |    value INTEGER
                    |)
                    """.trimMargin(),
                parameters = 0
            )
            return QueryResult.Unit
        }

        override fun migrate(
            driver: SqlDriver,
            oldVersion: Long,
            newVersion: Long,
            vararg callbacks: AfterVersion
        ): QueryResult.Value<Unit> = QueryResult.Unit
    }
}
