/*
 * Wraps an in-memory byte array as a Ktor request body that is always labelled PDF and declares
 * its exact length.
 */
package com.welvavex.data.sync.ebuildersync

import io.ktor.http.ContentType
import io.ktor.http.content.OutgoingContent
import io.ktor.utils.io.ByteReadChannel

class StreamContent(
    private val byteArray: ByteArray
) : OutgoingContent.ReadChannelContent() {
    override val contentType: ContentType = ContentType.Application.Pdf
    override val contentLength: Long = byteArray.size.toLong()
    /**
     * Each call builds a new channel over the same array, so the body can be read more than once.
     */
    override fun readFrom(): ByteReadChannel = ByteReadChannel(byteArray)
}
