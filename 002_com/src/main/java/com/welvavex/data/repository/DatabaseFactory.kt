/*
 * Clears every row from a named app database while keeping its tables. clearTables looks up the
 * SQLDelight schema for the name and works out the folder: the shared root, or a per-user folder
 * built from the org and user names. It then opens a driver through the injected DriverFactory,
 * lists the tables from sqlite_master and deletes their rows. Names it does not know make it do
 * nothing.
 */
package com.welvavex.data.repository

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.welvavex.config.ConfigDatabase
import com.welvavex.connect.ConnectDatabase
import com.welvavex.global.GlobalDatabase
import com.welvavex.kmp.util.info
import com.welvavex.tpsdk.TPSDKDatabase
import com.welvavex.work.WorkDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import unnamed.cleanedString

class DatabaseFactory : KoinComponent {
    private val driverFactory: DriverFactory by inject()
    /**
     * Both names go through cleanedString and are joined with an underscore, so the same org and
     * user always reach the same folder.
     */
    fun getUserDirectory(orgName: String, userName: String): String {
        return "${orgName.cleanedString}_${userName.cleanedString}"
    }

    suspend fun clearTables(dbName: String, orgName: String, userName: String) {
        withContext(Dispatchers.IO) {
            val dbSchema = getDatabaseSchema(dbName)
            dbSchema?.apply {
                // The root folder is used only when both names are empty; if just one is empty, a
                // user folder is still used.
                val userDatabaseDirectory =
                    if (orgName.isEmpty() && userName.isEmpty()) null else getUserDirectory(
                        orgName,
                        userName
                    )
                val driver = driverFactory.createDriver(this, dbName, userDatabaseDirectory)
                // SQLite and Android bookkeeping tables are left out, so only app data is deleted.
                val sqliteTableNames = listOf("android_metadata", "sqlite_sequence")
                val tableNames =
                    driver.executeQuery(
                        null,
                        "SELECT name FROM sqlite_master WHERE type='table'",
                        { cursor ->
                            val tableNames = mutableListOf<String>()
                            while (cursor.next().value) {
                                val tableName = cursor.getString(0)
                                tableName?.apply {
                                    if (!sqliteTableNames.contains(tableName)) {
                                        tableNames.add(tableName)
                                    }
                                }
                            }
                            QueryResult.Value(tableNames)
                        },
                        parameters = 0,
                        binders = null
                    )
                driver.execute(null, "PRAGMA foreign_keys = OFF;", 0, null)
                tableNames.value.forEach { tableName ->
                        driver.execute(null, "DELETE FROM $tableName", 0, null)
                        info("Deleting table entries TableName - $tableName")
                }
                driver.execute(null, "PRAGMA foreign_keys = ON;", 0, null)
            }
        }
    }

    /**
     * Any name other than the five constants gives null, so clearTables does nothing.
     */
    private fun getDatabaseSchema(dbName: String): SqlSchema<QueryResult.Value<Unit>>? {
        return when (dbName) {
            CONFIG_DB -> ConfigDatabase.Companion.Schema
            CONNECT_DB -> ConnectDatabase.Companion.Schema
            TPSDK_DB -> TPSDKDatabase.Companion.Schema
            GLOBAL_DB -> GlobalDatabase.Companion.Schema
            WORK_DB -> WorkDatabase.Companion.Schema
            else -> {
                null
            }
        }
    }
}
