/*
 * Provides the desktop JVM implementations of the expected platform functions: Argon2id hashing
 * and checking, UUIDs, an OkHttp-backed Ktor client, the OS description and a scratch byte array.
 * The three constants set the Argon2 cost used only by getHash.
 */
package com.welvavex.data

import com.welvavex.kmp.util.info
import de.mkammerer.argon2.Argon2Advanced
import de.mkammerer.argon2.Argon2Factory
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.okhttp.OkHttp
import java.nio.ByteBuffer
import java.util.UUID

/**
 * Hashing runs 5 passes over 65536 KiB (64 MiB) of memory with one lane.
 */
const val DEFAULT_ITERATION = 5
const val DEFAULT_MEMORY = 65536
const val DEFAULT_PARALLELISM = 1
/**
 * Tries once, then retries once after System.gc(). If both fail, it starts a thread that makes up
 * to 20 more gc-and-retry attempts, one second apart. The caller returns without waiting, so a
 * later success is only logged.
 */
actual fun asyncApplyAction(action: () -> Boolean, debugName: String) {
    var result = action()
    info("$debugName: asyncApplyAction first attempt result: $result...")
    if (!result) {
        System.gc()
        result = action()
        info("$debugName: asyncApplyAction result after garbage collection: $result")
    }
    if (!result) {
        Thread {
            info("$debugName: asyncApplyAction sleeping before applying action...")
            for (i in 1 until 21) {
                info("Sleeping step $i...")
                System.gc()
                result = action()
                if (result) {
                    info("$debugName: asyncApplyAction successful.")
                    break
                }
                info("$debugName: asyncApplyAction failed, wait a second and try again.")
                Thread.sleep(1000)
            }
            info("$debugName: asyncApplyAction result: $result")
        }.start()
    }
}

actual val platformName: String get() = "${System.getProperty("os.name")} ${System.getProperty("os.version")}"

/**
 * The encoded hash carries its own parameters, so verification does not depend on the cost
 * constants above.
 */
actual fun verifyPassword(passwordHash: String, password: String): Boolean {
    val argon2 = Argon2Factory.createAdvanced(Argon2Factory.Argon2Types.ARGON2id)
    val passwordChars = password.toCharArray()
    return argon2.verify(passwordHash, passwordChars)
}

actual fun getHash(string: String): String {
    val argon2: Argon2Advanced = Argon2Factory.createAdvanced(Argon2Factory.Argon2Types.ARGON2id)
    val passwordChars = string.toCharArray()
    return try {
        argon2.hash(DEFAULT_ITERATION, DEFAULT_MEMORY, DEFAULT_PARALLELISM, passwordChars)
    } finally {
        // Runs in finally so the password characters are zeroed even if hashing throws.
        argon2.wipeArray(passwordChars)
    }
}

actual fun randomUUID(): String {
    return UUID.randomUUID().toString()
}

actual fun platformHttpClient(block: HttpClientConfig<*>.() -> Unit): HttpClient {
    return HttpClient(OkHttp, block)
}

/**
 * The block gets a new zero-filled heap array of exactly capacity bytes.
 */
actual suspend fun withMemory(capacity: Int, block: suspend (ByteArray) -> Unit) {
    block(ByteBuffer.allocate(capacity).array())
}

actual fun keepScreenAwake(value: Boolean) { /* No-op on desktop. */ }
