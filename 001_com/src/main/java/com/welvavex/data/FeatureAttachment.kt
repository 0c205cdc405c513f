/*
 * Immutable description of a feature attachment: id, name, size, download state and content type.
 */
package com.welvavex.data

data class FeatureAttachment(
    val id: Long,
    val name: String,
    val size: Long,
    val downloaded: Boolean,
    val contentType: String,
)
