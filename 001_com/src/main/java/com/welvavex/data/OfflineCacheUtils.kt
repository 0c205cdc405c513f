/*
 * Deletes locally cached data on request. One function removes the offline map folder under the
 * document root. The other clears each device user's tables and folder, then, unless told not to,
 * the global login preferences, organisations, SSO configs and tasks. A failed folder removal only
 * logs a warning.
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

    val offlineMapsDirectoryPath = "${documentRoot}${FILE_PATH_SEPARATOR}offlinemaps"

    info("Clearing all offline map areas..")
    val success = removeDirectory(offlineMapsDirectoryPath)
    if (!success) warn("Failed to remove offline map area $offlineMapsDirectoryPath!")
}

suspend fun clearWorkflowsAndConfigData(
    databaseFactory: DatabaseFactory,
    globalDataRepository: GlobalDataRepositoryInterface,
    databaseRootDirectory: String,
    clearGlobalDataBase: Boolean = true,
) {
    info("User requested to clear Workflows and Config Data")

    // Clear user specific folders
    for (deviceUser in globalDataRepository.queryDeviceUsers()) {
        // The folder name is the cleaned organisation name, an underscore, then the cleaned user
        // name. For example, organisation "A" and user "b" give "A_b" when cleaning leaves them
        // unchanged.
        val directoryName = getCleanedString(deviceUser.organisation_name) + "_" + getCleanedString(deviceUser.user_name)

        info("Removing Device_Users entry for directory_name: $directoryName")
        globalDataRepository.removeDeviceUser(
            deviceUser.organisation_name,
            deviceUser.user_name
        )

        // Both databases are cleared for this user before the user's folder is deleted.
        databaseFactory.clearTables("config.db", deviceUser.organisation_name, deviceUser.user_name)
        databaseFactory.clearTables("work.db", deviceUser.organisation_name, deviceUser.user_name)

        val success = removeDirectory("$databaseRootDirectory/$directoryName")
        if (!success) warn("Failed to remove $directoryName!")
    }

    // When clearGlobalDataBase is false, only per-user data goes, and the pk_cache_cleared flag is
    // not set.
    if (clearGlobalDataBase.not()) return

    // Remove login related preferences!
    info("Clearing login related preferences..")
    GlobalPrefUtils.removePref("pk_login_organisation")
    GlobalPrefUtils.removePref("pk_login_tenant")
    GlobalPrefUtils.removePref("pk_pelnetix_spatial_reference_id")

    info("Clearing all Organisations..")
    globalDataRepository.removeAllOrganisations()

    info("Clearing all Organisation SSO Configs..")
    globalDataRepository.removeAllOrganisationSSOConfigs()

    info("Clearing all Tasks..")
    globalDataRepository.removeAllTasks()

    // This flag is set last, only after every global clear has run.
    GlobalPrefUtils.setPref("pk_cache_cleared", true)
}
