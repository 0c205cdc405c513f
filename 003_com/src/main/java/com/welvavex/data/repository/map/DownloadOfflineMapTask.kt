/*
 * Downloads preplanned offline map areas of an ArcGIS web map into numbered folders under a
 * per-web-map directory, and lets a running single-area download be cancelled. Each download
 * builds an OfflineMapTask from the web map id and picks a preplanned area. It then recreates a
 * ".temp" folder numbered one past the highest existing entry for that portal item, creates and
 * starts a download job, and suspends until the job's done listener fires. On success the folder
 * is handed to asyncApplyAction to be renamed to ".mmpk". The download functions catch exceptions
 * and report them as error codes in result objects, and on failure their temporary folder is
 * handed off for deletion. offlineMapAreaDataList and executingJobs are shared state that the
 * downloads update and cancelJob reads.
 */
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
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import tables.map.OfflineMapArea

/**
 * Because this is a Kotlin object, its list and job map are shared by every caller in the process.
 */
object DownloadOfflineMapTask {
	private const val LOG_PREFIX = "DownloadOfflineMapTask"

    private const val ARCGIS_ERROR_CODE_USER_CANCELED = 17

	/**
	 * Entries are matched by offlineMapArea.portalItemId. Within this object entries are only
	 * replaced, never added or removed, and the bulk download returns this list as its result
	 * list.
	 */
	internal val offlineMapAreaDataList = mutableListOf<OfflineMapAreaData>()

	/**
	 * Keyed by portal item id. Only the single-area download registers jobs here, so cancelJob can
	 * reach only those jobs.
	 */
	private val executingJobs = mutableMapOf<String, DownloadPreplannedOfflineMapJob>()

	private fun updateOfflineMapAreaListItem(indexToUpdate: Int, item: OfflineMapAreaData){
		// An out-of-range index, including -1 from a failed indexOfFirst, is silently ignored.
		if (indexToUpdate >= 0 && indexToUpdate < offlineMapAreaDataList.size) {
			offlineMapAreaDataList[indexToUpdate] = item
		}
	}

    /**
     * Blocks on the thumbnail future on the IO dispatcher, and any exception from get propagates
     * to the caller.
     */
    internal suspend fun getThumbnail(preplannedMapArea: PreplannedMapArea): ByteArray {
        return withContext(Dispatchers.IO) {
            preplannedMapArea.portalItem.fetchThumbnailAsync().get()
        }
    }

	/**
	 * With no registered job for the id, nothing is cancelled and an ok result is returned.
	 */
	suspend fun cancelJob(portalItemId: String): UnitResult {
		val ret = UnitResult()
		info(LOG_PREFIX, "Cancelling the job for $portalItemId")
		executingJobs[portalItemId]?.let { job ->
			try {
				val future = job.cancelAsync()
				// future.get() blocks, so it runs on the IO dispatcher instead of the caller's
				// context.
				val result = withContext(Dispatchers.IO) {
					future.get()
				}
				if (!result) {
					ret.error("DOWNLOAD_OFFLINE_MAP_TASK_UNABLE_TO_CANCEL")
				}
				// The entry is removed even when cancelAsync reports false, so a second cancel
				// call for the same id finds nothing.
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

    //*** Download ***

    suspend fun download(
        webMapId: String,
        portalItemId: String,
        mode: PreplannedUpdateMode,
        updateProgress: (Int) -> Unit
    ): DataResult<OfflineMapAreaData> {
        // On success, ret.data holds a new OfflineMapAreaData with a fresh Sequence id, the
        // current time, the temporary folder's size and the thumbnail. It is not added to
        // offlineMapAreaDataList here.
        val ret = DataResult<OfflineMapAreaData>()

        info(LOG_PREFIX, "Attempting to download web map id: $webMapId and portal item id: $portalItemId")

        // Blank ids are rejected before any portal or disk work.
        if (webMapId.isBlank() || portalItemId.isBlank()) {
            ret.error("DOWNLOAD_OFFLINE_MAP_TASK_INVALID_PARAMETERS")
        } else try {
            val offlineMapTask = setupOfflineMapTask(webMapId)
            val preplannedMapAreas = withContext(Dispatchers.IO) {
                offlineMapTask.preplannedMapAreasAsync.get()
            }
            // If several areas share the item id, the first one returned wins.
            val preplannedMapArea = preplannedMapAreas.firstOrNull { it.portalItem.itemId == portalItemId }

            if (preplannedMapArea == null) {
                ret.error("DOWNLOAD_OFFLINE_MAP_TASK_UNABLE_TO_FIND_THE_PORTAL_ITEM")
            } else {
                info(LOG_PREFIX, "Found offline map area: ${preplannedMapArea.portalItem.title}")

                val itemId = preplannedMapArea.portalItem.itemId

                // The temporary path always takes a new number, so an existing ".mmpk" for the
                // same item is not touched by this download.
                val temporaryOfflineMapDirectoryPath =
                    getNextOfflineMapDirectoryPath(webMapId, itemId, true)
                info("Deleting temporary folder $temporaryOfflineMapDirectoryPath...")
                // Deleting before creating ensures a leftover folder with the same name starts out
                // empty.
                deleteFolder(temporaryOfflineMapDirectoryPath)
                info("Creating temporary folder $temporaryOfflineMapDirectoryPath...")
                createFolder(temporaryOfflineMapDirectoryPath)

                run {
                    val jobResult = download(
                        temporaryOfflineMapDirectoryPath,
                        preplannedMapArea,
                        offlineMapTask,
                        mode
                    )
                    ret.applyResult(jobResult)
                    if (jobResult.ok) {
                        // The job is registered before start so cancelJob can find it while it
                        // runs.
                        jobResult.data?.let { job ->
                            executingJobs[itemId] = job
                            try {
                                if (job.start()) {
                                    // Suspends until the job's done listener resumes, and progress
                                    // callbacks arrive through updateProgress meanwhile.
                                    val jobResult = jobCompletion(job, updateProgress = updateProgress)
                                    ret.applyResult(jobResult)
                                    if (ret.ok) {
                                        info(
                                            LOG_PREFIX,
                                            "Successfully downloaded."
                                        )

                                        // The thumbnail is fetched only after a successful job. If
                                        // it throws, the catch below marks an error and the
                                        // completed temporary folder is handed off for deletion.
                                        val thumbnail = getThumbnail(preplannedMapArea)

                                        // The folder size is measured on the ".temp" path before
                                        // the rename.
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
											), thumbnail)

                                        // The rename is handed to asyncApplyAction and its Boolean
                                        // result is not checked here.
                                        asyncApplyAction({
                                            changeExtension(
                                                temporaryOfflineMapDirectoryPath,
                                                "mmpk"
                                            )
                                        })
                                    }
                                } else {
                                    ret.error("DOWNLOAD_OFFLINE_MAP_TASK_UNABLE_TO_START_DOWNLOAD")
                                }
                            } catch (e: Exception) {
                                errorLog(LOG_PREFIX, e)
                                ret.error("DOWNLOAD_OFFLINE_MAP_TASK_UNEXPECTED_ERROR_DURING_DOWNLOAD")
                            }
                            // Runs after success, failure or a caught exception alike, so the job
                            // map never keeps a finished job.
                            executingJobs.remove(itemId)
                        }
                    }
                    // Covers every failure path: bad parameters from job creation, a failed start,
                    // a failed job or an exception.
                    if (!ret.ok) {
                        asyncApplyAction({
                            deleteFolder(temporaryOfflineMapDirectoryPath)
                        })
                    }
                }
            }
        } catch (e: Exception) {
            errorLog(LOG_PREFIX, e)
            ret.error("DOWNLOAD_OFFLINE_MAP_TASK_UNEXPECTED_ERROR_DURING_DOWNLOAD")
        }

        // Blank-parameter and missing-area errors reach this log too.
        if (!ret.ok) {
            errorLog(LOG_PREFIX, ret)
        }

        return ret
    }

	suspend fun download(
		autoDownloadFirstOfflineMap: Boolean,
        webMapId: String,
        syncState: SyncState,
		mode: PreplannedUpdateMode,
        updateProgress: (Int) -> Unit = {}
    ): ListResult<OfflineMapAreaData> {
        // Only the first preplanned area is processed, and only when autoDownloadFirstOfflineMap
        // is true. Otherwise the call just fetches the areas and returns.
        val ret = ListResult<OfflineMapAreaData>()

        if (webMapId.isBlank()) {
            ret.error("DOWNLOAD_OFFLINE_MAP_TASK_INVALID_PARAMETERS")
        } else try {
            val offlineMapTask = setupOfflineMapTask(webMapId)
            val preplannedMapsList = withContext(Dispatchers.IO) {
                offlineMapTask.preplannedMapAreasAsync.get()
            }

			if (autoDownloadFirstOfflineMap) {
                // chunked(1).firstOrNull() yields a list holding just the first area, or null when
                // there are none. In that case nothing is downloaded and the result stays ok.
                preplannedMapsList
                    .chunked(1)
                    .firstOrNull()
                    //for each preplanned map, download offline area
                    ?.forEach { preplannedMapArea ->
                        val preplannedMapAreaResult = UnitResult()
                        info(
                            LOG_PREFIX,
                            "Attempting to download: ${preplannedMapArea.portalItem.title} (${preplannedMapArea.portalItem.itemId})"
                        )

                        val itemId = preplannedMapArea.portalItem.itemId
                        // The current ".mmpk" path is captured before the new download so it can
                        // be removed once the new one succeeds.
                        val offlineMapDirectoryPath =
                            getExistingOfflineMapDirectoryPath(webMapId, itemId, false)
                        val temporaryOfflineMapDirectoryPath =
                            getNextOfflineMapDirectoryPath(webMapId, itemId, true)

                        info("download: deleteFolder: $temporaryOfflineMapDirectoryPath")

                        deleteFolder(temporaryOfflineMapDirectoryPath)
                        createFolder(temporaryOfflineMapDirectoryPath)

                        run {
                            val jobResult = download(
                                temporaryOfflineMapDirectoryPath,
                                preplannedMapArea,
                                offlineMapTask,
                                mode
                            )
                            preplannedMapAreaResult.applyResult(jobResult)
                            if (jobResult.ok) {
                                jobResult.data?.let { job ->
                                    try {
                                        if (job.start()) {
                                            // Unlike the single-area download, this job is not put
                                            // in executingJobs, so cancelJob cannot stop it.
                                            val jobResult = jobCompletion(job, syncState) { progress ->
                                                updateProgress(progress)
                                                info(LOG_PREFIX, "Downloading $progress%")
                                            }
                                            preplannedMapAreaResult.applyResult(jobResult)
                                            if (preplannedMapAreaResult.ok) {
                                                info(
                                                    LOG_PREFIX,
                                                    "Successfully downloaded."
                                                )

                                                val fileSize = getFolderSize(temporaryOfflineMapDirectoryPath)
                                                val currentTime = currentTimestampSeconds

                                                // indexOfFirst and find both take the first entry
                                                // with this portal item id. When none exists,
                                                // nothing is updated and no entry is added.
                                                val indexToUpdate = offlineMapAreaDataList.indexOfFirst { it.offlineMapArea.portalItemId == itemId }
                                                // copy keeps every other field and sets lastSync,
                                                // fileSize and isUptoDate.
                                                val updatedOfflineMapAreaData = offlineMapAreaDataList.find { it.offlineMapArea.portalItemId == itemId }?.let { data ->
                                                    data.copy(
                                                        offlineMapArea = data.offlineMapArea.copy(
                                                            lastSync = currentTime,
                                                            fileSize = fileSize,
                                                            isUptoDate = true
                                                        )
                                                    )
                                                }

                                                if (indexToUpdate != -1 && updatedOfflineMapAreaData != null) {
                                                    updateOfflineMapAreaListItem(indexToUpdate, updatedOfflineMapAreaData)
                                                }

                                                // The old ".mmpk" is deleted and the new folder
                                                // renamed within one action, in that order, so the
                                                // rename's target name is not blocked by an old file
                                                // of the same number.
                                                asyncApplyAction({
                                                    offlineMapDirectoryPath?.let { deleteFolder(it) }
                                                    changeExtension(
                                                        temporaryOfflineMapDirectoryPath,
                                                        "mmpk"
                                                    )
                                                })
                                            } else {
                                                preplannedMapAreaResult.error(
                                                    "DOWNLOAD_OFFLINE_MAP_TASK_DOWNLOAD_FAILED"
                                                )
                                            }
                                        } else {
                                            preplannedMapAreaResult.error(
                                                "DOWNLOAD_OFFLINE_MAP_TASK_UNABLE_TO_START_DOWNLOAD"
                                            )
                                        }
                                    } catch (e: Exception) {
                                        errorLog(LOG_PREFIX, e)
                                        preplannedMapAreaResult.error(
                                            "DOWNLOAD_OFFLINE_MAP_TASK_UNEXPECTED_ERROR_DURING_DOWNLOAD"
                                        )
                                    }
                                }
                            }
                            // Removes the partial ".temp" folder for this area on any of the
                            // failure paths above.
                            if (!preplannedMapAreaResult.ok) {
                                asyncApplyAction({
                                    deleteFolder(temporaryOfflineMapDirectoryPath)
                                })
                            }
                        }

                        // Each area's result is merged into the overall result, which may already
                        // carry errors.
                        ret.applyResult(preplannedMapAreaResult)
                    }
            }
        } catch (e: Exception) {
            errorLog(LOG_PREFIX, e)
            ret.error("DOWNLOAD_OFFLINE_MAP_TASK_UNEXPECTED_ERROR_DURING_DOWNLOAD")
        }
        if (!ret.ok) {
            errorLog(LOG_PREFIX, ret)
        }

		// The shared list is attached even when ret carries errors, and only when it has entries.
		if (offlineMapAreaDataList.isNotEmpty()){
			ret.list = offlineMapAreaDataList
		}
		return ret
	}

    /**
     * Sums file lengths recursively, and a plain file returns its own length. A null path gives 0,
     * and a directory whose listFiles returns null counts as 0. Example: two files of 10 and 20
     * bytes plus a subfolder with a 5-byte file gives 35.
     */
    fun getFolderSize(path: String?): Long {
        var size = 0L
        if (path != null) {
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

    fun purgeOldOfflineMaps(
        webMapId: String,
        portalItemId: String
    ): Boolean {
        // The newest ".mmpk" for the item is kept. If there is none, fileToKeep is null and every
        // matching entry is deleted.
        val fileToKeep = getExistingOfflineMapDirectoryPath(webMapId, portalItemId, false)

        val webmapPath = getOfflineMapsDirectoryPath(webMapId) + unnamed.FILE_PATH_SEPARATOR
        val webmapFile = File(webmapPath)
        var result = true
        // Matches any extension, so leftover ".temp" folders are deleted too. A missing web map
        // directory makes listFiles return null and the method return true.
        webmapFile.listFiles { file -> file.absolutePath != fileToKeep && file.name.startsWith(portalItemId)}?.let {files ->
            files.forEach {file ->
                val deleteResult = file.deleteRecursively()
                // One failed deletion makes the result false, but the remaining entries are still
                // deleted.
                if (!deleteResult) {
                    result = false
                }
                // This logs the running result so far, not just the result for this file.
                info("Deleting old offline map file: ${file.absolutePath} result: $result")
            }
        }
        return result
    }

    /**
     * Returns a String representing the path
     * if no file found, returns null
     **/
    fun getExistingOfflineMapDirectoryPath(webMapId: String, portalItemId: String, temp: Boolean): String? {
		// The trailing number is compared as an integer, so "abc-10.mmpk" beats "abc-2.mmpk". A
		// name without a numeric suffix counts as 0, and a missing directory gives null.
		return getOfflineMapsDirectoryPath(webMapId)
			.let {
                it + unnamed.FILE_PATH_SEPARATOR
            }
            .let { path ->
                File(path)
            }
            .listFiles { _, name ->
                name.startsWith(portalItemId) && name.endsWith(if (temp) ".temp" else ".mmpk")
            }
            ?.maxByOrNull { it.nameWithoutExtension.substringAfterLast("-").toIntOrNull() ?: 0 }
            ?.let{ it.absolutePath }
    }

    /**
     * Returns a String representing the path
     **/
    private fun getNextOfflineMapDirectoryPath(webMapId: String, portalItemId: String, temp: Boolean): String {
		// The path is always returned even if the web map directory does not exist yet. Callers
		// create the folder afterwards.
		return getOfflineMapsDirectoryPath(webMapId)
			.let {
                it + unnamed.FILE_PATH_SEPARATOR
            }
            .let { webMapPath ->
                File(webMapPath)
            }
            .let {
                // The number comes from the highest-numbered entry that starts with the portal item id,
                // whatever its extension: its name without extension, the text after its final
                // "-", plus one. For example, "abc-3.mmpk" gives 4, so the next path ends in
                // "abc-4.temp" (or "abc-4.mmpk" when temp is false).
                Pair(it, it.listFiles { _, name ->
                    name.startsWith(portalItemId)
                }?.mapNotNull { f -> f.nameWithoutExtension.substringAfterLast("-").toIntOrNull() }?.maxOrNull()?.plus(1))
            }
            .let {
                val webMapFolderFile = it.first
                // With no directory or no numbered matches the number is 1, giving for example
                // "abc-1.temp".
                val newFileNumber = it.second ?: 1
                Pair(webMapFolderFile, newFileNumber)
            }
            .let {
                val webMapFolderFile = it.first
                val newFileNumber = it.second
                Pair(webMapFolderFile, "-$newFileNumber")
            }
            .let {
                Pair(it.first, "$portalItemId${it.second}.${if(temp) "temp" else "mmpk"}")
            }
            .let { (webMapFolderFile, fileName) ->
                File(webMapFolderFile, fileName).absolutePath
            }
    }

    /**
     * Returns a String representing the directory path where the offline map will be saved
     * THIS ISN'T FOR THE FULL FILE PATH
     **/
    fun getOfflineMapsDirectoryPath(webMapId: String) =
        "${unnamed.documentRoot}${unnamed.FILE_PATH_SEPARATOR}offlinemaps${unnamed.FILE_PATH_SEPARATOR}$webMapId"

    /**
     * The mkdirs result is only logged, not returned, and an existing path is left as it is even
     * if it is a plain file.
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
     * A missing path counts as success, and so does one that exists but is neither a file nor a
     * directory.
     */
    fun deleteFolder(path: String): Boolean {
        var result = true
        val file = File(path)

        if(file.exists()) {
            info("deleteFolder: path exists, deleting $file...")
            result = when{
                file.isFile -> file.delete()
                file.isDirectory -> file.deleteRecursively()
                else -> true
            }
            info("deleteFolder: Path exists, deleting result: $result")
        } else {
            info("deleteFolder: path does not exist, nothing to do. $file")
        }

        return result
    }

    private fun download(
        downloadDirectoryPath: String,
        preplannedMapArea: PreplannedMapArea,
        offlineMapTask: OfflineMapTask,
        mode: PreplannedUpdateMode
    ): DataResult<DownloadPreplannedOfflineMapJob> {

        // Creates the job but does not start it. The caller must call start and then wait in
        // jobCompletion.
        val ret = DataResult<DownloadPreplannedOfflineMapJob>(null)
        try {
            info("download: deleteFolder 2: $downloadDirectoryPath")

            // remove the existing offline map at the same location if it exists
            deleteFolder(downloadDirectoryPath)

            // get() blocks the calling thread until the default parameters are built, because this
            // function does not switch dispatcher.
            val parameters: DownloadPreplannedOfflineMapParameters = offlineMapTask
                .createDefaultDownloadPreplannedOfflineMapParametersAsync(preplannedMapArea).get()
            // The caller's update mode replaces the default in the parameters.
            parameters.updateMode = mode
            ret.data = offlineMapTask
                .downloadPreplannedOfflineMap(parameters, downloadDirectoryPath)
        } catch (e: Exception) {
            errorLog(LOG_PREFIX, e)
            ret.error("DOWNLOAD_OFFLINE_MAP_TASK_UNEXPECTED_ERROR_DURING_DOWNLOAD")
        }
        return ret
    }

    private suspend fun jobCompletion(
        job: DownloadPreplannedOfflineMapJob,
        syncState: SyncState? = null,
        updateProgress: (Int) -> Unit = {}
    ): UnitResult {

        // Suspends until the job's done listener fires. The result is ok only when the final
        // status is SUCCEEDED, so a failed or canceled job yields DOWNLOAD_FAILED.
        val ret = UnitResult()
        return suspendCoroutine { continuation ->
            job.addProgressChangedListener {
                // Reports the job's own progress value, not a value taken from the event.
                updateProgress(job.progress)
            }
            job.addJobDoneListener {
                if (job.status != Job.Status.SUCCEEDED) {
                    ret.error("DOWNLOAD_OFFLINE_MAP_TASK_DOWNLOAD_FAILED")
                }
                continuation.resume(ret)
            }
        }
    }

    private fun changeExtension(sourcePath: String, extension: String): Boolean {
        var ret = true
        val source = File(sourcePath)
        // Keeps the folder and base name and swaps only the extension, so "abc-3.temp" becomes
        // "abc-3.mmpk".
        val destination = File(source.parentFile, "${source.nameWithoutExtension}.$extension")

        // An existing destination is never overwritten. The move is skipped and false is returned.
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
     * Builds Portal, PortalItem and OfflineMapTask from the web map id and a portal URL that
     * MapUtils chooses. Callers then await preplannedMapAreasAsync on the returned task.
     */
    private suspend fun setupOfflineMapTask(webMapId: String): OfflineMapTask {
        val portalUrl = MapUtils.determinePortalUrlForWebMap(webMapId)
        val portal = Portal(portalUrl)
        val portalItem = PortalItem(portal, webMapId)
        return OfflineMapTask(portalItem)
    }
}
