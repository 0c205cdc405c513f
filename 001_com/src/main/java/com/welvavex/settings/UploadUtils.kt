/*
 * Builds the list of paths to back up and declares the platform hooks that share, zip and manage
 * backups. The two text files under the external document root are always listed. With
 * includeDatabases, the global database and each user directory's four databases are added, each
 * with its -shm and -wal companions.
 */
package com.welvavex.settings

import unnamed.documentRoot
import unnamed.externalDocumentRoot

const val SUPPORT_EMAIL = "support@company.example"
const val BACKUPS_DIR = "backups"

expect fun sendFileByEmail(file: String, email: String, subject: String, body: String)

/**
 * [includeDatabases]: whether the global and user database files are included.
 */
fun getBackupFiles(
    databaseRootDirectory: String,
    userDirectories: List<String>,
    includeDatabases: Boolean = false): List<String> {
    val backupFiles = arrayListOf<String>()
    backupFiles.add("$externalDocumentRoot/UnityField.txt")
    backupFiles.add("$externalDocumentRoot/UnityFieldBackup.txt")
    if (includeDatabases) {
        backupFiles.addAll(getDatabaseFiles(databaseRootDirectory, "global.db"))
        for (userDirectory in userDirectories) {
            // With two user directories and includeDatabases set, the list holds 2 + 3 + 2 × 4 × 3
            // = 29 paths.
            backupFiles.addAll(getUserDatabaseFiles(databaseRootDirectory, userDirectory))
        }
    }
    return backupFiles
}

private fun getUserDatabaseFiles(
    databaseRootDirectory: String,
    userDirectory: String): List<String> {
    val databaseFiles = arrayListOf<String>()
    val userDatabaseDirectory = "$databaseRootDirectory/$userDirectory"
    databaseFiles.addAll(getDatabaseFiles(userDatabaseDirectory, "config.db"))
    databaseFiles.addAll(getDatabaseFiles(userDatabaseDirectory, "work.db"))
    databaseFiles.addAll(getDatabaseFiles(userDatabaseDirectory, "tpsdk.db"))
    databaseFiles.addAll(getDatabaseFiles(userDatabaseDirectory, "connect.db"))
    return databaseFiles
}

private fun getDatabaseFiles(
    directory: String = documentRoot,
    file: String): List<String> {
    val list = arrayListOf<String>()
    // Existence is not checked here, so missing companion files reach zip, which logs each
    // unreadable one and skips it.
    val baseFile = "$directory/$file"
    list.add(baseFile)
    list.add("$baseFile-shm")
    list.add("$baseFile-wal")
    return list
}

expect fun zip(files: List<String>, zipFile: String, databaseRootDirectory: String): String?

expect fun initBackups()

expect fun clearBackups()
