/*
 * Builds the list of file paths to include in a backup. It always adds two fixed text files under
 * the external document root. On request it also adds the global database and four databases for
 * each user directory, each with its SQLite -shm and -wal companions.
 */
package com.welvavex.settings

import unnamed.documentRoot
import unnamed.externalDocumentRoot

const val SUPPORT_EMAIL = "support@company.example"
const val BACKUPS_DIR = "backups"

fun getBackupFiles(
    databaseRootDirectory: String,
    userDirectories: List<String>,
    includeDatabases: Boolean = false,
) : List<String> {
    val backupFiles = mutableListOf<String>()
    backupFiles.add("$externalDocumentRoot/UnityField.txt")
    backupFiles.add("$externalDocumentRoot/UnityFieldBackup.txt")
    if (includeDatabases) {
        backupFiles.addAll(getDatabaseFiles(databaseRootDirectory, "global.db"))
        for (userDirectory in userDirectories) {
            backupFiles.addAll(getUserDatabaseFiles(databaseRootDirectory, userDirectory))
        }
    }
    return backupFiles
}

private fun getUserDatabaseFiles(
    databaseRootDirectory: String,
    userDirectory: String
): List<String> {
    val databaseFiles = mutableListOf<String>()
    // Each user's databases sit in a subdirectory of the database root named by that user's entry
    // in userDirectories.
    val userDatabaseDirectory = "$databaseRootDirectory/${userDirectory}"
    databaseFiles.addAll(getDatabaseFiles(userDatabaseDirectory, "config.db"))
    databaseFiles.addAll(getDatabaseFiles(userDatabaseDirectory, "work.db"))
    databaseFiles.addAll(getDatabaseFiles(userDatabaseDirectory, "tpsdk.db"))
    databaseFiles.addAll(getDatabaseFiles(userDatabaseDirectory, "connect.db"))
    return databaseFiles
}

/**
 * For directory "/db" and file "global.db" this yields /db/global.db, /db/global.db-shm and
 * /db/global.db-wal; the paths are only built, never checked for existence.
 */
private fun getDatabaseFiles(
    directory: String = documentRoot,
    file: String
): MutableList<String> {
    val list = mutableListOf<String>()
    val baseFile = "$directory/$file"
    list.add(baseFile)
    list.add("$baseFile-shm")
    list.add("$baseFile-wal")
    return list
}
