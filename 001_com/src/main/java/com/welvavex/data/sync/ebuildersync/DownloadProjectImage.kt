/*
 * Saves the body of an OK HTTP response as a project image named from the project id, and returns
 * that name or null. The database entry is written before the file.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.storage.FileStorage
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpStatusCode
import unnamed.FILE_PATH_SEPARATOR

internal suspend fun EBuilderProjectRepository.downloadProjectImage(
    response: HttpResponse,
    projectId: String,
): String? {
    // Any status other than OK returns null before storage or the database is touched.
    if (response.status != HttpStatusCode.OK) return null

    val fileStorage = fileDependenciesHelper.fileStorage
    val dir = fileStorage.getFilesDir(fileType = FileStorage.FileType.PROJECT_IMAGE)
    val filename = getImageName(projectId)
    saveProjectImageToDB(fileName = filename, projectId = projectId)
    // Deleting first clears any previous image stored under the same name.
    fileStorage.deleteFile(dir + FILE_PATH_SEPARATOR + filename)
    val bodyStream = response.bodyAsChannel()
    val saved = fileStorage.saveFile(bodyStream, dir, filename)
    // The database entry already exists even when saving fails.
    return if (saved) filename else null
}
