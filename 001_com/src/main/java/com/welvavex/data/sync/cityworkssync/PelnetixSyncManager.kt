package com.welvavex.data.sync.cityworkssync

import com.welvavex.data.sync.common.BaseSyncManager
import com.welvavex.data.sync.common.SimpleTaskResult
import com.welvavex.data.sync.common.SyncTask
import com.welvavex.kmp.util.errorLog
import java.io.IOException

// Runs one Pelnetix sync task and maps any error to a failed SimpleTaskResult.
private suspend fun BaseSyncManager.runPelnetixTask(
    syncTask: SyncTask,
    params: Any?,
    userId: String,
    applicationId: String
): SimpleTaskResult {
    // Every branch returns from inside this try, and the catches below end with Throwable, so any
    // error thrown by a task becomes a FAILURE result and this function never throws.
    try {
        when (syncTask) {
            SyncTask.PELNETIX_TID_ARCGIS_LOGIN -> {
                return performTidIntegrationLogin()
            }

            SyncTask.PELNETIX_INITIALISE_SYNC -> {
                return initPelnetixSync()
            }

            SyncTask.PELNETIX_CHECK_OFFLINE_MAP_AREAS -> return checkOfflineMapAreas()

            SyncTask.PELNETIX_GET_TOKEN_PAYLOAD -> {
                return getTokenPayload()
            }

            SyncTask.PELNETIX_LICENCE_CHECK -> {
                return checkPelnetixLicenses()
            }

            SyncTask.PELNETIX_MAP_CONFIG_PULL -> {
                // The map config pull needs the user id; the other pulls take no arguments.
                return pelnetixMapConfigPullTask(userId)
            }

            SyncTask.PELNETIX_DOWNLOAD_OFFLINE_MAPS -> {
                return downloadOfflineMaps()
            }

            SyncTask.PELNETIX_GLOBAL_PREFERENCE_PULL -> {
                return pelnetixGlobalPreferencePullTask()
            }

            SyncTask.PELNETIX_CONFIG_PULL -> {
                return pelnetixConfigPullTask()
            }

            SyncTask.PELNETIX_STOREROOM_DOMAINS_DOWNLOAD -> {
                return pelnetixDownloadStoreroomDomainsTask()
            }

            SyncTask.PELNETIX_STOCK_VALUES_FOR_STOREROOM_DOWNLOAD -> {
                return pelnetixDownloadStockValuesForStoreroomTask()
            }

            SyncTask.PELNETIX_TEMPLATES_PULL -> {
                return pelnetixTemplatePullTask()
            }

            SyncTask.PELNETIX_FINISH_CONFIG_SYNC -> {
                // Finishing the config sync needs both the user id and the application id.
                return finishConfigSync(
                    userId,
                    applicationId
                )
            }

            SyncTask.PELNETIX_WORK_ACTIVITIES_UPLOAD -> {
                return pelnetixWorkActivitiesUpload()
            }

            SyncTask.PELNETIX_ATTACHMENT_PUSH -> {
                return pelnetixAttachmentPush()
            }

            SyncTask.PELNETIX_SAVEDQUERIES_PULL -> {
                return pelnetixSavedQueriesPullTask()
            }

            SyncTask.PELNETIX_CASES_PULL -> {
                return pelnetixCasePullTask()
            }

            SyncTask.PELNETIX_INSPECTIONS_PULL -> {
                return pelnetixInspectionPullTask()
            }

            SyncTask.PELNETIX_WORKORDER_PULL -> {
                return pelnetixWorkorderPullTask()
            }

            SyncTask.PELNETIX_SERVICEREQUEST_PULL -> {
                return pelnetixServiceRequestPullTask()
            }

            SyncTask.PELNETIX_RELATED_ACTIVITIES_PULL -> {
                return pelnetixRelatedActivitiesPullTask()
            }

            SyncTask.PELNETIX_SYNC_COMPLETE -> {
                return onSynComplete()
            }

            else -> {
                // Any task not listed here is reported as a success without doing any work, so
                // callers never see a failure for a task this manager does not handle.
                return SimpleTaskResult.SUCCESS
            }
        }
    } catch (e: ApiError) {
        errorLog("Unexpected ApiError in Pelnetix sync service " + syncTask + " task", e)
        val result = SimpleTaskResult.FAILURE
        // Only an ApiError carries its message onto the failed result; every other error returns
        // FAILURE with just a log entry.
        result.message = e.message
        return result
    } catch (e: IOException) {
        errorLog("Unexpected IOException in Pelnetix sync service " + syncTask + " task", e)
        return SimpleTaskResult.FAILURE
    } catch (e: Exception) {
        errorLog("Unexpected Exception in Pelnetix sync service " + syncTask + " task", e)
        return SimpleTaskResult.FAILURE
    } catch (e: RuntimeException) {
        errorLog("Unexpected RuntimeException in Pelnetix sync service " + syncTask + " task", e)
        return SimpleTaskResult.FAILURE
    } catch (e: Throwable) {
        errorLog("Unexpected error in Pelnetix sync service " + syncTask + " task", e)
        return SimpleTaskResult.FAILURE
    }
}
