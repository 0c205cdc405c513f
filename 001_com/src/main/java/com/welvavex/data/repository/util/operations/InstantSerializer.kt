/*
 * Stores a kotlin.time.Instant as one string: serialize writes Instant.toString(), and deserialize
 * reads it back with Instant.parse. The STRING descriptor makes formats write the value as plain
 * text.
 */
package com.welvavex.data.repository.util.operations

import kotlin.time.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Writes an Instant as its ISO-8601 text, e.g. "2024-05-01T10:15:30Z", and reads it back.
 */
object InstantSerializer : KSerializer<Instant> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("com.welvavex.data.repository.util.operations.Instant", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: Instant) {
        encoder.encodeString(value.toString())
    }

    /**
     * Instant.parse throws on text it can't read, so a malformed stored value makes decoding fail.
     */
    override fun deserialize(decoder: Decoder): Instant = Instant.parse(decoder.decodeString())
}
