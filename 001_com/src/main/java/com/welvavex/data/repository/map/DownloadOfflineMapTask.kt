/*
 * Downloads preplanned offline map areas of an ArcGIS web map into folders under
 * documentRoot/offlinemaps/<webMapId>, and records which areas are already on disk. A download
 * follows one path: setupOfflineMapTask builds an OfflineMapTask for the web map, and the matching
 * PreplannedMapArea is fetched. getNextOfflineMapDirectoryPath picks a fresh
 * "<portalItemId>-<n>.temp" folder, and the private download creates a job that the caller starts.
 * jobCompletion then suspends until the job finishes, and a successful folder is renamed to
 * ".mmpk". Two pieces of state are shared across calls: executingJobs, which lets cancelJob reach
 * a running single-area job, and offlineMapAreaDataList, which the sync overload rebuilds. Folder
 * names end in "-<number>" so that newer downloads sort higher, and the lookup and purge helpers
 * rely on that suffix.
 */
package com.welvavex.data.repository.map

import com.esri.arcgisruntime.concurrent.Job
import com.esri.arcgisruntime.portal.Portal
import com.esri.arcgisruntime.portal.PortalItem
import com.esri.arcgisruntime.tasks.offlinemap.DownloadPreplannedOfflineMapJob
import com.esri.arcgisruntime.tasks.offlinemap.DownloadPreplannedOfflineMapResult
import com.esri.arcgisruntime.tasks.offlinemap.OfflineMapTask
import com.esri.arcgisruntime.tasks.offlinemap.PreplannedMapArea
import com.esri.arcgisruntime.tasks.offlinemap.PreplannedUpdateMode
import com.welvavex.data.OfflineMapAreaData
import com.welvavex.data.Sequence
import com.welvavex.data.asyncApplyAction
import com.welvavex.data.repository.util.currentTimestampSeconds
import com.welvavex.data.sync.common.SyncState
import com.welvavex.data.sync.common.SyncStatus
import com.welvavex.kmp.core.DataResult
import com.welvavex.kmp.core.ListResult
import com.welvavex.kmp.core.UnitResult
import com.welvavex.kmp.oauth.mapAuthConfig
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import java.io.File
import java.nio.file.Files
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.io.deleteRecursively
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tables.map.OfflineMapArea
import unnamed.FILE_PATH_SEPARATOR
import unnamed.documentRoot

object DownloadOfflineMapTask {
    private const val LOG_PREFIX = "DownloadOfflineMapTask"

    /**
     * Running jobs keyed by portal item id. Only the single-area download overload adds an entry;
     * it does so before starting the job and removes it after completion or an exception, which
     * lets cancelJob reach the job while jobCompletion is suspended.
     */
    private val executingJobs = mutableMapOf<String, DownloadPreplannedOfflineMapJob>()
    private val thumbnails = mutableMapOf<String, ByteArray>()
    /**
     * Rebuilt by the sync overload with one entry per preplanned area of the web map. After a
     * successful download the matching entry is replaced in place with its downloaded flag, size
     * and timestamp set; the list is then handed back as the result list.
     */
    internal val offlineMapAreaDataList = mutableListOf<OfflineMapAreaData>()
    /**
     * In jobCompletion, a FAILED job whose error code equals this value is reported as
     * DOWNLOAD_OFFLINE_MAP_TASK_CANCELLED instead of as a generic failure.
     */
    private const val ARCGIS_ERROR_CODE_USER_CANCELED = 17

    /**
     * Out-of-range indices are ignored, so an index of -1 (from an indexOfFirst that found
     * nothing) leaves the list unchanged.
     */
    private fun updateOfflineMapAreaListItem(
        indexToUpdate: Int,
        item: OfflineMapAreaData
    ) {
        if (indexToUpdate in offlineMapAreaDataList.indices) {
            offlineMapAreaDataList[indexToUpdate] = item
        }
    }

    /**
     * Runs the portal item's thumbnail fetch on the IO dispatcher and waits for it with sync().
     * Returns the bytes on success and null otherwise, so callers store a null thumbnail rather
     * than fail the download.
     */
    private suspend fun getThumbnail(preplannedMapArea: PreplannedMapArea): ByteArray? =
        withContext(Dispatchers.IO) {
            val fetchingThumbnailTask = preplannedMapArea.portalItem.fetchThumbnailAsync()
            val fetchingThumbnailTaskResult = fetchingThumbnailTask.sync()
            if (fetchingThumbnailTaskResult.success) {
                fetchingThumbnailTaskResult.result as ByteArray
            } else {
                null
            }
        }

    /**
     * When no job is registered for the id, for example for downloads started by the sync
     * overload, nothing is cancelled and an ok result is returned. Waiting on the cancel future
     * happens on the IO dispatcher.
     */
    suspend fun cancelJob(
        portalItemId: String
    ): UnitResult {
        val ret = UnitResult()

        info(LOG_PREFIX, "Cancelling the job for $portalItemId")

        executingJobs[portalItemId]?.let {
            try {
                val cancelTask = it.cancelAsync()
                val result = withContext(Dispatchers.IO) {
                    cancelTask.get()
                }

                // A false answer from cancelAsync is reported as an error, but the job is still
                // removed from executingJobs below; only an exception leaves it registered.
                if (!result) {
                    ret.error("DOWNLOAD_OFFLINE_MAP_TASK_UNABLE_TO_CANCEL")
                }

                executingJobs.remove(portalItemId)
            } catch (e: Exception) {
                errorLog(LOG_PREFIX, e)
                ret.error("DOWNLOAD_OFFLINE_MAP_TASK_UNEXPECTED_ERROR_DURING_CANCEL")
            }
        }

        if (!ret.ok) {
            errorLog(LOG_PREFIX, ret)
        }

        return ret
    }

    /**
     * Downloads one named area: it validates the ids, finds the area by portal item id, downloads
     * into a new temp folder and, on success, returns its OfflineMapAreaData. updateProgress
     * receives the job's progress percentage on each change.
     */
    suspend fun download(
        webMapId: String,
        portalItemId: String,
        updateProgress: (Int) -> Unit,
    ): DataResult<OfflineMapAreaData> {
        val ret = DataResult<OfflineMapAreaData>()

        info(
            LOG_PREFIX,
            "Attempting to download web map id: $webMapId and portal item id: $portalItemId"
        )

        if (webMapId.isNotBlank() && portalItemId.isNotBlank()) { // Ensure valid parameters
            try {
                val offlineMapTask = setupOfflineMapTask(webMapId)

                val fetchingPreplannedOfflineMapsTaskResult = withContext(Dispatchers.IO) {
                    offlineMapTask.preplannedMapAreasAsync.get()
                }

                // Only the first area with a matching portal item id is used; no match ends with
                // an error before any folder is touched.
                val preplannedMapArea =
                    fetchingPreplannedOfflineMapsTaskResult.firstOrNull { it.portalItem.itemId == portalItemId }

                if (preplannedMapArea == null) {
                    ret.error("DOWNLOAD_OFFLINE_MAP_TASK_UNABLE_TO_FIND_THE_PORTAL_ITEM")
                } else {
                    info(LOG_PREFIX, "Found offline map area: ${preplannedMapArea.portalItem.title}")

                    val itemId = preplannedMapArea.portalItem.itemId

                    // Example: if the web map folder holds "abc-2.mmpk", this yields
                    // ".../abc-3.temp"; with no matching entries it yields ".../abc-1.temp".
                    val temporaryOfflineMapDirectoryPath = getNextOfflineMapDirectoryPath(webMapId, itemId, true)

                    info("Deleting temporary folder $temporaryOfflineMapDirectoryPath...")
                    deleteFolder(temporaryOfflineMapDirectoryPath)

                    info("Creating temporary folder $temporaryOfflineMapDirectoryPath...")
                    createFolder(temporaryOfflineMapDirectoryPath)

                    // applyResult takes over the job-creation outcome, so a failure there becomes
                    // this method's error. The job is started only when creation was ok and
                    // returned a job.
                    download(temporaryOfflineMapDirectoryPath, preplannedMapArea, webMapId).apply {
                        ret.applyResult(this)

                        if (ok) {
                            // The job is registered before start() so that cancelJob can find it
                            // while this coroutine waits in jobCompletion.
                            data?.let { job ->
                                executingJobs[preplannedMapArea.portalItem.itemId] = job

                                try {
                                    // A false from start() is an error. Exceptions thrown by
                                    // start() or jobCompletion are caught just below, so the job
                                    // is still removed from executingJobs afterwards.
                                    if (job.start()) {
                                        jobCompletion(job, updateProgress = updateProgress).apply {
                                            ret.applyResult(this)

                                            if (ret.ok) {
                                                info("DownloadOfflineMapTask", "Successfully downloaded.")

                                                // The thumbnail is only fetched after a successful
                                                // download; a failed fetch leaves it null without
                                                // affecting ret.
                                                val thumbnail = getThumbnail(preplannedMapArea)

                                                // Size is measured on the temp folder before the
                                                // rename, and timestamp is the current time in
                                                // seconds. The local id comes from Sequence.nextVal,
                                                // and downloaded is true.
                                                ret.data = OfflineMapAreaData(
                                                    OfflineMapArea(
                                                        Sequence.nextVal.toString(),
                                                        currentTimestampSeconds,
                                                        preplannedMapArea.portalItem.title,
                                                        preplannedMapArea.portalItem.itemId,
                                                        getFolderSize(temporaryOfflineMapDirectoryPath),
                                                        webMapId,
                                                        true,
                                                        null
                                                    ),
                                                    thumbnail
                                                )

                                                // The rename to ".mmpk" is handed to
                                                // asyncApplyAction after ret.data is set. Its
                                                // Boolean result is not checked, so the returned
                                                // data does not depend on whether the rename
                                                // succeeded.
                                                asyncApplyAction {
                                                    changeExtension(
                                                        temporaryOfflineMapDirectoryPath,
                                                        "mmpk"
                                                    )
                                                }
                                            }
                                        }
                                    } else {
                                        ret.error("DOWNLOAD_OFFLINE_MAP_TASK_UNABLE_TO_START_DOWNLOAD")
                                    }
                                } catch (e: Exception) {
                                    errorLog(LOG_PREFIX, e)
                                    ret.error("DOWNLOAD_OFFLINE_MAP_TASK_UNEXPECTED_ERROR_DURING_DOWNLOAD")
                                }

                                executingJobs.remove(preplannedMapArea.portalItem.itemId)
                            }
                        }
                    }

                    // Any failure after the temp path was chosen, including cancellation, sends
                    // the temp folder to deleteFolder. A successful download keeps the folder for
                    // the rename.
                    if (!ret.ok) { // only delete the file, if download failed
                        asyncApplyAction { deleteFolder(temporaryOfflineMapDirectoryPath) }
                    }
                }
            } catch (e: Exception) {
                errorLog(LOG_PREFIX, e)
                ret.error("DOWNLOAD_OFFLINE_MAP_TASK_UNEXPECTED_ERROR_DURING_DOWNLOAD")
            }
        } else {
            ret.error("DOWNLOAD_OFFLINE_MAP_TASK_INVALID_PARAMETERS")
        }

        if (!ret.ok) {
            errorLog(LOG_PREFIX, ret)
        }

        return ret
    }

    /**
     * Lists every preplanned area of the web map with its on-disk state, then downloads at most
     * one area, and only when no area is downloaded yet. syncState lets the job be cancelled by a
     * sync cancel or by lost connectivity.
     */
    suspend fun download(
        webMapId: String,
        syncState: SyncState,
        updateProgress: (Int) -> Unit = {},
    ): ListResult<OfflineMapAreaData> {
        val ret = ListResult<OfflineMapAreaData>()

        // A blank webMapId skips everything and returns an invalid-parameters error together with
        // whatever list the previous call left behind.
        if (webMapId.isNotBlank()) { // Ensure valid parameters
            try {
                val offlineMapTask = setupOfflineMapTask(webMapId)

                val preplannedMapsList = withContext(Dispatchers.IO) {
                    val fetchingPreplannedOfflineMapsTaskResult =
                        offlineMapTask.preplannedMapAreasAsync.get()

                    // The clear runs only after the area fetch returned, so a fetch that throws
                    // leaves the previous list in place, and that list is still returned at the
                    // end.
                    offlineMapAreaDataList.clear()

                    fetchingPreplannedOfflineMapsTaskResult.forEach { preplannedMapArea ->
                        val offlineMapDirectoryPath =
                            getExistingOfflineMapDirectoryPath(
                                webMapId,
                                preplannedMapArea.portalItem.itemId,
                                false
                            )

                        val thumbnail = getThumbnail(preplannedMapArea)

                        // Timestamp and size are 0 here. downloaded is true only when a ".mmpk"
                        // folder for the area exists, because the lookup is called with temp =
                        // false.
                        offlineMapAreaDataList.add(
                            OfflineMapAreaData(
                                OfflineMapArea(
                                    Sequence.nextVal.toString(),
                                    0,
                                    preplannedMapArea.portalItem.title,
                                    preplannedMapArea.portalItem.itemId,
                                    0,
                                    webMapId,
                                    !offlineMapDirectoryPath.isNullOrBlank() && File(offlineMapDirectoryPath).exists(),
                                    null
                                ),
                                thumbnail
                            )
                        )
                    }

                    // The block's value is the fetched area list, which drives the download step
                    // below, while offlineMapAreaDataList holds the per-area entries.
                    fetchingPreplannedOfflineMapsTaskResult
                }

                // Nothing is downloaded once any area is already on the device
                if (offlineMapAreaDataList.count { it.offlineMapArea.downloaded } < 1) {
                    // Download only the first item of the list.
                    preplannedMapsList.chunked(1).firstOrNull()
                        ?.forEach { preplannedMapArea ->
                            val preplannedMapAreaResult = UnitResult()

                            // This body runs at most once: chunked(1).firstOrNull() gives a list
                            // holding only the first area, or null when no areas came back. A
                            // separate UnitResult collects this area's outcome before it is merged
                            // into ret.
                            info(
                                LOG_PREFIX,
                                "Attempting to download: ${preplannedMapArea.portalItem.title} (${preplannedMapArea.portalItem.itemId})"
                            )

                            // The existing ".mmpk" folder is captured before the download so that,
                            // if one is found, it can be removed once the new download succeeds.
                            val offlineMapDirectoryPath =
                                getExistingOfflineMapDirectoryPath(
                                    webMapId,
                                    preplannedMapArea.portalItem.itemId,
                                    false
                                )

                            // Example: with "abc-1.temp" left over from an earlier attempt, this
                            // yields "abc-2.temp".
                            val temporaryOfflineMapDirectoryPath =
                                getNextOfflineMapDirectoryPath(
                                    webMapId,
                                    preplannedMapArea.portalItem.itemId,
                                    true
                                )

                            info("download: deleteFolder: $temporaryOfflineMapDirectoryPath")
                            deleteFolder(temporaryOfflineMapDirectoryPath)

                            createFolder(temporaryOfflineMapDirectoryPath)

                            download(
                                temporaryOfflineMapDirectoryPath,
                                preplannedMapArea,
                                webMapId
                            ).apply {
                                preplannedMapAreaResult.applyResult(this)

                                if (ok) {
                                    data?.let { job ->
                                        try {
                                            if (job.start()) {
                                                // Because syncState is passed, the progress listener
                                                // cancels the job once the sync status is CANCELLED
                                                // or the device is disconnected. Each progress value
                                                // is forwarded to updateProgress and logged.
                                                jobCompletion(job, syncState) { progress ->
                                                    updateProgress(progress)

                                                    info(
                                                        LOG_PREFIX,
                                                        "Downloading $progress%"
                                                    )
                                                }.apply {
                                                    preplannedMapAreaResult.applyResult(this)

                                                    if (preplannedMapAreaResult.ok) {
                                                        info(
                                                            LOG_PREFIX,
                                                            "Successfully downloaded."
                                                        )

                                                        // Size and time are taken from the temp folder now,
                                                        // before the rename that asyncApplyAction performs
                                                        // below.
                                                        val fileSize =
                                                            getFolderSize(
                                                                temporaryOfflineMapDirectoryPath
                                                            )
                                                        val currentTime =
                                                            currentTimestampSeconds

                                                        // The entry is found twice, once by index and once
                                                        // by value. The copied entry replaces the original
                                                        // only when both lookups found it; otherwise the
                                                        // list stays as it was.
                                                        offlineMapAreaDataList.indexOfFirst {
                                                            it.offlineMapArea.portalItemId == preplannedMapArea.portalItem.itemId
                                                        }.let { indexToUpdate ->
                                                            offlineMapAreaDataList.firstOrNull {
                                                                it.offlineMapArea.portalItemId == preplannedMapArea.portalItem.itemId
                                                            }?.let { found ->
                                                                found.copy(
                                                                    offlineMapArea = found.offlineMapArea.copy(
                                                                        timestamp = currentTime,
                                                                        size = fileSize,
                                                                        downloaded = true
                                                                    )
                                                                )
                                                            }.also {
                                                                if (indexToUpdate != -1 && it != null) {
                                                                    updateOfflineMapAreaListItem(
                                                                        indexToUpdate,
                                                                        it
                                                                    )
                                                                }
                                                            }
                                                        }

                                                        // The older ".mmpk" folder, if any, is deleted
                                                        // before the rename. Example: with "abc-1.mmpk" and
                                                        // the new "abc-2.temp", abc-1.mmpk is deleted and
                                                        // abc-2.temp becomes abc-2.mmpk.
                                                        asyncApplyAction {
                                                            offlineMapDirectoryPath?.let {
                                                                deleteFolder(
                                                                    it
                                                                )
                                                            }
                                                            changeExtension(
                                                                temporaryOfflineMapDirectoryPath,
                                                                "mmpk"
                                                            )
                                                        }
                                                    } else {
                                                        // Reached when jobCompletion reported any error,
                                                        // including cancellation and layer or table errors.
                                                        preplannedMapAreaResult.error("DOWNLOAD_OFFLINE_MAP_TASK_DOWNLOAD_FAILED")
                                                    }
                                                }
                                            } else {
                                                preplannedMapAreaResult.error("DOWNLOAD_OFFLINE_MAP_TASK_UNABLE_TO_START_DOWNLOAD")
                                            }
                                        } catch (e: Exception) {
                                            errorLog(LOG_PREFIX, e)
                                            preplannedMapAreaResult.error("DOWNLOAD_OFFLINE_MAP_TASK_UNEXPECTED_ERROR_DURING_DOWNLOAD")
                                        }
                                    }
                                }
                            }

                            // The temp folder is sent to deleteFolder only when this area failed;
                            // on success it is left for the rename.
                            if (!preplannedMapAreaResult.ok) { // only delete the file, if download failed
                                asyncApplyAction { deleteFolder(temporaryOfflineMapDirectoryPath) }
                            }

                            ret.applyResult(preplannedMapAreaResult)
                        }
                }
            } catch (e: Exception) {
                errorLog(LOG_PREFIX, e)
                ret.error("DOWNLOAD_OFFLINE_MAP_TASK_UNEXPECTED_ERROR_DURING_DOWNLOAD")
            }
        } else {
            ret.error("DOWNLOAD_OFFLINE_MAP_TASK_INVALID_PARAMETERS")
        }

        if (!ret.ok) {
            errorLog(LOG_PREFIX, ret)
        }

        // The list is attached even when ret holds an error, as long as the list has entries, so
        // callers still see per-area download state.
        if (offlineMapAreaDataList.isNotEmpty()) {
            ret.list = offlineMapAreaDataList
        }

        return ret
    }

    /**
     * Sums file lengths recursively: a directory adds up its children, and anything else
     * contributes File.length(). A null path gives 0, and an unreadable directory (listFiles
     * returns null) counts as empty. Example: files of 100 and 250 bytes plus a subfolder with a
     * 50-byte file give 400.
     */
    fun getFolderSize(path: String?): Long {
        var size: Long = 0

        path?.let {
            val file = File(path)

            if (file.isDirectory) {
                for (subFile in file.listFiles() ?: emptyArray()) {
                    size += getFolderSize(subFile.path)
                }
            } else {
                size = file.length()
            }
        }

        return size
    }

    /**
     * Deletes every entry in the web map folder whose name starts with portalItemId, except the
     * highest-numbered ".mmpk" folder; ".temp" folders are deleted as well. If no ".mmpk" exists,
     * every matching entry goes. Returns false if any deletion failed, and true when the folder is
     * missing.
     */
    fun purgeOldOfflineMaps(webMapId: String, portalItemId: String): Boolean {
        val fileToKeep = getExistingOfflineMapDirectoryPath(webMapId, portalItemId, false)

        val webmapPath = "${getOfflineMapsDirectoryPath(webMapId)}$FILE_PATH_SEPARATOR"
        val webmapFile = File(webmapPath)
        var result = true

        webmapFile.listFiles { file ->
            file.absolutePath != fileToKeep && file.name.startsWith(portalItemId)
        }?.forEach {
            val deleteResult = it.deleteRecursively()

            if(!deleteResult) {
                result = false
            }
            // The logged result is cumulative: once one deletion fails, later entries log false
            // too.
            info("Deleting old offline map file: ${it.absolutePath} result: $result")
        }

        return result
    }

    /**
     * Example with temp = false: among "abc-1.mmpk", "abc-3.mmpk" and "abc-2.temp", the path of
     * abc-3.mmpk is returned. A name whose text after the last "-" is not a number counts as 0.
     */
    fun getExistingOfflineMapDirectoryPath(
        webMapId: String,
        portalItemId: String,
        temp: Boolean
    ): String? {
        val webmapPath = "${getOfflineMapsDirectoryPath(webMapId)}$FILE_PATH_SEPARATOR"
        val webmapFile = File(webmapPath)

        val extension = if (temp) ".temp" else ".mmpk"
        // Returns null when the directory is missing or holds no match. With several matches, the
        // highest-numbered one wins.
        val path = webmapFile.listFiles { _, name ->
            name.startsWith(portalItemId) && name.endsWith(extension)
        }?.maxByOrNull { it.nameWithoutExtension.substringAfterLast(delimiter = "-").toIntOrNull() ?: 0 }

        return path?.absolutePath
    }

    /**
     * Example: entries "abc-3.mmpk" and "abc-4.temp" give "abc-5"; an entry named just "abc.mmpk"
     * counts as 0, giving "abc-1". The extension of the result follows temp.
     */
    private fun getNextOfflineMapDirectoryPath(
        webMapId: String,
        portalItemId: String,
        temp: Boolean
    ): String {
        val webmapPath = "${getOfflineMapsDirectoryPath(webMapId)}$FILE_PATH_SEPARATOR"
        val webmapFile = File(webmapPath)

        // Any name starting with portalItemId counts, whether it ends in .temp or .mmpk. The pick
        // is the entry with the highest number, whatever the listFiles order.
        val path = webmapFile.listFiles { _, name ->
            name.startsWith(portalItemId)
        }?.maxByOrNull { it.nameWithoutExtension.substringAfterLast(delimiter = "-").toIntOrNull() ?: 0 }

        // The winning entry's suffix is parsed a second time; a missing entry or a non-numeric
        // suffix counts as 0 before adding 1.
        val nextAreaIdNumber = (path?.nameWithoutExtension?.substringAfterLast(
            delimiter = "-"
        )?.toIntOrNull() ?: 0) + 1

        return File(
            webmapFile,
            "$portalItemId-$nextAreaIdNumber.${if (temp) "temp" else "mmpk"}"
        ).absolutePath
    }

    /**
     * Gives the per-web-map folder under documentRoot/offlinemaps, which every path helper here
     * builds on.
     */
    fun getOfflineMapsDirectoryPath(webMapId: String): String =
        "${documentRoot}${FILE_PATH_SEPARATOR}offlinemaps${FILE_PATH_SEPARATOR}$webMapId"

    /**
     * mkdirs also creates missing parents. An existing path is left untouched, whether it is a
     * file or a folder.
     */
    private fun createFolder(path: String) {
        val file = File(path)

        if (!file.exists()) {
            info("createFolder: path does no exist already, creating $file...")
            val result = file.mkdirs()
            info("createFolder: result: $result")
        }
    }

    /**
     * Returns true when the path does not exist, or exists as neither a file nor a folder. It
     * returns false only when delete or deleteRecursively fails.
     */
    fun deleteFolder(path: String): Boolean {
        var result = true
        val file = File(path)

        if (file.exists()) {
            info("deleteFolder: path exists, deleting $file...")
           result = when {
               file.isFile -> {
                   file.delete()
               }
               file.isDirectory -> {
                   file.deleteRecursively()
               }
               else -> {
                   true
               }
           }
            info("deleteFolder: Path exists, deleting result: $result")
        } else {
            info("deleteFolder: path does not exist, nothing to do. $file")
        }

        return result
    }

    /**
     * Builds a new OfflineMapTask and creates the download job, which the caller must start. It
     * blocks on the parameters future on the calling thread, and any exception becomes an error
     * result with null data.
     */
    private fun download(
        downloadDirectoryPath: String,
        preplannedMapArea: PreplannedMapArea,
        webMapId: String,
    ): DataResult<DownloadPreplannedOfflineMapJob> {
        val ret = DataResult<DownloadPreplannedOfflineMapJob>(null)

        try {
            val offlineMapTask = setupOfflineMapTask(webMapId)

            // Start from an empty download directory.
            info("download: deleteFolder 2: $downloadDirectoryPath")
            deleteFolder(downloadDirectoryPath)

            // Getting parameters for an offline map request from the provided preplanned area
            val downloadPreplannedOfflineMapParametersFuture =
                offlineMapTask.createDefaultDownloadPreplannedOfflineMapParametersAsync(
                    preplannedMapArea
                )

            (downloadPreplannedOfflineMapParametersFuture.get()).apply {
                // Sets the downloaded map to keep syncing with its feature services, instead of
                // the default update mode from the parameters.
                updateMode = PreplannedUpdateMode.SYNC_WITH_FEATURE_SERVICES

                // The returned job is started by the caller
                ret.data =
                    offlineMapTask.downloadPreplannedOfflineMap(this, downloadDirectoryPath)
            }
        } catch (e: Exception) {
            errorLog(LOG_PREFIX, e)
            ret.error("DOWNLOAD_OFFLINE_MAP_TASK_UNEXPECTED_ERROR_DURING_DOWNLOAD")
        }

        return ret
    }

    /**
     * Turns the job's listener callbacks into a suspend call: the coroutine resumes once, from the
     * job-done listener, with ret set from the final status. Callers start the job before calling
     * this.
     */
    private suspend fun jobCompletion(
        job: DownloadPreplannedOfflineMapJob,
        syncState: SyncState? = null,
        updateProgress: (Int) -> Unit = {}
    ): UnitResult {
        val ret = UnitResult()

        return suspendCoroutine {
            job.addProgressChangedListener {
                // report the job's progress
                updateProgress(job.progress)

                // Cancellation is checked only when progress changes, so a cancel or disconnect is
                // noticed at the next progress event.
                if (syncState != null && (
                        syncState.syncStatus.value == SyncStatus.CANCELLED ||
                                !syncState.connectivityUtil.isConnected().value)
                ) {
                    info(LOG_PREFIX, "Cancelling the job.")

                    job.cancelAsync()
                }
            }

            job.addJobDoneListener {
                when (job.status) {
                    Job.Status.SUCCEEDED -> {
                        val downloadResult: DownloadPreplannedOfflineMapResult = job.result

                        // A SUCCEEDED job whose result has any layer or table errors still counts
                        // as a failure; each failing layer and table is logged by name.
                        if (!downloadResult.hasErrors()) {
                            info(
                                LOG_PREFIX,
                                "Job completed without errors."
                            )
                        } else {
                            ret.error("DOWNLOAD_OFFLINE_MAP_TASK_UNABLE_TO_DOWNLOAD_LAYERS")

                            // Handle errors encountered during the job's execution
                            downloadResult.layerErrors.entries.forEach { entry ->
                                errorLog(
                                    LOG_PREFIX,
                                    "Layer ${entry.key.name} has an error.",
                                    entry.value
                                )
                            }

                            // Handle errors encountered during the job's execution
                            downloadResult.tableErrors.entries.forEach { entry ->
                                errorLog(
                                    LOG_PREFIX,
                                    "Table ${entry.key.tableName} has an error.",
                                    entry.value
                                )
                            }
                        }
                    }
                    Job.Status.FAILED -> {
                        // A null job error also takes this branch, because a null error code never
                        // equals the cancel code; it gets the generic DOWNLOAD_FAILED code.
                        if (job.error?.errorCode != ARCGIS_ERROR_CODE_USER_CANCELED) {
                            if (job.error != null) {
                                // Handle the error encountered during the job's execution
                                errorLog(
                                    LOG_PREFIX,
                                    "Job failed with status ${job.status}.",
                                    job.error
                                )
                                ret.error("DOWNLOAD_OFFLINE_MAP_TASK_DOWNLOAD_FAILED")
                            } else  {
                                ret.error("DOWNLOAD_OFFLINE_MAP_TASK_DOWNLOAD_FAILED")
                            }
                        } else {
                            info(LOG_PREFIX, "Job cancelled.")
                            ret.error("DOWNLOAD_OFFLINE_MAP_TASK_CANCELLED")
                        }
                    }
                    else -> {
                        // Any other final status is treated as a failure.
                        errorLog(
                            LOG_PREFIX,
                            "Job has an unknown status ${job.status}."
                        )
                        ret.error("DOWNLOAD_OFFLINE_MAP_TASK_DOWNLOAD_FAILED")
                    }
                }

                // Resuming inside the done listener ties the coroutine's completion to the job's
                // end, so download waits here until the job finishes.
                it.resume(ret)
            }
        }
    }

    /**
     * Renames a path to a sibling with the new extension, for example ".../abc-2.temp" to
     * ".../abc-2.mmpk". It returns false when the source is missing, when the destination already
     * exists, or when Files.move throws.
     */
    private fun changeExtension(sourcePath: String, extension: String): Boolean {
        var ret = true

        val source = File(sourcePath)
        val destination = File(source.parentFile, "${source.nameWithoutExtension}.$extension")

        if (source.exists() && !destination.exists()) {
            info("renameFolder: Source exists and destination does not, continuing... [$source] [$destination]")
            try {
                Files.move(
                    source.toPath(),
                    destination.toPath()
                )
            } catch (e: Exception) {
                    info("Failed to move", e)
                ret = false
            }
            info("renameFolder: result: $ret")
        } else {
            info("renameFolder: not possible. Source exists: ${source.exists()} destination exists: ${destination.exists()}")
            ret = false
        }

        return ret
    }

    /**
     * Builds a fresh Portal and PortalItem from the map auth base URL on every call; the portal
     * item is not loaded here.
     */
    private fun setupOfflineMapTask(webMapId: String): OfflineMapTask {
        val portal = Portal(mapAuthConfig.getMapAuthBaseUrl())

        // The OfflineMapTask takes a portal item as the input argument.
        val portalItem = PortalItem(portal, webMapId)

        return OfflineMapTask(portalItem)
    }
}
