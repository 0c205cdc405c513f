/*
 * Describes one picked file's stored path, bare name, extension and optional metadata.
 */
package com.welvavex.data.repository.util

data class DocumentInfo(
    val fullPath: String,
    val fileName: String,
    val fileExtension: String,
    val description: String? = null,
    val exifData: Map<String, String>? = null
)
