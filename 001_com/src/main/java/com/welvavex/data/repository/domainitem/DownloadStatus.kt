/*
 * Names three download states; ordinal and values() follow declaration order.
 */
package com.welvavex.data.repository.domainitem

enum class DownloadStatus {
    DOWNLOAD,
    DOWNLOADING,
    DOWNLOADED,
}
