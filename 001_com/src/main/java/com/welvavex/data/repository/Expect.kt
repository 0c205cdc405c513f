package com.welvavex.data.repository

import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import app.cash.sqldelight.logs.LogSqliteDriver

import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info

fun afterVersion59(databaseName: String): AfterVersion {
    return AfterVersion(
        afterVersion = 59
    ) { driver ->
        if (databaseName == "config.db") {
            info("AfterVersion database from version 59 to 60")
            // Columns are added in this order, and one failure skips every column after it; those
            // columns stay absent until some later run adds them.
            try {
                driver.addColumnIfNotExists("Application", "sync_status", "TEXT NOT NULL DEFAULT 'SYNCED'")
                driver.addColumnIfNotExists("Application", "lastDetailsSync", "TEXT DEFAULT NULL")
                driver.addColumnIfNotExists("DomainItemType", "createInfoLastSync", "INTEGER DEFAULT NULL")
                driver.addColumnIfNotExists("DomainItemClassification", "isDownloadingChildItems", "INTEGER DEFAULT 0")
                driver.addColumnIfNotExists("Action", "requiresInternet", "INTEGER NOT NULL DEFAULT 0")
            } catch (e: Exception) {
                errorLog("Error while executing query: ${e.message}", e)
            }
        }
    }
}

/**
 * Adds a column only if the check finds it missing, which keeps the migration from failing with a
 * duplicate-column error.
 */
private fun SqlDriver.addColumnIfNotExists(tableName: String, columnName: String, columnDefinition: String) {
    if (!columnExists(tableName = tableName, columnName = columnName)) {
        // Names and the definition are joined into the text directly, because ALTER TABLE cannot
        // take identifiers as bound parameters.
        val alterTableQuery = "ALTER TABLE $tableName ADD COLUMN $columnName $columnDefinition"
        this.execute(
            identifier = null,
            sql = alterTableQuery,
            parameters = 0
        )
    }
}

private fun SqlDriver.columnExists(tableName: String, columnName: String): Boolean {
    val query = """
        SELECT COUNT(*) FROM pragma_table_info('$tableName')
        WHERE name='$columnName';
    """.trimIndent()
    val result = this.executeQuery(
        parameters = 0,
        identifier = null,
        sql = query,
        mapper = { cursor: SqlCursor ->
            if (cursor.next().value) {
                val count = cursor.getLong(0)
                // getLong can give null, and null counts as not found.
                QueryResult.Value(count != null && count > 0L)
            } else {
                // An empty result is treated as no column.
                QueryResult.Value(false)
            }
        }
    )
    return result.value
}

fun DriverFactory.createLoggingDriver(
    schema: SqlSchema<QueryResult.Value<Unit>>,
    name: String,
    userDirectory: String?
): SqlDriver {
    return LogSqliteDriver(
        driver = createDriver(schema = schema, name = name, userDirectory = userDirectory),
        logger = { sql ->
            info("SQL_LOG: $sql")
        }
    )
}
