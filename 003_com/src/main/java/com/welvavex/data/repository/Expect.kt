package com.welvavex.data.repository

import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import app.cash.sqldelight.logs.LogSqliteDriver
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info

internal fun afterVersion59(databaseName: String): AfterVersion {
    // Runs when migrating past version 59. Each column is checked separately, so a database that
    // already holds some of them gets only the missing ones.
    return AfterVersion(59) { driver ->
        if (databaseName == CONFIG_DB) {
            info("AfterVersion database from version 59 to 60")
            // If one ALTER fails, the later columns in this block are not attempted; the exception
            // is logged and not rethrown.
            try {
                // Add sync_status to Application table
                addColumnIfNotExists(driver, "Application", "sync_status", "TEXT NOT NULL DEFAULT 'SYNCED'")
                addColumnIfNotExists(driver, "Application", "lastDetailsSync", "TEXT DEFAULT NULL")

                // Add createInfoLastSync to DomainItemType
                addColumnIfNotExists(driver, "DomainItemType", "createInfoLastSync", "INTEGER DEFAULT NULL")

                // Add isDownloadingChildItems to DomainItemClassification
                addColumnIfNotExists(driver, "DomainItemClassification", "isDownloadingChildItems", "INTEGER DEFAULT 0")

                // Add requiresInternet to Action
                addColumnIfNotExists(driver, "Action", "requiresInternet", "INTEGER NOT NULL DEFAULT 0")
            } catch (e: Exception) {
                errorLog("Error while executing query: ${e.message}", e)
            }
        }
    }
}

internal fun afterVersion76(databaseName: String): AfterVersion {
    return AfterVersion(76) { driver ->
        if (databaseName == CONFIG_DB) {
            info("AfterVersion database from version 76 to 77")
            try {
                // Sets config to null on FieldTypeJson attribute definitions whose config text
                // contains pageTitle anywhere, since LIKE '%pageTitle%' matches at any position.
                driver.execute(
                    identifier = null,
                    sql = "UPDATE attributeDefinition SET config = null WHERE type = 'FieldTypeJson' AND config like '%pageTitle%'",
                    parameters = 0,
                )
            } catch (e: Exception) {
                errorLog("Error while executing query: ${e.message}", e)
            }
        }
    }
}

/**
 * Helper function to add a column if it doesn't already exist
 */
private fun addColumnIfNotExists(
    driver: SqlDriver,
    tableName: String,
    columnName: String,
    columnDefinition: String
) {
    if (!columnExists(driver, tableName, columnName)) {
        // Table and column names are placed into the SQL text because SQLite cannot bind
        // identifiers as parameters.
        driver.execute(
            identifier = null,
            sql = "ALTER TABLE $tableName ADD COLUMN $columnName $columnDefinition",
            parameters = 0,
        )
    }
}

/**
 * Checks if a column exists in a table using SQLite pragma_table_info
 */
private fun columnExists(driver: SqlDriver, tableName: String, columnName: String): Boolean {
    val result = driver.executeQuery(
        identifier = null,
        sql = """
        SELECT COUNT(*) FROM pragma_table_info('$tableName')
        WHERE name='$columnName';
    """.trimIndent(),
        mapper = { cursor ->
            if (cursor.next().value) {
                // COUNT(*) yields a single row, so its count is read here; any value above zero
                // means the column already exists.
                val count = cursor.getLong(0)
                QueryResult.Value(count != null && count > 0)
            } else {
                QueryResult.Value(false)
            }
        },
        parameters = 0
    )

    return result.value
}

/**
 * Creates a SQL driver that logs every statement
 */
fun DriverFactory.createLoggingDriver(
    schema: SqlSchema<QueryResult.Value<Unit>>,
    name: String,
    userDirectory: String?
): SqlDriver {
    val driver = createDriver(schema, name, userDirectory)
    // The returned driver forwards all work to the one from createDriver and passes each message
    // to info with an SQL_LOG prefix.
    return LogSqliteDriver(driver) { message ->
        info("SQL_LOG: $message")
    }
}
