package com.welvavex.data.sync.ebuildersync

import com.welvavex.storage.FileStorage
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpStatusCode
import unnamed.FILE_PATH_SEPARATOR

/**
 * Returns the cached image name only when the status is 200 OK and the file was saved. Otherwise
 * it returns null.
 */
suspend fun EBuilderProjectRepository.downloadProjectImageResponse(
    projectId: String,
    response: HttpResponse
): String? {
    if (response.status == HttpStatusCode.OK) {
        val fileStorage = fileDependenciesHelper.fileStorage
        val filePath = fileStorage.getFilesDir(fileType = FileStorage.FileType.PROJECT_IMAGE)
        val filename = getImageName(projectId)
        // Save the image name we are about to cache
        saveProjectImageToDB(filename, projectId)

        val fullPath = "$filePath$FILE_PATH_SEPARATOR$filename"
        // The old image is removed first so the saved file holds only the new download.
        fileStorage.deleteFile(fullPath) // Delete any previous project image if exists

        val content = response.bodyAsChannel()
        // Save it to the FileStorage, return the image name if successful
        return if (fileStorage.saveFile(content, filePath, filename)) {
            filename
        } else {
            null
        }
    }
    // Any status other than 200, including other 2xx codes, yields null.
    return null
}
