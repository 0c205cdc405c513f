package com.welvavex.data.sync.common

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.DatabaseUtil.safeExecuteAsOneOrNull
import com.welvavex.data.GlobalPrefUtils
import com.welvavex.data.GlobalState
import com.welvavex.data.UserPrefUtils
import com.welvavex.kmp.util.debug
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import com.welvavex.kmp.util.warn
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.datetime.Clock
import org.koin.mp.KoinPlatformTools

const val ONE_MILLI_IN_NANOS = 1000000L
const val ONE_SECOND_IN_MILLIS = 1000L
const val ONE_SECOND_IN_NANOS = 1000000000L

/**
 * Waits until the configured auto sync interval has passed and then performs an
 * auto sync, unless the matching timer scope was cancelled or there is no network.
 */
suspend fun BaseSyncManager.scheduleSync(upload: Boolean) {
    // OR keeps an earlier pending upload request when this call is download-only.
    uploadRequired = uploadRequired or upload

    val minInterval: Long
    // A pending upload uses the upload interval ahead of the download interval.
    if (isAutoUpload() && uploadRequired) {
        if (autoSyncMinimumUploadIntervalSeconds == 0L) {
            debug("Auto-upload is set to Manual Upload Only. Skipping sync.")
            return
        }
        minInterval = autoSyncMinimumUploadIntervalSeconds
    }
    else if (isAutoDownload()) {
        if (autoSyncDownloadIntervalSeconds == 0L) {
            debug("Auto-download is set to Manual Download Only. Skipping sync.")
            return
        }
        minInterval = autoSyncDownloadIntervalSeconds
    }
    else {
        debug("Sync Timer not scheduling sync: autoDownload ${isAutoDownload()} autoUpload ${isAutoUpload()} dataModified ${uploadRequired}]")
        return
    }
    // Epoch millis are scaled to nanoseconds so they can be compared with lastSyncTimeNanos; 1,500
    // ms becomes 1,500,000,000 ns.
    val now = Clock.System.now().toEpochMilliseconds() * ONE_MILLI_IN_NANOS
    val timeSinceLastNanos = now - lastSyncTimeNanos
    val timeSinceLastSecs = timeSinceLastNanos / ONE_SECOND_IN_NANOS

    var delaySecs = 1L

    debug("scheduleSync: time since last: $timeSinceLastSecs min interval: $minInterval")

    // Strictly greater, so an elapsed time equal to the interval waits one more second.
    if (timeSinceLastSecs > minInterval) {
        // timer has expired -> sync the data now (after a simple delay)
        debug("scheduleSync: doing it now(ish) (after delay of $autoSyncDelaySeconds)")
        delay(autoSyncDelaySeconds * ONE_SECOND_IN_MILLIS)
    }
    else {
        // sync the data later (remaining time + delay)
        delaySecs = (minInterval - timeSinceLastSecs) + 1
        if (delaySecs < autoSyncDelaySeconds) {
            delaySecs = autoSyncDelaySeconds
        }
        warn("SYNC: scheduleSync: doing it later (after delay of $delaySecs)")
        delay(delaySecs * ONE_SECOND_IN_MILLIS)
    }

    info("SYNC: scheduleSync performing auto sync")

    // These checks run after the wait, so a timer scope that was cancelled or cleared during the
    // delay skips this sync.
    if (upload && uploadTimerScope?.isActive != true) {
        return
    }
    if (!upload && downloadTimerScope?.isActive != true) {
        return
    }

    // Connectivity is checked again because it may have dropped during the wait.
    if (!connectivityUtil.isConnected.value) {
        info("SYNC: scheduleSync no network connection.. not performing background sync.")
        return
    }
    autoSync()
}

/**
 * Returns true if settings conditions are met that allow sync in "background".
 */
fun BaseSyncManager.isAutoDownload(): Boolean {
    return !GlobalState.AUTOMATION_DISABLE_AUTOSYNC
        && autoSyncDownloadIntervalSeconds > 0
        && GlobalPrefUtils.getBooleanPref("pk_auto_sync_enable", true)
        && isApprovedNetworkType()
}

/**
 * Returns true if settings conditions are met that allow upload in "background".
 */
fun BaseSyncManager.isAutoUpload(): Boolean {
    return !GlobalState.AUTOMATION_DISABLE_AUTOSYNC
        && autoSyncMinimumUploadIntervalSeconds > 0
        && GlobalPrefUtils.getBooleanPref("pk_auto_sync_enable", true)
        && isApprovedNetworkType()
}

/**
 * Return true if network type allows auto sync. Currently this just means
 * "connected".
 */
fun BaseSyncManager.isApprovedNetworkType(): Boolean {
    return connectivityUtil.isConnected.value
}

/**
 * Attempt to get a user-provided override preference first, and then fall back
 * on the global parameter stored in the config database.
 */
fun getLongParameter(name: String, defaultValue: Long): Long {
    // A non-empty user preference wins over the database value; a non-numeric one is logged and
    // ignored.
    val override = UserPrefUtils.getStringPref(name, "")
    if (override.isNotEmpty()) {
        try {
            val pref = override.toLong()
            info("Parameter overridden with preference $name $pref")
            return pref
        }
        catch (nfe: Exception) {
            info("Override Preference wasn't a valid long $name $override")
        }
    }
    val kDI = KoinPlatformTools.defaultContext().get()
    val sessionScope = kDI.getScope("SESSION_SCOPE")
    val configDatabase = sessionScope.get<ConfigDatabase>()
    val globalParameter = (configDatabase.globalParameterQueries
        .findById(name)
        .safeExecuteAsOneOrNull()
        ?.val_
    )
    // A missing row, an empty value or an unparsable value all fall back to defaultValue.
    if (!globalParameter.isNullOrEmpty()) {
        try {
            return globalParameter.toLong()
        }
        catch (nfe: Exception) {
            errorLog("Failed to parse long from global parameter: name $name value $globalParameter")
        }
    }
    return defaultValue
}
