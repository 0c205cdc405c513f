package com.welvavex.data.repository.map

import com.esri.arcgisruntime.concurrent.Job
import com.esri.arcgisruntime.portal.Portal
import com.esri.arcgisruntime.portal.PortalItem
import com.esri.arcgisruntime.tasks.offlinemap.DownloadPreplannedOfflineMapJob
import com.esri.arcgisruntime.tasks.offlinemap.DownloadPreplannedOfflineMapParameters
import com.esri.arcgisruntime.tasks.offlinemap.OfflineMapTask
import com.esri.arcgisruntime.tasks.offlinemap.PreplannedMapArea
import com.esri.arcgisruntime.tasks.offlinemap.PreplannedUpdateMode
import com.welvavex.data.OfflineMapAreaData
import com.welvavex.data.Sequence
import com.welvavex.data.asyncApplyAction
import com.welvavex.data.repository.util.currentTimestampSeconds
import com.welvavex.data.sync.common.SyncState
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
import kotlin.io.nameWithoutExtension
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tables.map.OfflineMapArea
import unnamed.FILE_PATH_SEPARATOR
import unnamed.documentRoot

object DownloadOfflineMapTask {
    /**
     * A FAILED job whose error carries this code is reported as
     * DOWNLOAD_OFFLINE_MAP_TASK_CANCELLED instead of as a download failure.
     */
    private const val ARCGIS_ERROR_CODE_USER_CANCELED = 17

    private const val LOG_PREFIX = "DownloadOfflineMapTask"

    /**
     * The list download clears and rebuilds this list on every call, and a successful download
     * updates its entries by index.
     */
    internal val offlineMapAreaDataList: MutableList<OfflineMapAreaData> = mutableListOf()
    /**
     * Keyed by portal item id. Only the single-area download registers jobs here, so cancelJob can
     * only reach those jobs, not ones started by the list download.
     */
    private val executingJobs = mutableMapOf<String, DownloadPreplannedOfflineMapJob>()
    /**
     * Thumbnails are cached per portal item id for the life of this object and are never evicted.
     */
    private val thumbnails = mutableMapOf<String, ByteArray>()

    /**
     * An out-of-range index, including -1 from a failed search, is ignored without an error.
     */
    private fun updateOfflineMapAreaListItem(indexToUpdate: Int, item: OfflineMapAreaData) {
        if (indexToUpdate >= 0 && indexToUpdate < offlineMapAreaDataList.size) {
            offlineMapAreaDataList[indexToUpdate] = item
        }
    }

    internal suspend fun getThumbnail(preplannedMapArea: PreplannedMapArea): ByteArray =
        withContext(Dispatchers.IO) {
            // getOrPut stores the thumbnail only after the fetch returns, so a fetch that throws
            // caches nothing and is retried next time.
            thumbnails.getOrPut(preplannedMapArea.portalItem.itemId) {
                preplannedMapArea.portalItem.fetchThumbnailAsync().get()
            }
        }

    /**
     * Cancels a specific job for downloading an offline map area.
     *
     * This function cancels a job associated with the given portal item ID.
     *
     * @param portalItemId The ID of the portal item whose job need to be cancelled.
     *
     * @return `UnitResult` Whether the cancellattion job executed with no issues.
     */
    suspend fun cancelJob(portalItemId: String): UnitResult {
        val ret = UnitResult()

        info(LOG_PREFIX, "Cancelling the job for $portalItemId")
        val job = executingJobs[portalItemId]
        if (job != null) {
            try {
                val future = job.cancelAsync()
                // The blocking get runs on the IO dispatcher. A false result is reported as an
                // error, but the entry is still removed below.
                if (!withContext(Dispatchers.IO) { future.get() }) {
                    ret.error("DOWNLOAD_OFFLINE_MAP_TASK_UNABLE_TO_CANCEL")
                }
                // The job is forgotten even when the cancel request returned false.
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
     * Downloads the offline map from the web
     *
     * This function initiates the download process for the offline map specified by the web map, portal item IDs passed as the parameters.
     * It provides progress updates through the provided callback.
     *
     * @param webMapId The ID of the web map.
     *
     * @param portalItemId The ID of the portal item.
     *
     * @param updateProgress function triggered periodically to  provide progress updates to UI during download.
     *
     * @return DataResult associated with the offline map task
     */
    @Suppress("ComplexMethod", "LongMethod")
    suspend fun download(
        webMapId: String,
        portalItemId: String,
        updateProgress: (Int) -> Unit,
    ): DataResult<OfflineMapAreaData> {
        val ret = DataResult<OfflineMapAreaData>()

        info(LOG_PREFIX, "Attempting to download web map id: $webMapId and portal item id: $portalItemId")

        if (webMapId.isNotBlank() && portalItemId.isNotBlank()) {
            try {
                val offlineMapTask = setupOfflineMapTask(webMapId)

                // Execute default ArcGIS functionality in IO thread
                withContext(Dispatchers.IO) {
                    // The blocking get runs on the IO dispatcher. A null result makes !! throw,
                    // and the outer catch turns that into
                    // DOWNLOAD_OFFLINE_MAP_TASK_UNEXPECTED_ERROR_DURING_DOWNLOAD.
                    offlineMapTask.preplannedMapAreasAsync.get()
                }!!.let { preplannedMapAreas ->
                    preplannedMapAreas.firstOrNull { it.portalItem.itemId == portalItemId }?.let { preplannedMapArea ->
                        info(LOG_PREFIX, "Found offline map area: " + preplannedMapArea.portalItem.title)

                        val itemId = preplannedMapArea.portalItem.itemId
                        // The suffix is one past the last matching entry. For example, if
                        // "abc-2.mmpk" exists, this gives "abc-3.temp".
                        val temporaryOfflineMapDirectoryPath = getNextOfflineMapDirectoryPath(webMapId, itemId, true)

                        info("Deleting temporary folder $temporaryOfflineMapDirectoryPath...")
                        // Any leftover folder at this path is removed first, so the new download
                        // does not mix with earlier content.
                        deleteFolder(temporaryOfflineMapDirectoryPath)

                        info("Creating temporary folder $temporaryOfflineMapDirectoryPath...")
                        createFolder(temporaryOfflineMapDirectoryPath)

                        download(
                            temporaryOfflineMapDirectoryPath,
                            preplannedMapArea,
                            webMapId
                        ).let { tempRet ->
                            ret.applyResult(tempRet)
                            if (tempRet.ok) {
                                tempRet.data?.let { job ->
                                    executingJobs[preplannedMapArea.portalItem.itemId] = job
                                    try {
                                        // If start returns false, no completion is awaited and the
                                        // temp folder is removed below.
                                        if (!job.start()) {
                                            ret.error("DOWNLOAD_OFFLINE_MAP_TASK_UNABLE_TO_START_DOWNLOAD")
                                        } else {
                                            ret.applyResult(
                                                jobCompletion(job, updateProgress = updateProgress)
                                            )
                                            if (ret.ok) {
                                                info(LOG_PREFIX, "Successfully downloaded.")

                                                // This reuses the cached thumbnail when the list
                                                // download has already fetched one.
                                                val thumbnail = getThumbnail(preplannedMapArea)

                                                ret.data =
                                                    OfflineMapAreaData(
                                                        OfflineMapArea(
                                                            Sequence.nextVal.toString(),
                                                            currentTimestampSeconds,
                                                            preplannedMapArea.portalItem.title,
                                                            preplannedMapArea.portalItem.itemId,
                                                            getFolderSize(temporaryOfflineMapDirectoryPath),
                                                            webMapId,
                                                            true,
                                                            null,
                                                        ),
                                                        thumbnail,
                                                    )
                                                // The rename to .mmpk runs asynchronously, so the
                                                // folder may still end in .temp when this returns.
                                                // changeExtension skips the rename if the .mmpk name
                                                // already exists.
                                                asyncApplyAction({ changeExtension(temporaryOfflineMapDirectoryPath, "mmpk") })
                                            }
                                        }
                                    } catch (e: Exception) {
                                        errorLog(LOG_PREFIX, e)
                                        ret.error("DOWNLOAD_OFFLINE_MAP_TASK_UNEXPECTED_ERROR_DURING_DOWNLOAD")
                                    }
                                    // The job is removed on every path, including after an
                                    // exception, so the map does not keep finished jobs.
                                    executingJobs.remove(preplannedMapArea.portalItem.itemId)
                                }
                            }
                        }
                        if (!ret.ok) {
                            // On any failure the partial .temp folder is deleted asynchronously.
                            asyncApplyAction({ deleteFolder(temporaryOfflineMapDirectoryPath) })
                        }
                    } ?: run {
                        ret.error("DOWNLOAD_OFFLINE_MAP_TASK_UNABLE_TO_FIND_THE_PORTAL_ITEM")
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
     * Downloads offline maps.
     *
     * This function downloads the offline map specified by the map ID.
     *
     * @param atleastOneOfflineMapAreaDownloaded A boolean flag indicating whether at least one apart from one sample offline map area is downloaded.
     *
     * @param webMapId The ID of the web map
     *
     * @param syncState An object representing the current sync state.
     *
     * @param updateProgress A callback function passed to receive updates on the download progress.
     * @return An object representing the result of the download operation, including any downloaded offline map area data.
     */
    @Suppress("ComplexMethod", "LongMethod")
    suspend fun download(
        atleastOneOfflineMapAreaDownloaded: Boolean,
        webMapId: String,
        syncState: SyncState,
        updateProgress: (Int) -> Unit = { },
    ): ListResult<OfflineMapAreaData> {
        val ret = ListResult<OfflineMapAreaData>()
        if (webMapId.isNotBlank()) {
            try {
                val offlineMapTask = setupOfflineMapTask(webMapId)

                // Lists the areas of the web map and fills the offline map area data on the IO thread
                val preplannedMapsList = withContext(Dispatchers.IO) {
                    val preplannedMapAreas = offlineMapTask.preplannedMapAreasAsync.get()
                    // The list is cleared only after the areas are fetched, so a throwing fetch
                    // leaves the previous list intact.
                    offlineMapAreaDataList.clear()
                    preplannedMapAreas!!.forEach { preplannedMapArea ->
                        val itemId = preplannedMapArea.portalItem.itemId
                        // An area counts as available when a finished .mmpk folder exists for it.
                        // A .temp folder does not count.
                        val offlineMapDirectoryPath = getExistingOfflineMapDirectoryPath(webMapId, itemId, false)
                        // Thumbnails are fetched one area at a time, on the first listing only;
                        // later listings read them from the cache.
                        val thumbnail = getThumbnail(preplannedMapArea)
                        OfflineMapAreaData(
                            OfflineMapArea(
                                Sequence.nextVal.toString(),
                                0L,
                                preplannedMapArea.portalItem.title,
                                preplannedMapArea.portalItem.itemId,
                                0L,
                                webMapId,
                                !offlineMapDirectoryPath.isNullOrBlank() && File(offlineMapDirectoryPath).exists(),
                                null,
                            ),
                            thumbnail,
                        ).let { offlineMapAreaData ->
                            offlineMapAreaDataList.add(offlineMapAreaData)
                        }
                    }
                    preplannedMapAreas
                }
                // When nothing beyond the sample is downloaded yet, only the first area is
                // downloaded. For example, 3 areas give a one-item list, and 0 areas give null.
                // When true, nothing is downloaded and only the listing is returned.
                val filteredPreplannedMaps = when (atleastOneOfflineMapAreaDownloaded) {
                    false -> preplannedMapsList!!.chunked(1).firstOrNull()
                    true -> null
                }
                filteredPreplannedMaps?.forEach { preplannedMapArea ->
                    val preplannedMapAreaResult = UnitResult()
                    info(
                        LOG_PREFIX,
                        "Attempting to download: ${preplannedMapArea.portalItem.title} (${preplannedMapArea.portalItem.itemId})"
                    )

                    val itemId = preplannedMapArea.portalItem.itemId

                    // The existing .mmpk path is captured before the download so it can be deleted
                    // once the new copy succeeds.
                    val offlineMapDirectoryPath = getExistingOfflineMapDirectoryPath(webMapId, itemId, false)
                    val temporaryOfflineMapDirectoryPath = getNextOfflineMapDirectoryPath(webMapId, itemId, true)

                    info("download: deleteFolder: $temporaryOfflineMapDirectoryPath")
                    deleteFolder(temporaryOfflineMapDirectoryPath)

                    createFolder(temporaryOfflineMapDirectoryPath)

                    download(
                        temporaryOfflineMapDirectoryPath,
                        preplannedMapArea,
                        webMapId
                    ).let { tempRet ->
                        preplannedMapAreaResult.applyResult(tempRet)
                        if (tempRet.ok) {
                            tempRet.data?.let { job ->
                                try {
                                    if (!job.start()) {
                                        preplannedMapAreaResult.error("DOWNLOAD_OFFLINE_MAP_TASK_UNABLE_TO_START_DOWNLOAD")
                                    } else {
                                        preplannedMapAreaResult.applyResult(
                                            jobCompletion(job, syncState) { progress ->
                                                updateProgress(progress)
                                                info(LOG_PREFIX, "Downloading $progress%")
                                            }
                                        )
                                        if (preplannedMapAreaResult.ok) {
                                            info(LOG_PREFIX, "Successfully downloaded.")

                                            val fileSize = getFolderSize(temporaryOfflineMapDirectoryPath)
                                            val timestamp = currentTimestampSeconds
                                            // The index and the updated copy are looked up
                                            // separately. The list is only changed when both are
                                            // found.
                                            val indexToUpdate =
                                                offlineMapAreaDataList.indexOfFirst { it.offlineMapArea.portalItemId == preplannedMapArea.portalItem.itemId }

                                            val updatedOfflineMapAreaData =
                                                offlineMapAreaDataList.firstOrNull {
                                                    it.offlineMapArea.portalItemId == preplannedMapArea.portalItem.itemId
                                                }?.let {
                                                    it.copy(
                                                        offlineMapArea =
                                                        it.offlineMapArea.copy(
                                                            dateUpdated = timestamp,
                                                            size = fileSize,
                                                            downloaded = true,
                                                        )
                                                    )
                                                }
                                            if (indexToUpdate != -1 && updatedOfflineMapAreaData != null) {
                                                updateOfflineMapAreaListItem(indexToUpdate, updatedOfflineMapAreaData)
                                            }
                                            // The old .mmpk is deleted before the rename, so
                                            // getExistingOfflineMapDirectoryPath then finds only
                                            // the new folder for this item.
                                            asyncApplyAction({
                                                offlineMapDirectoryPath?.let { deleteFolder(it) }
                                                changeExtension(temporaryOfflineMapDirectoryPath, "mmpk")
                                            })
                                        } else {
                                            // This adds a generic failure code on top of the
                                            // specific one already set by jobCompletion.
                                            preplannedMapAreaResult.error("DOWNLOAD_OFFLINE_MAP_TASK_DOWNLOAD_FAILED")
                                        }
                                    }
                                } catch (e: Exception) {
                                    errorLog(LOG_PREFIX, e)
                                    preplannedMapAreaResult.error("DOWNLOAD_OFFLINE_MAP_TASK_UNEXPECTED_ERROR_DURING_DOWNLOAD")
                                }
                            }
                        }
                    }
                    if (!preplannedMapAreaResult.ok) {
                        asyncApplyAction({ deleteFolder(temporaryOfflineMapDirectoryPath) })
                    }
                    ret.applyResult(preplannedMapAreaResult)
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
        // The listing is attached even when ret holds an error, as long as the list is not empty.
        if (offlineMapAreaDataList.isNotEmpty()) {
            ret.list = offlineMapAreaDataList
        }
        return ret
    }

    /**
     * Sums file lengths recursively. A null path gives 0, and a missing path gives File.length(),
     * which is 0.
     */
    fun getFolderSize(path: String?): Long {
        var size: Long = 0
        path?.let {
            val file = File(path)
            if (file.isDirectory) {
                file.listFiles()?.forEach {
                    size += getFolderSize(it.path)
                }
            } else {
                size = file.length()
            }
        }
        return size
    }

    /**
     * Deletes every entry in the web map folder whose name starts with portalItemId, including
     * .temp folders, except the current .mmpk. Returns false if any deletion failed.
     */
    fun purgeOldOfflineMaps(webMapId: String, portalItemId: String): Boolean {
        val fileToKeep = getExistingOfflineMapDirectoryPath(webMapId, portalItemId, false)

        val webmapPath = getOfflineMapsDirectoryPath(webMapId) + FILE_PATH_SEPARATOR
        val webmapFile = File(webmapPath)

        var result = true
        webmapFile
            .listFiles { file -> file.absolutePath != fileToKeep && file.name.startsWith(portalItemId) }
            ?.forEach {
                val deleteResult = it.deleteRecursively()
                if (!deleteResult) {
                    result = false
                }
                info("Deleting old offline map file: ${it.absolutePath} result: $result")
            }
        return result
    }

    fun getExistingOfflineMapDirectoryPath(
        webMapId: String,
        portalItemId: String,
        temp: Boolean
    ): String? {
        val webmapPath = getOfflineMapsDirectoryPath(webMapId) + FILE_PATH_SEPARATOR
        val webmapFile = File(webmapPath)
        val extension = if (temp) ".temp" else ".mmpk"
        // listFiles returns null when the folder does not exist, which yields null here. Among
        // several matches, the highest-numbered one is returned.
        return webmapFile
            .listFiles { _, name -> name!!.startsWith(portalItemId) && name.endsWith(extension) }
            ?.maxByOrNull { it.nameWithoutExtension.substringAfterLast("-").toIntOrNull() ?: 0 }?.absolutePath
    }

    private fun getNextOfflineMapDirectoryPath(webMapId: String, portalItemId: String, temp: Boolean): String {
        val webmapPath = getOfflineMapsDirectoryPath(webMapId) + FILE_PATH_SEPARATOR
        val webmapFile = File(webmapPath)

        // Find a unique name like portalitemid-1
        val existingFile = webmapFile.listFiles { _, name -> name!!.startsWith(portalItemId) }
            ?.maxByOrNull { it.nameWithoutExtension.substringAfterLast("-").toIntOrNull() ?: 0 }
        // For example, "abc-2.temp" gives nameWithoutExtension "abc-2", then "2", then 2, so the
        // next suffix is 3. No match or a non-numeric tail gives 0, so the next suffix is 1.
        val existingNameSuffix = existingFile?.nameWithoutExtension?.substringAfterLast("-")?.toIntOrNull() ?: 0
        val nextNameSuffix = existingNameSuffix + 1
        val extension = if (temp) "temp" else "mmpk"
        return File(webmapFile, "$portalItemId-$nextNameSuffix.$extension").absolutePath
    }

    fun getOfflineMapsDirectoryPath(webMapId: String): String {
        return documentRoot + FILE_PATH_SEPARATOR + "offlinemaps" + FILE_PATH_SEPARATOR + webMapId
    }

    /**
     * mkdirs also creates missing parent folders. Its result is only logged, so a failure shows up
     * later when the job writes.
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
     * Returns true when nothing exists at the path, so callers treat a missing folder as already
     * deleted.
     */
    fun deleteFolder(path: String): Boolean {
        var result = true
        val file = File(path)
        if (file.exists()) {
            info("deleteFolder: path exists, deleting $file...")
            result = if (file.isFile) {
                file.delete()
            } else if (file.isDirectory) {
                file.deleteRecursively()
            } else {
                true
            }
            info("deleteFolder: Path exists, deleting result: $result")
        } else {
            info("deleteFolder: path does not exist, nothing to do. $file")
        }
        return result
    }

    /**
     * Creates the job for downloading a preplanned offline map area.
     *
     * This function performs the following steps:
     * 1. Sets up an offline map task for the given map ID.
     * 2. Cleans up the download directory by deleting existing files.
     * 3. Retrieves default parameters for the offline map download.
     * 4. Sets the update mode to sync with feature services.
     * 5. Creates the job representing the download operation.
     *
     * @param downloadDirectoryPath The directory path to store the downloaded offline map.
     *
     * @param preplannedMapArea The preplanned map area to be downloaded.
     *
     * @param webMapId The ID of the web map.
     *
     * @return DataResult holding the `DownloadPreplannedOfflineMapJob` representing the download operation, without data if the job could not be created.
     */
    private fun download(
        downloadDirectoryPath: String,
        preplannedMapArea: PreplannedMapArea,
        webMapId: String
    ): DataResult<DownloadPreplannedOfflineMapJob> {
        val ret = DataResult<DownloadPreplannedOfflineMapJob>(null)
        try {
            val offlineMapTask = setupOfflineMapTask(webMapId)

            info("download: deleteFolder 2: $downloadDirectoryPath")
            // This also removes the folder the callers just created, so
            // downloadPreplannedOfflineMap is given a path with nothing at it.
            deleteFolder(downloadDirectoryPath)
            val parameters: DownloadPreplannedOfflineMapParameters =
                offlineMapTask.createDefaultDownloadPreplannedOfflineMapParametersAsync(preplannedMapArea).get()
            // Downloaded areas are set up to sync with their feature services instead of staying
            // read-only snapshots.
            parameters.updateMode = PreplannedUpdateMode.SYNC_WITH_FEATURE_SERVICES

            // Create the job to download the preplanned offline map
            ret.data = offlineMapTask.downloadPreplannedOfflineMap(parameters, downloadDirectoryPath)
        } catch (e: Exception) {
            errorLog(LOG_PREFIX, e)
            ret.error("DOWNLOAD_OFFLINE_MAP_TASK_UNEXPECTED_ERROR_DURING_DOWNLOAD")
        }
        return ret
    }

    /**
     * Suspends until the job completes, then returns the result.
     *
     * This function attaches a listener to the job that updates the progress as the job runs.
     * It checks the status of the job when it completes to determine if it succeeded, failed, or was cancelled.
     * If there were errors, it collects them into a result object.
     * The function then resumes with this result object.
     *
     * @param job The job that this function will monitor.
     *
     * @param syncState An object representing the current sync state.
     *
     * @param updateProgress A callback function periodically called with an integer indicating how much of the job is complete.
     *
     * @return UnitResult Whether the job completed with no issues.
     */
    private suspend fun jobCompletion(job: DownloadPreplannedOfflineMapJob, syncState: SyncState? = null, updateProgress: (Int) -> Unit = { }): UnitResult {
        val ret = UnitResult()
        // The coroutine resumes exactly once, from the job-done listener. It is not cancellable:
        // cancelling the caller does not stop the job, and only cancelJob does that.
        return suspendCoroutine { continuation ->
            job.addProgressChangedListener {
                // Progress is read from the job and passed on from the listener's thread.
                updateProgress(job.progress)
            }
            job.addJobDoneListener {
                when (job.status) {
                    Job.Status.SUCCEEDED -> {
                        job.result.let { result ->
                            if (!result.hasErrors()) {
                                info(LOG_PREFIX, "Job completed without errors.")
                            } else {
                                val layerErrors = result.layerErrors
                                val tableErrors = result.tableErrors
                                ret.error("DOWNLOAD_OFFLINE_MAP_TASK_UNABLE_TO_DOWNLOAD_LAYERS")

                                // Log errors
                                for (e in layerErrors.entries) {
                                    errorLog(LOG_PREFIX, "Layer ${e.key.name} has an error.", e.value)
                                }
                                for (e in tableErrors.entries) {
                                    errorLog(
                                        LOG_PREFIX,
                                        "Table ${e.key.tableName} has an error.",
                                        e.value
                                    )
                                }
                            }
                        }
                    }

                    Job.Status.FAILED -> {
                        // A FAILED job with a null error, or one with any other code, is reported
                        // as DOWNLOAD_OFFLINE_MAP_TASK_DOWNLOAD_FAILED.
                        if (job.error?.errorCode != ARCGIS_ERROR_CODE_USER_CANCELED) {
                            job.error?.let {
                                errorLog(LOG_PREFIX, "Job failed with status ${job.status}.", it)
                                ret.error("DOWNLOAD_OFFLINE_MAP_TASK_DOWNLOAD_FAILED")
                            } ?: ret.error("DOWNLOAD_OFFLINE_MAP_TASK_DOWNLOAD_FAILED")
                        } else {
                            info(LOG_PREFIX, "Job cancelled.")
                            ret.error("DOWNLOAD_OFFLINE_MAP_TASK_CANCELLED")
                        }
                    }

                    else -> {
                        errorLog(LOG_PREFIX, "Job has an unknown status ${job.status}.")
                        ret.error("DOWNLOAD_OFFLINE_MAP_TASK_DOWNLOAD_FAILED") // Resume with this if status is unknown
                    }
                }
                continuation.resume(ret)
            }
        }
    }

    private fun changeExtension(sourcePath: String, extension: String): Boolean {
        var ret = true
        val source = File(sourcePath)
        // For example, "abc-3.temp" with extension "mmpk" becomes "abc-3.mmpk" in the same parent
        // folder.
        val destination = File(source.parentFile, "${source.nameWithoutExtension}.$extension")
        // An existing destination is never overwritten. The rename is refused and false is
        // returned.
        if (source.exists() && !destination.exists()) {
            info("renameFolder: Source exists and destination does not, continuing... [$source] [$destination]")
            try {
                Files.move(source.toPath(), destination.toPath())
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
     * A new Portal and OfflineMapTask are built on each call. The public download and the private
     * download each build their own.
     */
    private fun setupOfflineMapTask(webMapId: String): OfflineMapTask {
        // Create a portal to access the portal item
        val portal = Portal(mapAuthConfig.getMapAuthBaseUrl())

        // Create a portal item with the item ID of the web map
        val portalItem = PortalItem(portal, webMapId)

        // Create an offline map task with the portal item
        return OfflineMapTask(portalItem)
    }
}
