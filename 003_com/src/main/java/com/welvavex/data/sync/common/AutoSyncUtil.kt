/*
 * Decides whether and when a sync manager runs an automatic sync, then runs it. scheduleSync
 * chooses the upload interval when auto-upload is on and an upload is pending, and otherwise the
 * download interval. It waits out that interval or the standard delay, and then calls autoSync
 * only if the matching timer scope is still active and the device is connected. isAutoUpload and
 * isAutoDownload both require the automation switch to be off, a positive interval, the global
 * "pk_auto_sync_enable" preference and a live connection. getLongParameter reads numeric settings
 * from a user-preference override first, then the config database, then a default.
 */
package com.welvavex.data.sync.common

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.DatabaseUtil
import com.welvavex.data.GlobalState
import com.welvavex.data.PrefUtilsInterface
import com.welvavex.data.PreferenceType
import com.welvavex.kmp.util.debug
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import com.welvavex.kmp.util.warn
import unnamed.OAuthFlowFactory
import kotlin.math.max
import kotlin.time.Clock
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.koin.core.qualifier.named
import org.koin.mp.KoinPlatformTools

const val ONE_SECOND_IN_MILLIS = 1000L
const val ONE_MILLI_IN_NANOS = 1000_000L
/**
 * Nanoseconds per second (1,000,000,000), which matches the unit of lastSyncTimeNanos.
 */
const val ONE_SECOND_IN_NANOS = 1000L * ONE_MILLI_IN_NANOS

suspend fun BaseSyncManager.scheduleSync(upload: Boolean) {
    // uploadRequired is sticky because this function only ever sets it, never clears it, so an
    // earlier upload request still counts on later calls.
    uploadRequired = uploadRequired || upload
    val minInterval: Long
    // A pending upload takes priority, so the upload interval governs when both modes are enabled.
    if (isAutoUpload() && uploadRequired) {
        minInterval = autoSyncMinimumUploadIntervalSeconds
        if (minInterval == 0L) {
            debug("Auto-upload is set to Manual Upload Only. Skipping sync.")
            return //Manual upload only
        }
    } else if (isAutoDownload()) {
        minInterval = autoSyncDownloadIntervalSeconds
        if (minInterval == 0L) {
            debug("Auto-download is set to Manual Download Only. Skipping sync.")
            return
        }
    } else {
        debug("Sync Timer not scheduling sync: " +
                "autoDownload ${isAutoDownload()} autoUpload ${isAutoUpload()} dataModified $uploadRequired]")
        return
    }

    // The clock gives milliseconds, so the value is scaled to nanoseconds to match
    // lastSyncTimeNanos, with millisecond precision.
    val currentTimeNanos = Clock.System.now().toEpochMilliseconds() * ONE_MILLI_IN_NANOS
    // Integer division truncates, so 2.9 s elapsed counts as 2.
    val timeSinceLastSyncSeconds = (currentTimeNanos - lastSyncTimeNanos) / ONE_SECOND_IN_NANOS
    debug("scheduleSync: time since last: ${timeSinceLastSyncSeconds} min interval: ${minInterval}")

    if (timeSinceLastSyncSeconds > minInterval) {
        debug("scheduleSync: doing it now(ish) (after delay of $autoSyncDelaySeconds)")
        delay(autoSyncDelaySeconds * ONE_SECOND_IN_MILLIS)
    } else {
        // Wait until the minimum interval has passed, but never less than the normal auto sync delay
        val delaySecs = max((minInterval - timeSinceLastSyncSeconds) + 1, autoSyncDelaySeconds)
        warn("SYNC: scheduleSync: doing it later (after delay of $delaySecs)")
        delay(delaySecs * ONE_SECOND_IN_MILLIS)
    }

    info("SYNC: scheduleSync performing auto sync")
    // This checks the caller's upload flag, not uploadRequired; if that scope was cancelled or
    // cleared during the delay, nothing runs.
    if (upload) {
        if (uploadTimerScope?.isActive != true) {
            return
        }
    } else {
        if (downloadTimerScope?.isActive != true) {
            return
        }
    }

    // Connectivity is checked again because it may have changed during the delay.
    if (connectivityUtil.isConnected().value) {
        autoSync()
    } else {
        info("SYNC: scheduleSync no network connection.. not performing background sync.")
    }
}

fun BaseSyncManager.isAutoDownload(): Boolean {
    // The preference defaults to true, so auto sync stays on unless it has been explicitly set to
    // false.
    val globalPreferences = getKoin().get<PrefUtilsInterface>(named(PreferenceType.GLOBAL))
    return !GlobalState.AUTOMATION_DISABLE_AUTOSYNC &&
            autoSyncDownloadIntervalSeconds > 0 &&
            globalPreferences.getBooleanPref("pk_auto_sync_enable", true) &&
            isApprovedNetworkType()
}

fun BaseSyncManager.isAutoUpload(): Boolean {
    val globalPreferences = getKoin().get<PrefUtilsInterface>(named(PreferenceType.GLOBAL))
    return !GlobalState.AUTOMATION_DISABLE_AUTOSYNC &&
            autoSyncMinimumUploadIntervalSeconds > 0 &&
            globalPreferences.getBooleanPref("pk_auto_sync_enable", true) &&
            isApprovedNetworkType()
}

/**
 * Any active connection counts as approved; the network type is not examined.
 */
fun BaseSyncManager.isApprovedNetworkType(): Boolean {
    return connectivityUtil.isConnected().value
}

fun getLongParameter(name: String, defaultValue: Long): Long {
    val userPreferences = OAuthFlowFactory.getKoin().get<PrefUtilsInterface>(named(PreferenceType.USER))
    // An empty string means there is no override.
    val strOverride = userPreferences.getStringPref(name, "")
    if (strOverride.isNotEmpty()) {
        try {
            val longValue = strOverride.toLong()
            info("Parameter overridden with preference $name $longValue")
            return longValue
        } catch (nfe: Exception) {
            info("Override Preference wasn't a valid long $name $strOverride")
        }
    }
    // Resolves the ConfigDatabase from the Koin scope with id "SESSION_SCOPE".
    val configDatabase = KoinPlatformTools.defaultContext().get().getScope("SESSION_SCOPE").get<ConfigDatabase>()
    val parameter = DatabaseUtil.safeExecuteAsOneOrNull(configDatabase.globalParameterQueries.findById(name))
    parameter?.let {
        val longStr = it.val_
        // A missing row, a null value, an empty value or an unparsable value all end at
        // defaultValue.
        if(!longStr.isNullOrEmpty()) {
            try {
                return longStr.toLong()
            } catch (nfe: Exception) {
                errorLog("Failed to parse long from global parameter: name $name value $longStr")
            }
        }
    }
    return defaultValue
}
