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
 * the address settings pointed at them, and Koin with the program's modules.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
abstract class ProgramTest {
    lateinit var standIn: StandInServer
    val storage: File = Files.createTempDirectory("welvavex").toFile()

    /** The program's commands, run as the start runs them; returns what they print. */
    fun run(vararg lines: String): List<String> = mutableListOf<String>().also { out ->
        runCommands(lines.asSequence()) { out += it }
    }

    inline fun <reified T : Any> koin(): T = GlobalContext.get().get()

    @BeforeAll
    fun startProgram() {
        val data = File(storage, "standin-data").also { File("stubs/standin-data").copyRecursively(it) }
        standIn = StandInServer(data).apply { standInHandlers(this).forEach { register(it) } }.start()
        startProgram(arrayOf("welvavex.storage=${storage.path}", "welvavex.directory=${standIn.address}directory/"))
    }

    @AfterAll
    fun stopProgram() {
        stopKoin()
        standIn.stop()
        storage.deleteRecursively()
    }
}
