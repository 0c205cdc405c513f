/*
 * Exercises the file commands. file-store writes the text after the name into the program's files
 * folder and prints whether anything was stored. file-list shows each file's name, size and
 * content type, and file-open prints whether the file could be opened.
 */
package com.welvavex.device

import com.welvavex.ProgramTest
import com.welvavex.storage.FileDependenciesHelperInterface
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

/** The user's files: stored, listed with their sizes and types, and opened. */
class FilesTest : ProgramTest() {
    // AWT without a display, before it is first used in this test JVM, so that the system has no desktop
    init {
        System.setProperty("java.awt.headless", "true")
    }

    @Test
    fun `a stored file is among the user's files, with its size and content type`() {
        assertEquals(listOf("true"), run("file-store notes.txt Pump 3 inspected"))

        // "Pump 3 inspected" is 16 single-byte characters, so the listed size is 16.
        assertTrue("notes.txt 16 text/plain" in run("file-list").single())
        assertEquals("Pump 3 inspected", File(koin<FileDependenciesHelperInterface>().fileStorage.getFilesDir(), "notes.txt").readText())
    }

    @Test
    fun `a file stored again under the same name holds the new text only`() {
        run("file-store pump.txt Pump 3 inspected")
        assertEquals(listOf("true"), run("file-store pump.txt Pump 4"))

        // Storing under the same name replaces the content rather than appending to it.
        assertEquals("Pump 4", File(koin<FileDependenciesHelperInterface>().fileStorage.getFilesDir(), "pump.txt").readText())
    }

    @Test
    fun `a file with nothing in it is not stored`() {
        // With no words after the name the text is empty, so false is printed.
        assertEquals(listOf("false"), run("file-store empty.txt"))
    }

    @Test
    fun `a file can't be opened where the system has no program to open it`() {
        // A machine without a desktop (headless, see init), where no file explorer can be started either
        run("file-store report.txt Valve 12 exercised")

        assertEquals(listOf("false"), run("file-open report.txt"))
    }
}
