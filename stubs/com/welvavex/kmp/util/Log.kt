// Stands in for the maker's logging helpers (com.welvavex.kmp.util): info, debug, warn, errorLog,
// LogLevel and isLoggable. Lines go to stdout (DEBUG, INFO) or stderr (WARN, ERROR) with a time
// stamp and the level; the lowest level written comes from the system property or environment
// variable "welvavex.log.level" / WELVAVEX_LOG_LEVEL (INFO when unset).
package com.welvavex.kmp.util

import com.welvavex.kmp.core.BaseResult
import java.io.PrintStream
import java.time.Instant

enum class LogLevel { DEBUG, INFO, WARN, ERROR }

private val minimumLevel: LogLevel by lazy {
    val configured = System.getProperty("welvavex.log.level") ?: System.getenv("WELVAVEX_LOG_LEVEL")
    LogLevel.entries.firstOrNull { it.name.equals(configured?.trim(), ignoreCase = true) } ?: LogLevel.INFO
}

fun isLoggable(level: LogLevel): Boolean = level >= minimumLevel

private fun log(level: LogLevel, tag: String?, message: Any?, throwable: Throwable?) {
    if (!isLoggable(level)) return
    val out: PrintStream = if (level >= LogLevel.WARN) System.err else System.out
    val prefix = if (tag.isNullOrEmpty()) "" else "$tag: "
    synchronized(out) {
        out.println("${Instant.now()} ${level.name.padEnd(5)} $prefix$message")
        throwable?.printStackTrace(out)
    }
}

fun debug(message: Any?) = log(LogLevel.DEBUG, null, message, null)

fun debug(tag: String, message: String) = log(LogLevel.DEBUG, tag, message, null)

fun info(message: Any?, throwable: Throwable? = null) = log(LogLevel.INFO, null, message, throwable)

fun info(tag: String, message: String) = log(LogLevel.INFO, tag, message, null)

fun warn(message: Any?, throwable: Throwable? = null) = log(LogLevel.WARN, null, message, throwable)

// The callers name the throwable exception, e, tr or throwable and sometimes pass a tag first;
// each form below takes one of those shapes and writes the same error line.
fun errorLog(message: Any?, exception: Throwable? = null) = log(LogLevel.ERROR, null, message, exception)

fun errorLog(message: String, e: Exception) = log(LogLevel.ERROR, null, message, e)

@JvmName("errorLogNullableException")
fun errorLog(message: String, tr: Exception?) = log(LogLevel.ERROR, null, message, tr)

fun errorLog(tag: String, throwable: Throwable) = log(LogLevel.ERROR, tag, throwable.message, throwable)

fun errorLog(tag: String, message: String, throwable: Throwable? = null) = log(LogLevel.ERROR, tag, message, throwable)

/** Logs a failed result with its error code and message. */
fun errorLog(tag: String, result: BaseResult) =
    log(LogLevel.ERROR, tag, "${result.errorCode}${result.errorMessage?.let { ": $it" } ?: ""}", null)

/** Logs the receiver as an error line. */
@JvmName("errorLogReceiver")
fun String.errorLog(t: Throwable? = null) = log(LogLevel.ERROR, null, this, t)
