package com.welvavex.data.repository

import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import app.cash.sqldelight.logs.LogSqliteDriver
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info

internal fun afterVersion59(databaseName: String) : AfterVersion = AfterVersion(59) { driver ->
    if (databaseName == "config.db") {
        info("AfterVersion database from version 59 to 60")
        try {
            // A single try covers all five additions, so an exception on one skips the ones after
            // it, while those before it stay applied.
            addColumnIfNotExists(
                driver,
                "Application",
                "sync_status",
                "TEXT NOT NULL DEFAULT 'SYNCED'"
            )
            addColumnIfNotExists(driver, "Application", "lastDetailsSync", "TEXT DEFAULT NULL")
            addColumnIfNotExists(driver, "DomainItemType", "createInfoLastSync", "INTEGER DEFAULT NULL")
            addColumnIfNotExists(
                driver,
                "DomainItemClassification",
                "isDownloadingChildItems",
                "INTEGER DEFAULT 0"
            )
            addColumnIfNotExists(driver, "Action", "requiresInternet", "INTEGER NOT NULL DEFAULT 0")
        } catch (e: Exception) {
            errorLog("Error while executing query: ${e.message}", e)
        }
    }
}

private fun addColumnIfNotExists(
    driver: SqlDriver,
    tableName: String,
    columnName: String,
    columnDefinition: String
) {
    // The check keeps ALTER TABLE from failing on a duplicate column when the column is already
    // present.
    if (!columnExists(driver, tableName, columnName)) {
        driver.execute(null, "ALTER TABLE $tableName ADD COLUMN $columnName $columnDefinition", 0, null)
    }
}

private fun columnExists(
    driver: SqlDriver,
    tableName: String,
    columnName: String
): Boolean {
    val query = """
        SELECT COUNT(*) FROM pragma_table_info('$tableName')
        WHERE name='$columnName';
    """.trimIndent()

    // COUNT(*) yields one row, and a null count reads as 0; if no row comes back, the column
    // counts as absent. The result is true only for a count above zero.
    return driver.executeQuery(null, query, { cursor ->
        QueryResult.Value(if (cursor.next().value) (cursor.getLong(0) ?: 0L) > 0 else false)
    }, 0, null).value
}

internal fun afterVersion76(databaseName: String) : AfterVersion = AfterVersion(76) { driver ->
    if (databaseName == "config.db") {
        info("AfterVersion database from version 76 to 77")
        try {
            val query =
                "UPDATE attributeDefinition SET config = null WHERE type = 'FieldTypeJson' AND config like '%pageTitle%'"

            driver.execute(null, query, 0, null)
        } catch (e: Exception) {
            errorLog("Error while executing query: ${e.message}", e)
        }
    }
}

/**
 * Every statement run through the returned driver is also passed to info with an SQL_LOG prefix.
 */
fun DriverFactory.createLoggingDriver(
    schema: SqlSchema<QueryResult.Value<Unit>>,
    name: String,
    userDirectory: String?
): SqlDriver = LogSqliteDriver(createDriver(schema, name, userDirectory)) { info("SQL_LOG: $it") }
