/*
 * Gives every test class one way to drive the program: @BeforeAll starts it with key=value
 * settings that point at the shared server and folder, run feeds command lines to runCommands and
 * collects each printed line in order, and koin reaches the started program's objects. Because of
 * the PER_CLASS lifecycle, @BeforeAll and @AfterAll are instance methods rather than static ones.
 * Koin is stopped after each class so that the next class can start it again.
 */
package com.welvavex

import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.TestInstance
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import standin.StandInServer
import standin.standInHandlers
import java.io.File
import java.nio.file.Files

/**
 * Starts the program as its start does, on this machine: the storage folder in a new temporary
 * folder, the stand-in servers in-process on a free local port with a copy of their sample data,
 * the address settings pointed at them, and Koin with the program's modules. The program reads its
 * storage folder and addresses once, so the folder and the stand-in are the same for all the tests
 * of one run; Koin starts anew for each test class.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
abstract class ProgramTest {
    val standIn: StandInServer get() = Companion.standIn
    val storage: File get() = Companion.storage

    /** The program's commands, run as the start runs them; returns what they print. */
    fun run(vararg lines: String): List<String> = mutableListOf<String>().also { out ->
        runCommands(lines.asSequence()) { out += it }
    }

    /**
     * Works only between startProgram and stopProgram, while Koin's global context is started.
     */
    inline fun <reified T : Any> koin(): T = GlobalContext.get().get()

    @BeforeAll
    fun startProgram() {
        // Reading the address starts the server on its first use. The address is joined directly
        // with path segments, so every service gets its own path under it.
        val address = standIn.address
        startProgram(
            arrayOf(
                "welvavex.storage=${storage.path}",
                "welvavex.directory=${address}directory/",
                "welvavex.weather.url=${address}weather/",
                "welvavex.connect.url=${address}connect/",
                "welvavex.map.url=${address}map",
                "welvavex.connectivity.url=$address",
                "welvavex.forms.attachments.url=${address}forms/",
            )
        )
    }

    @AfterAll
    fun stopProgram() {
        stopKoin()
    }

    companion object {
        /**
         * A companion value, so it is created once and shared by every test class in the JVM.
         */
        val storage: File = Files.createTempDirectory("welvavex").toFile().apply { deleteOnExit() }
        val standIn: StandInServer by lazy {
            // The sample data is copied into the temporary folder, so tests may change or delete
            // server data without touching stubs/standin-data. That path is resolved against the
            // working folder.
            val data = File(storage, "standin-data").also { File("stubs/standin-data").copyRecursively(it) }
            StandInServer(data).apply { standInHandlers(this).forEach { register(it) } }.start()
        }
    }
}
