/*
 * Exposes the connect database as a transacter with preference and sequence queries. The companion
 * lets callers write ConnectDatabase(driver) and read Schema. Both resolve through the kmpdata
 * extensions on the class reference to ConnectDatabaseImpl.
 */
package com.welvavex.connect

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.welvavex.connect.kmpdata.schema
import com.welvavex.connect.kmpdata.newInstance

import tables.PreferenceQueries
import tables.SequenceQueries

interface ConnectDatabase : Transacter {
    val preferenceQueries: PreferenceQueries

    val sequenceQueries: SequenceQueries

    companion object {
        operator fun invoke(driver: SqlDriver): ConnectDatabase = ConnectDatabase::class.newInstance(driver)

        val Schema: SqlSchema<QueryResult.Value<Unit>>
            get() = ConnectDatabase::class.schema
    }
}
