/*
 * Changes settings with the "setting NAME [VALUE]" command and reads them back both through that
 * command and through SettingsManagerInterface, showing that both paths share one store. The tests
 * cover the theme, the directory server URL that login uses, a non-numeric download interval, and
 * the logged-in user. A last test starts the program's main class in a separate JVM and feeds it
 * commands on standard input.
 */
package com.welvavex.settings

import com.welvavex.ProgramTest
import com.welvavex.presenter.settings.SettingsManagerInterface
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.util.concurrent.TimeUnit

/** The start, and the user's settings, read and changed through the settings manager. */
class SettingsTest : ProgramTest() {

    /**
     * A getter, so each use fetches the manager from koin afresh.
     */
    private val settings get() = koin<SettingsManagerInterface>()

    @Test
    fun `a changed setting is kept, and the setting's own reader sees it`() {
        // Given a value, the command stores it and prints it. Given only a name, as on the next
        // line, it prints the current value.
        assertEquals(listOf("dark"), run("setting pk_theme dark"))

        assertEquals(listOf("dark"), run("setting pk_theme"))
        assertEquals("dark", runBlocking { settings.getTheme().first() })
    }

    @Test
    fun `the organisation is looked up at the directory server that the settings name`() {
        val directory = run("setting pk_directory_server_url").single()
        assertEquals("${standIn.address}directory/", directory)

        // Points lookups at a path where the standIn serves nothing, so login prints an error. The
        // finally restores the original URL even when the assertion fails, because the login below
        // and other tests depend on it.
        run("setting pk_directory_server_url ${standIn.address}nowhere/")
        try {
            assertTrue(run("login demo field.user Field#2024").single().startsWith("error:"))
        } finally {
            run("setting pk_directory_server_url $directory")
        }
        // With the URL restored, the same credentials log in, and the output contains
        // username=field.user.
        assertTrue("username=field.user" in run("login demo field.user Field#2024").single())
        run("logout")
    }

    @Test
    fun `an interval that is no number reads as the default one`() {
        run("setting pk_auto_sync_download_interval_seconds 900")
        assertEquals(900L, runBlocking { settings.getDownloadInterval().first() })

        run("setting pk_auto_sync_download_interval_seconds often")
        // "often" is not a number, so the reader falls back to 5 * 60 * 60 = 18000 seconds (five
        // hours). It does not keep the 900 set before.
        assertEquals(5 * 60 * 60L, runBlocking { settings.getDownloadInterval().first() })
    }

    @Test
    fun `the settings show the user logged in, and nobody once logged out`() {
        run("login demo field.user Field#2024")
        assertEquals("field.user", runBlocking { settings.getLoggedInUser() }?.username)

        run("logout")
        assertNull(runBlocking { settings.getLoggedInUser() })
    }

    @Test
    fun `the start prints the usage of a command given too few words, and ends at the end of its input`() {
        // Receives the child process's standard output and error, merged by
        // redirectErrorStream(true).
        val output = File(storage, "start.out")
        // Starts a fresh JVM with the same java binary and classpath. It gets its own storage
        // directory and the standIn's directory and connectivity addresses as key=value arguments.
        val start = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "-cp", System.getProperty("java.class.path"),
            "com.welvavex.MainKt", "welvavex.storage=${File(storage, "start")}", "welvavex.directory=${standIn.address}directory/",
            "welvavex.connectivity.url=${standIn.address}").redirectErrorStream(true).redirectOutput(output).start()
        // One command with too few words is written, then use() closes the stream. The program
        // sees end of input and has to exit by itself.
        start.outputStream.use { it.write("pref-get 7\n".toByteArray()) }

        // Waits up to 60 seconds. The message lambda runs only if the wait times out; it kills the
        // process and returns what it printed.
        assertTrue(start.waitFor(60, TimeUnit.SECONDS)) { start.destroyForcibly(); output.readText() }
        assertTrue("usage: pref-get MODULE NAME: reads a preference" in output.readText(), output.readText())
    }
}
