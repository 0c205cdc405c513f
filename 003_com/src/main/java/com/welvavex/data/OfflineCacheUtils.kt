/*
 * Provides two cleanup routines. One deletes the offline map folder under the document root. The
 * other clears each device user's workflow and config data, and then, if asked, global login and
 * organisation data. The per-user pass walks every device user from the global repository. For
 * each, it removes the user's table row, clears the config.db and work.db tables, and deletes a
 * directory named from the cleaned organisation and user names. A false result from
 * removeDirectory is only logged as a warning, and the work continues.
 */
package com.welvavex.data

import com.welvavex.data.repository.DatabaseFactory
import com.welvavex.data.repository.GlobalDataRepositoryInterface
import com.welvavex.kmp.util.info
import com.welvavex.kmp.util.warn
import org.koin.core.qualifier.named
import org.koin.mp.KoinPlatform
import unnamed.FILE_PATH_SEPARATOR
import unnamed.documentRoot
import unnamed.getCleanedString

/**
 * Clears any offline map tiles that the user has cached
 */
fun clearOfflineMapAreas() {
    info(message = "User requested to clear the offline map areas")
    val offlineMapsDirectoryPath = "${documentRoot}${FILE_PATH_SEPARATOR}offlinemaps"

    info(message = "Clearing all offline map areas..")
    val result = removeDirectory(filePath = offlineMapsDirectoryPath)
    if (!result) {
        warn(message = "Failed to remove offline map area $offlineMapsDirectoryPath!")
    }
}

/**
 * Removes the Config and Work data for all the users
 */
suspend fun clearWorkflowsAndConfigData(
    databaseFactory: DatabaseFactory,
    globalDataRepository: GlobalDataRepositoryInterface,
    databaseRootDirectory: String,
    clearGlobalDataBase: Boolean = true
) {
    info(message = "User requested to clear Workflows and Config Data")

   // A null result from queryDeviceUsers skips the loop through the safe call, as an empty list
   // does, and execution moves on to the global step.
   globalDataRepository.queryDeviceUsers()?.forEach { deviceUser ->
        val deviceUserDirectoryName = getCleanedString(input = deviceUser.organisation_name) + "_" +
                getCleanedString(input = deviceUser.user_name)

        info(message = "Removing Device_Users entry for directory_name: $deviceUserDirectoryName")

        // Remove Device User from Device User table
        globalDataRepository.removeDeviceUser(
            orgName = deviceUser.organisation_name,
            username = deviceUser.user_name
        )

        // Clear config.db
        databaseFactory.clearTables(
            dbName = "config.db",
            orgName = deviceUser.organisation_name,
            userName = deviceUser.user_name
        )

        // Clear work.db
        databaseFactory.clearTables(
            dbName = "work.db",
            orgName = deviceUser.organisation_name,
            userName = deviceUser.user_name
        )

        // Remove the user's root directory
        val deviceUserDirectoryPath = "$databaseRootDirectory/$deviceUserDirectoryName"
        // The path is databaseRootDirectory, a slash, the cleaned organisation name, an underscore
        // and the cleaned user name.
        val result = removeDirectory(filePath = deviceUserDirectoryPath)
        if (!result) {
            warn(message = "Failed to remove $deviceUserDirectoryName!")
        }
    }

    // With clearGlobalDataBase false, only per-user data is cleared, and the pk_cache_cleared flag
    // is left unset.
    if (!clearGlobalDataBase) {
        return
    }

    // A Koin definition under the GLOBAL qualifier must exist before this runs.
    val globalPreferences: PrefUtilsInterface = KoinPlatform.getKoin().get(qualifier = named(PreferenceType.GLOBAL))

    info(message = "Clearing login related preferences..")
    globalPreferences.removePref("pk_login_organisation")
    globalPreferences.removePref("pk_login_tenant")
    globalPreferences.removePref("pk_pelnetix_spatial_reference_id")

    info(message = "Clearing all Organisations..")
    globalDataRepository.removeAllOrganisations()

    info(message = "Clearing all Organisation SSO Configs..")
    globalDataRepository.removeAllOrganisationSSOConfigs()

    info(message = "Clearing all Tasks..")
    globalDataRepository.removeAllTasks()

    // The flag is written last, only after every global removal has returned.
    globalPreferences.setPref(key = "pk_cache_cleared", value = true)
}
