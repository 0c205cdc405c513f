@file:JvmName("OfflineCacheUtilsJvm")

package com.welvavex.data

import com.welvavex.data.repository.map.DownloadOfflineMapTask
import java.io.File

/**
 * Check to see if an offline map area folder exists with the given portal item id and web map id.
 */
fun doesOfflineMapAreaFileExist(webMapId: String, portalItemId: String): Boolean =
    DownloadOfflineMapTask.getExistingOfflineMapDirectoryPath(webMapId, portalItemId, false) != null


/**
 * Removes the directory at the given [filePath] recursively.
 * @return `true` if the directory at the file path was successfully deleted, `false` otherwise.
 */
fun removeDirectory(filePath: String): Boolean = File(filePath).deleteRecursively()
