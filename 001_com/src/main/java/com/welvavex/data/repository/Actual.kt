package com.welvavex.data.repository

import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.SqlDriver
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info

/**
 * Migration hook run after schema version 47. It only acts when the database is config.db, and any
 * other name passes through untouched.
 */
fun afterVersion47(databaseName: String, userDatabaseDirectory : String) : AfterVersion {
    return AfterVersion(47) { driver: SqlDriver ->
        if (databaseName == CONFIG_DB) {
            info( "AfterVersion database from version 47 to 48")
            try {
                // The driver runs the migration and this callback in its own transaction, which
                // commits or rolls back these statements with the rest of the migration and closes
                // the connection, and with it the attached work.db, at its end.
                // Attaches the user's work.db in userDatabaseDirectory, the full path of the user's
                // folder, so the rows copy across in a single statement.
                driver.execute(null, "ATTACH DATABASE '$userDatabaseDirectory/work.db' AS tempWork", 0)
                val result = driver.execute(
                    null,
                    """INSERT INTO PelnetixTemplateQuestions (attributeColumnName, questionId, templateId)
                        |SELECT attributeColumnName, questionId, templateId
                        |FROM tempWork.PelnetixTemplateQuestions""".trimMargin(),
                    0
                )
                info( "Result: ${result.value}")

                // Source rows are deleted only after the insert returns. An exception skips the
                // delete, and is logged, not rethrown.
                driver.execute(null, "DELETE FROM tempWork.PelnetixTemplateQuestions", 0)
            } catch (e: Exception) {
                errorLog("Error while executing query: ${e.message}", e)
            }
        }
    }
}
