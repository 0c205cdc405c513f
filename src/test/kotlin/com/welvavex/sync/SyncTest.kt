/*
 * Each test starts logged in with the config synced, and ends with auto sync stopped and the user
 * logged out. network(up) forces the connectivity state. resetSync sets the status to NOT_STARTED,
 * so syncEnd and sync-status report only syncs that the test itself starts.
 */
package com.welvavex.sync

import com.welvavex.ProgramTest
import com.welvavex.data.PrefUtilsInterface
import com.welvavex.data.PreferenceType
import com.welvavex.data.sync.common.SyncInterface
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.presenter.settings.SettingsManagerInterface
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.koin.core.context.GlobalContext
import org.koin.core.qualifier.named

/** Manual sync, and the auto sync started, stopped and cancelled. */
class SyncTest : ProgramTest() {

    @BeforeEach
    fun logIn() {
        run("login demo field.user Field#2024", "config-sync")
    }

    @AfterEach
    fun logOut() {
        run("auto-sync-stop", "logout")
    }

    @Test
    fun `a manual sync without network fails`() {
        network(up = false)
        // Without the reset, syncEnd could return the FAILED or COMPLETE status left by the
        // login's sync.
        resetSync()

        assertEquals(listOf("manual sync started"), run("manual-sync"))
        assertEquals("FAILED", syncEnd())
    }

    @Test
    fun `a manual sync runs the work sync, and the settings show when`() {
        network(up = true)
        resetSync()
        // Taken in seconds, the unit that the comparison with the stored timestamp below assumes.
        val start = System.currentTimeMillis() / 1000

        assertEquals(listOf("manual sync started"), run("manual-sync"))
        assertEquals("COMPLETE", syncEnd())

        val userId = koin<CredentialsServiceInterface>().getUserId()!!
        val lastSync = runBlocking { koin<SettingsManagerInterface>().getLastSyncTimestamp(userId).first() }
        // The last sync must be at or after the moment the test began, which shows that this sync
        // recorded it.
        assertTrue(lastSync != null && lastSync >= start, "last sync $lastSync")
    }

    @Test
    fun `the auto sync syncs once started, and no more once stopped or cancelled`() {
        // Meanwhile the auto sync that the login's sync started (every 10 minutes) is set
        network(up = true)
        // The user's own download interval: 2 seconds
        userPreferences.setPref("pk_auto_sync_download_interval_seconds", "2")
        // The 2-second user preference set above is removed in the finally, so other tests fall
        // back to the organisation's interval.
        try {
            resetSync()
            run("auto-sync-start")
            // Waits up to 10 seconds. Any status but NOT_STARTED shows that a sync was started.
            assertNotEquals("NOT_STARTED", syncEnd(10))
            // The sync that ended starts the auto sync again
            Thread.sleep(1000)

            run("auto-sync-stop")
            // After the stop and reset, 3 seconds pass, more than the 2-second interval. The
            // status must stay NOT_STARTED.
            resetSync()
            Thread.sleep(3000)
            assertEquals(listOf("NOT_STARTED"), run("sync-status"))

            // A cancel issued right after a start must also keep any sync from running within the
            // 3 seconds.
            run("auto-sync-start", "auto-sync-cancel")
            Thread.sleep(3000)
            assertEquals(listOf("NOT_STARTED"), run("sync-status"))
        } finally {
            userPreferences.removePref("pk_auto_sync_download_interval_seconds")
        }
    }

    @Test
    fun `the auto sync does not start when the settings turn it off`() {
        network(up = true)
        userPreferences.setPref("pk_auto_sync_download_interval_seconds", "2")
        // Auto sync is turned off through the settings. The finally turns it back on, since the
        // other tests expect auto sync enabled.
        run("setting pk_auto_sync_enable false")
        try {
            resetSync()
            run("auto-sync-start")
            Thread.sleep(3000)
            assertEquals(listOf("NOT_STARTED"), run("sync-status"))
        } finally {
            run("setting pk_auto_sync_enable true")
            userPreferences.removePref("pk_auto_sync_download_interval_seconds")
        }
    }

    /** The user's own preferences, which override the organisation's parameters. */
    private val userPreferences get() = GlobalContext.get().get<PrefUtilsInterface>(named(PreferenceType.USER))

    /** The sync status back to NOT_STARTED (the login's sync has ended by now). */
    private fun resetSync() = runBlocking { koin<SyncInterface>().resetSync() }
}
