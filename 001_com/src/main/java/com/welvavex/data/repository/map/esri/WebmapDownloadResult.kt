/*
 * Closed set of download outcomes: a parsed web map, two specific errors without data, or a
 * general error with its codes and message.
 */
package com.welvavex.data.repository.map.esri

sealed class WebmapDownloadResult {
    data class Success(val webmap: Webmap) : WebmapDownloadResult()

    object ItemNotFoundError : WebmapDownloadResult()

    object InsufficientPermissionsError : WebmapDownloadResult()

    data class Error(
        val errorCode: Int,
        val messageCode: String?,
        val errorMessage: String
    ) : WebmapDownloadResult()
}
