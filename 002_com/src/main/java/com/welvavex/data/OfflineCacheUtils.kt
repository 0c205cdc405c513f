/*
 * Deletes cached local data from disk and storage. One function removes the offline map directory
 * under the document root. The other goes through every registered device user, drops their
 * registry row, empties their config and work databases and deletes their database directory. It
 * can then wipe shared login preferences, organisations, SSO configs and tasks, and record that
 * the cache was cleared. Failed directory removals are only logged and do not stop the work.
 */
package com.welvavex.data

import com.welvavex.data.repository.DatabaseFactory
import com.welvavex.data.repository.GlobalDataRepositoryInterface
import com.welvavex.kmp.util.info
import com.welvavex.kmp.util.warn
import unnamed.FILE_PATH_SEPARATOR
import unnamed.documentRoot
import unnamed.getCleanedString

fun clearOfflineMapAreas() {
    info("User requested to clear the offline map areas")
    val offlineMapsDirectoryPath = documentRoot + FILE_PATH_SEPARATOR + "offlinemaps"

    // Clear all offline map areas
    info("Clearing all offline map areas..")
    // A failure is only logged, so callers cannot tell whether the maps were removed.
    val success = removeDirectory(offlineMapsDirectoryPath)
    if (!success) {
        warn("Failed to remove offline map area ${offlineMapsDirectoryPath}!")
    }
}

/**
 *  Clears all workflows and config data of every device user
 */
suspend fun clearWorkflowsAndConfigData(
    databaseFactory: DatabaseFactory,
    globalDataRepository: GlobalDataRepositoryInterface,
    databaseRootDirectory: String,
    clearGlobalDataBase: Boolean = true,
) {
    info("User requested to clear Workflows and Config Data")

    // The user list is read once at the start, so removing each row inside the loop does not
    // affect the iteration. With no users, only the global clearing below runs.
    val deviceUsers = globalDataRepository.queryDeviceUsers()
    deviceUsers.forEach {
        // The cleaned organisation name, an underscore and the cleaned user name form the
        // directory name. Cleaned parts "X" and "Y" give "X_Y" under databaseRootDirectory.
        val directoryName = it.organisation_name.getCleanedString() +
                "_" +
                it.user_name.getCleanedString()

        info("Removing Device_Users entry for directory_name: $directoryName")
        globalDataRepository.removeDeviceUser(
            organisationName = it.organisation_name,
            userName = it.user_name,
        )

        databaseFactory.clearTables(
            dbName = "config.db",
            organisationName = it.organisation_name,
            userName = it.user_name,
        )

        databaseFactory.clearTables(
            dbName = "work.db",
            organisationName = it.organisation_name,
            userName = it.user_name,
        )

        val success = removeDirectory("$databaseRootDirectory/$directoryName")
        if(!success) {
            warn("Failed to remove $directoryName!")
        }
    }

    // With false, per-user data is gone, but organisations, login preferences and tasks remain,
    // and pk_cache_cleared is not set.
    if(!clearGlobalDataBase) return

    // Remove organisation login related preferences
    info("Clearing login related preferences..")
    GlobalPrefUtils.removePref("pk_login_organisation")
    GlobalPrefUtils.removePref("pk_login_tenant")
    GlobalPrefUtils.removePref("pk_pelnetix_spatial_reference_id")

    // Clear all organisations
    info("Clearing all Organisations..")
    globalDataRepository.removeAllOrganisations()

    // Clear all organisation sso configs
    info("Clearing all Organisation SSO Configs..")
    globalDataRepository.removeAllOrganisationSSOConfigs()

    // Clear existing tasks (if any)
    info("Clearing all Tasks..")
    globalDataRepository.removeAllTasks()

    // Set the cache cleared preference
    GlobalPrefUtils.setPref("pk_cache_cleared", true)
}
