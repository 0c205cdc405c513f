package com.welvavex.data.repository

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import unnamed.documentRoot
import java.io.File

/**
 * Opens SQLite databases as files under documentRoot and creates the needed directories first.
 */
class DriverFactory {

    /**
     * Creates an SQLiteDriver using a [schema] and [name] which is used for the file this database is to be named.
     * if [userDirectory] is not null then that becomes the subdirectory to use
     */
    fun createDriver(
        schema: SqlSchema<QueryResult.Value<Unit>>,
        name: String,
        userDirectory: String?
    ): SqlDriver {
        //Ensure the databases directory exists
        initDatabaseDirectory()
        // Only databases in a user directory get the post-upgrade callbacks. Root-level databases
        // are opened without them.
        if (userDirectory != null) {
            //Ensure the directory for the current user / org dabase exists
            val userDatabaseDirectory = createUserDatabasePath(userDirectory)
            // With migrateEmptySchema false, a new file is given the full schema rather than being
            // migrated up from version zero. The URL path matches the directory that
            // createUserDatabasePath just ensured.
            return JdbcSqliteDriver(
                url = "jdbc:sqlite:$documentRoot/$userDirectory/$name",
                schema = schema,
                migrateEmptySchema = false,
                callbacks = *arrayOf(
                    afterVersion47(name, userDatabaseDirectory.absolutePath),
                    afterVersion59(name),
                    afterVersion76(name)
                )
            )
        }

        return JdbcSqliteDriver(
            url = "jdbc:sqlite:$documentRoot/$name",
            schema = schema,
            migrateEmptySchema = false
        )
    }

    /**
     * Ensures the databases directory exists
     */
    private fun initDatabaseDirectory() {
        // mkdirs also creates any missing parent directories.
        val dbDirectory = File(documentRoot)
        val dbDirectoryExists = dbDirectory.exists()
        if (!dbDirectoryExists) {
            dbDirectory.mkdirs()
        }

    }

    fun getDatabaseRootDirectory()= documentRoot

    /**
     * Creates the full path for where the user's org specific databases need to reside
     * @param userDirectory - The directory to create
     *
     * Returns a File object representing the path
     */
    private fun createUserDatabasePath(userDirectory: String): File {
        // The path is relative to documentRoot, the same location used in the driver URL.
        val userdatabaseDirectory = File(documentRoot, userDirectory)
        if (!userdatabaseDirectory.exists()) {
            userdatabaseDirectory.mkdirs()
        }

        return userdatabaseDirectory
    }
}
