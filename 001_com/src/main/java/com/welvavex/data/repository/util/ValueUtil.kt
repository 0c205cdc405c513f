/*
 * Converts between nullable Long flags stored in the database and Booleans, also offers each
 * conversion as a plain function under its own JVM name, and reads the current epoch seconds.
 */
package com.welvavex.data.repository.util

/**
 * Database flags are stored as 0/1 numbers; null and 0 read as false.
 */
fun Long?.toBoolean(): Boolean = this != null && this != 0L

@JvmName("toBooleanOf")
fun toBoolean(value: Long?): Boolean = value.toBoolean()

/**
 * Writes a flag as 1 or 0; null writes 0.
 */
fun Boolean?.toLong(): Long = if (this == true) 1L else 0L

@JvmName("toLongOf")
fun toLong(value: Boolean?): Long = value.toLong()

/**
 * Whole seconds since the epoch, read anew on every access.
 */
val currentTimestampSeconds: Long
    get() = getCurrentTimestampSeconds()
