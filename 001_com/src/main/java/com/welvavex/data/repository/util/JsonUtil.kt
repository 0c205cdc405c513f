/*
 * Holds two shared Json setups. The lenient one reads and writes payloads and resolves contextual
 * Any values. The config one writes default values too and keeps strict syntax.
 */
package com.welvavex.data.repository.util

import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule

/**
 * The Json used to read and write server payloads and stored JSON columns. Unknown keys are
 * skipped, and values declared as @Contextual Any go through AnySerializer.
 */
val json = Json {
    ignoreUnknownKeys = true
    isLenient = true
    serializersModule = SerializersModule {
        contextual(Any::class, AnySerializer)
    }
}

/**
 * The Json used to write the built-in form configurations (card, sort and filter configs), with
 * every default written out.
 */
val configJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}
