package com.welvavex.data.repository

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import java.io.File
import unnamed.getDocumentRoot

/**
 * This class is responsible for creating the SqlDriver responsible for database access for the app.
 */
public class DriverFactory {
    /**
     * With a user directory, the file lives at root/userDirectory/name and gets the version 47 and
     * 59 callbacks. Without one, it sits directly under the root with no callbacks.
     */
    public fun createDriver(
        schema: SqlSchema<QueryResult.Value<Unit>>,
        name: String,
        userDirectory: String?
    ): SqlDriver {
        // SQLite does not create missing directories, so the root must exist before the driver
        // opens a file in it.
        initDatabaseDirectory()
        return if (userDirectory != null) {
            val destDbFile = createUserDatabasePath(userDirectory)
            // With migrateEmptySchema false, a new empty file is built by Schema.create rather
            // than by replaying migrations.
            JdbcSqliteDriver(
                url = "jdbc:sqlite:" + "${getDocumentRoot()}/$userDirectory/$name",
                schema = schema,
                migrateEmptySchema = false,
                callbacks = *arrayOf(
                    afterVersion47(name, destDbFile.absolutePath),
                    afterVersion59(name)
                )
            )
        } else
            JdbcSqliteDriver(
                url = "jdbc:sqlite:" + "${getDocumentRoot()}/$name",
                schema = schema,
                migrateEmptySchema = false
            )
    }

    /*
    * check database directory, if it does not exists then create it.
    * All the databases are created in the database root directory
    * */

    private fun initDatabaseDirectory() {
        val dbDirectory = File(getDocumentRoot())
        if (!dbDirectory.exists()) {
            dbDirectory.mkdirs()
        }
    }


    /*Check user directory, if it does not exists then create one.
    Returns the user specific database path */


    private fun createUserDatabasePath(userDirectory: String): File {
        val userDbName = userDirectory
        // Built from the same root and name as the JDBC URL, so the callback receives that
        // database's folder.
        val userdatabaseDirectory = File(getDocumentRoot(), userDbName)
        if (!userdatabaseDirectory.exists()) {
            userdatabaseDirectory.mkdirs()
        }
        return userdatabaseDirectory

    }


    /**
     * Retrieves the root directory of the database.
     *
     * @return The root directory of the database as a String.
     */

    public fun getDatabaseRootDirectory(): String {
        return getDocumentRoot()
    }
}
