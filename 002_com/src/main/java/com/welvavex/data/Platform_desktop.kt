/*
 * Desktop JVM versions of platform helpers: retrying an action with garbage collection, reporting
 * the OS, Argon2id password hashing and checking, random UUIDs and scratch buffers. getHash and
 * verifyPassword both use Argon2id; the encoded hash carries its own cost settings, so
 * verifyPassword needs no constants.
 */
package com.welvavex.data

import com.welvavex.kmp.util.info
import de.mkammerer.argon2.Argon2
import de.mkammerer.argon2.Argon2Factory
import java.nio.ByteBuffer
import java.util.UUID

/**
 * Tries the action once, then once more after System.gc(); if both fail, a background thread makes
 * up to 20 more attempts, each after a gc, sleeping one second after each failure (about 20
 * seconds worst case). The caller returns at once and is never told the outcome.
 */
fun asyncApplyAction(action:()->Boolean,debugName:String = "UNNAMED"){
    var result = action()
    info("$debugName: asyncApplyAction first attempt result: $result" + "...")
    if (!result) {
        System.gc()
        result = action()
        info("$debugName: asyncApplyAction result after garbage collection: $result")
    }
    if (!result) {
        Thread() {
            info("$debugName: asyncApplyAction sleeping before applying action...")
            for (i in 1..20) {
                info("Sleeping step $i...")
                System.gc()
                result = action()
                if (result) {
                    info("$debugName: asyncApplyAction successful.")
                    break
                } else {
                    info("$debugName: asyncApplyAction failed, wait a second and try again.")
                    Thread.sleep(1000)
                }
            }
            info("$debugName: asyncApplyAction result: $result")
        }.start()
    }
}

fun getPlatformName(): String {
    return "${System.getProperty("os.name")} ${System.getProperty("os.version")}"
}

fun verifyPassword(passwordHash: String, password: String): Boolean {
    val argon2: Argon2 =
        Argon2Factory.createAdvanced(Argon2Factory.Argon2Types.ARGON2id)
    val cs: CharArray = password.toCharArray()
    return argon2.verify(passwordHash, cs)
}

/**
 * The finally block wipes the password char copy even if hashing throws.
 */
fun getHash(string:String): String {
    val argon2 = Argon2Factory.createAdvanced(Argon2Factory.Argon2Types.ARGON2id)
    val password = string.toCharArray()
    return try {
        argon2.hash(DEFAULT_ITERATION, DEFAULT_MEMORY, DEFAULT_PARALLELISM, password)
    } finally {
        argon2.wipeArray(password);
    }
}

fun randomUUID(): String = UUID.randomUUID().toString()

/**
 * The block gets a zero-filled heap array of exactly capacity bytes.
 */
suspend fun withMemory(capacity: Int, block: suspend (buffer: ByteArray) -> Unit) {
        block(ByteBuffer.allocate(capacity).array())
}

fun keepScreenAwake(value: Boolean){

}

const val DEFAULT_ITERATION = 5
/**
 * 1 shl 16 = 65536 KiB, so 64 MiB per hash.
 */
const val DEFAULT_MEMORY = 1 shl 16
const val DEFAULT_PARALLELISM = 1
