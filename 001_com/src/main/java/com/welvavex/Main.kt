/*
 * Starts the program without a window and runs a line-based command loop over standard input. main
 * calls startProgram, which starts the JavaFX platform, copies name=value arguments into system
 * properties, starts Koin and sets the directory server, and then feeds each input line to
 * runCommands. runCommands looks the first word up among all the command maps and checks the word
 * count against Command.requiredWords, which is derived from the usage text. It then runs the
 * command under runBlocking, so each command finishes before the next line is read.
 */
package com.welvavex

import com.welvavex.data.Prefs
import com.welvavex.di.dataModule
import com.welvavex.di.platformCoreModule
import com.welvavex.presenter.settings.SettingsManagerInterface
import javafx.application.Platform
import kotlinx.coroutines.runBlocking
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.module.Module
import kotlin.system.exitProcess

/**
 * The program's start. Arguments of the form `name=value` become system properties (the settings
 * that the program reads, such as `welvavex.storage` and the server addresses), Koin starts with the
 * program's modules, and typed commands are then read from standard input, one a line, until its end.
 */
fun main(args: Array<String>) {
    startProgram(args)
    println("ready; type 'help' for the commands")
    // readLine gives null at the end of input, which ends the sequence and the loop.
    runCommands(generateSequence(::readLine)) { println(it) }
    // The process exits explicitly, because the JavaFX platform started in startProgram is set not
    // to exit on its own.
    exitProcess(0)
}

/**
 * Takes the settings, starts the JavaFX platform (as the desktop program does before its window opens, kept
 * running with no window), starts Koin and points the program at the directory server that the settings name.
 */
fun startProgram(args: Array<String>) {
    // The platform is started once, with an empty start action, before anything else runs.
    Platform.startup {}
    // No window ever opens, so implicit exit is turned off to keep the platform from shutting down
    // when the last window is gone.
    Platform.setImplicitExit(false)
    args.filter { '=' in it }.forEach {
        // The text splits at the first '=', so the value may itself contain '='. For example,
        // "-Dwelvavex.storage=/data" sets "welvavex.storage" to "/data".
        System.setProperty(it.substringBefore('=').removePrefix("-D"), it.substringAfter('='))
    }
    // The properties are set before Koin starts, so anything the modules read from them at start
    // already sees them.
    startKoin { modules(programModules()) }
    System.getProperty("welvavex.directory")?.let {
        // The directory setting is written only when the welvavex.directory property was given.
        GlobalContext.get().get<SettingsManagerInterface>().setSettingValue(Prefs.pk_directory_server_url.name, it)
    }
}

/** The Koin modules of the program, as the desktop program starts them before it opens its window. */
fun programModules(): List<Module> = listOf(platformCoreModule, dataModule())

/** One typed command: its words after the name, and what it prints. */
class Command(val usage: String, val run: suspend (List<String>) -> Any?) {
    /** The number of words that the usage names before its colon, less those in brackets. */
    val requiredWords = usage.substringBefore(':').split(' ').count { it.isNotEmpty() && !it.startsWith('[') }
}

/** The commands of the start, one for each job. */
fun programCommands(): Map<String, Command> =
    accountCommands + preferenceCommands + syncCommands + workItemCommands + mapCommands + pelnetixCommands +
        ebuilderCommands + deviceCommands

/** Runs each line as a command and hands what comes back, or the error, to [out]. */
fun runCommands(lines: Sequence<String>, out: (String) -> Unit) {
    val commands = programCommands()
    for (line in lines) {
        // Splits on runs of whitespace and drops empty words, so "  login  acme bob pw " becomes
        // [login, acme, bob, pw].
        val words = line.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (words.isEmpty()) continue
        val command = commands[words[0]]
        when {
            // "help" is tested first because it is not in the map, so it would otherwise fall to
            // the unknown-command branch.
            words[0] == "help" -> commands.forEach { (name, c) -> out("$name ${c.usage}") }
            command == null -> out("unknown command: ${words[0]}")
            // For example, "login acme bob" has 2 words after the name, against login's 3 required
            // words, so the usage line is printed instead of running the command.
            words.size - 1 < command.requiredWords -> out("usage: ${words[0]} ${command.usage}")
            else -> out(
                try {
                    // The result is printed with toString, so a null result prints "null". Any
                    // Exception is caught and printed with its message, or with its class name
                    // when it has no message, and the loop goes on.
                    runBlocking { command.run(words.drop(1)) }.toString()
                } catch (e: Exception) {
                    "error: ${e.message ?: e::class.simpleName}"
                }
            )
        }
    }
}
