/*
 * Empties every user table of one of the known SQLite databases, opened through an injected
 * DriverFactory. clearTables maps the database name to its SQLDelight schema, works out the
 * per-user directory with getUserDirectory, and opens a driver. It then reads the table list from
 * sqlite_master and deletes all rows from each table while foreign key checks are switched off.
 * The work runs on the IO dispatcher, so callers must be in a coroutine.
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
import unnamed.getCleanedString

public class DatabaseFactory: KoinComponent {

    /**
     * Resolved lazily from Koin on first use, so a DriverFactory must be registered before
     * clearTables runs.
     */
    private val driverFactory: DriverFactory by inject()

    /**
     * Retrieves the user directory name based on the provided organization and user.
     * @param orgName The organization name.
     * @param userName The user name.
     * @return The user directory name.
     */
    public fun getUserDirectory(
        orgName: String,
        userName: String
    ): String{
        // Both names pass through getCleanedString and are joined by a single underscore, giving
        // the form cleanedOrg_cleanedUser.
        val path = "${orgName.getCleanedString()}_${userName.getCleanedString()}"
        return path
    }

    /**
     * Clears all tables in the specified database and user.
     * @param dbName The database name.
     * @param orgName The organization name.
     * @param userName The user name.
     */
    public suspend fun clearTables(
        dbName:String,
        orgName: String,
        userName: String
    ){
        withContext(Dispatchers.IO) {
            val schema = getDatabaseSchema(dbName)
            // A name that is not one of the five constants returns quietly, without opening a
            // driver or deleting anything.
            if (schema == null) return@withContext
            // Only when both names are empty is the database opened at the document root; if just
            // one is empty, a user directory is still built from both.
            val userDirectory =
                if (orgName.isEmpty() && userName.isEmpty()) null else getUserDirectory(orgName, userName)
            val driver = driverFactory.createDriver(
                schema = schema,
                name = dbName,
                userDirectory = userDirectory
            )
            // The mapper walks the cursor and collects table names into a list, which is wrapped
            // in QueryResult.Value.
            val tableNames = driver.executeQuery(
                null,
                "SELECT name FROM sqlite_master WHERE type='table'",
                mapper = { cursor ->
                    val tableList = mutableListOf<String>()
                    while (cursor.next().value) {
                        // Rows whose name column is null are skipped.
                        val tableName = cursor.getString(0) ?: continue
                        // Bookkeeping tables kept by SQLite and Android are left alone, so only
                        // the app's own tables are emptied.
                        if (tableName in listOf("android_metadata", "sqlite_sequence")) continue
                        tableList.add(tableName)
                    }
                    QueryResult.Value(tableList)
                },
                parameters = 0
            )
            // With enforcement off, tables can be emptied in any order without child rows blocking
            // deletes from parent tables.
            driver.execute(null, "PRAGMA foreign_keys = OFF;", 0)
            tableNames.value.forEach { tableName ->
                val deleteQuery = "DELETE FROM $tableName"
                // Only rows are removed; tables, indexes and the schema stay in place.
                driver.execute(null, deleteQuery, 0)
                info("Deleting table entries TableName - $tableName")
            }
            driver.execute(null, "PRAGMA foreign_keys = ON;", 0)
        }
    }

    /**
     * Matches the exact file-name constants, for example "work.db" maps to WorkDatabase.Schema;
     * any other name gives null.
     */
    private fun getDatabaseSchema(dbName: String): SqlSchema<QueryResult.Value<Unit>>? {
        return when (dbName) {
            CONFIG_DB -> ConfigDatabase.Schema
            CONNECT_DB -> ConnectDatabase.Schema
            TPSDK_DB -> TPSDKDatabase.Schema
            GLOBAL_DB -> GlobalDatabase.Schema
            WORK_DB -> WorkDatabase.Schema
            else -> null
        }
    }
}
