/*
 * Value record describing one attachment; FormExtras holds a list of these.
 */
package com.welvavex.wachs.models

data class WachsAttachmentInfo(
    val filePath: String,
    val filenameWithoutExtension: String,
    val extension: String,
    val contentType: String,
    val size: Long,
    val category: String
)
