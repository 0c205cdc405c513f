/*
 * Splits file names at their last dot: "a.tar.gz" has extension "gz" and base "a.tar", a trailing
 * dot gives no extension, and ".bashrc" keeps its whole name as its base.
 */
package com.welvavex.data.repository.util

internal fun getFileExtension(fileName: String): String? {
    val lastDotIndex = fileName.lastIndexOf('.')
    return if (lastDotIndex >= 0 && lastDotIndex < fileName.length - 1) {
        fileName.substring(lastDotIndex + 1)
    } else {
        null
    }
}

internal fun excludeExtension(fileName: String): String {
    val lastDotIndex = fileName.lastIndexOf('.')
    return if (lastDotIndex > 0) {
        fileName.substring(0, lastDotIndex)
    } else {
        fileName
    }
}
