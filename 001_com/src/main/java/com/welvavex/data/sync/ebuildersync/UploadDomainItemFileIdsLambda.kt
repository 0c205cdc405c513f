/*
 * Uploads each file row and links the result back into local data. For each row it resolves the
 * stored local path and a parent folder, then uploads the file. On success it writes
 * "objectId|name" into the first matching entry of the domain item's values map and saves the
 * domain item. It also moves the local copy into the files directory and updates the file and
 * attachment rows with the new object id. The returned list has one element per row: the uploaded
 * object id, or null when the path or folder cannot be resolved or the upload fails. A failed
 * upload also shows an error snackbar.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.data.repository.attachments.AttachmentSyncStatus
import com.welvavex.data.repository.attachments.FileUtils
import com.welvavex.data.repository.util.SnackbarState
import com.welvavex.data.repository.util.SnackbarType
import kotlinx.serialization.json.JsonPrimitive
import tables.DomainItem
import tables.FindByRelatedInternalIds
import unnamed.FILE_PATH_SEPARATOR

internal class UploadDomainItemFileIdsLambda(
    private val files: List<FindByRelatedInternalIds>,
    private val repository: EBuilderFileRepository,
    private val destinationFolderId: String?,
    private val domainItem: DomainItem
) {
    suspend operator fun invoke() = files.map { file ->
        // get the file path from db
        val filePath = FileUtils.getFilePathFromDB(
            file.filename.orEmpty(),
            repository.fileDependenciesHelper.fileStorage,
            null,
            null
        ) ?: return@map null

        // if the folder id for the file is null, use the destination folder id
        // if the destination folder id is null, use the project root folder id
        val parentFolderId = file.folderId ?: destinationFolderId ?: repository.credentialsService.getProjectRootFolderId()
        ?: return@map null

        // Backslashes are stripped from both the path and the stored value before comparing, so
        // escaped separators do not prevent a match.
        val filePathForDomainItem = filePath.replace("\\", "")
        // Keeps entries whose text splits on "|" into exactly three parts, with the middle part
        // containing the path. For path "dir/a.jpg", a value "7|dir/a.jpg|a" matches but
        // "7|dir/a.jpg" does not. Only the first matching key is rewritten after upload.
        val targetFileValue = domainItem.values_json?.valuesMap?.filter {
            val value = it.value
            if (value == null) {
                false
            } else {
                val valueString = value.toString()
                val valueParts = valueString.split("|")
                valueParts.size == 3 && valueParts[1].replace(
                    "\\", ""
                ).contains(filePathForDomainItem)
            }
        }

        // If the domainItem contains the file record, then replace it with the new one
        repository.uploadFile(
            filePath = filePath,
            folderId = parentFolderId,
            name = file.name,
            description = file.description
        ).fold(
            onSuccess = { uploadedFile ->
                // Replace the old file with the new one
                targetFileValue?.keys?.firstOrNull()?.let { key ->
                    domainItem.values_json.valuesMap[key] =
                        JsonPrimitive("${uploadedFile.objectId}|${uploadedFile.name}")
                }
                repository.workDatabase
                    .domainItemQueries
                    .updateOrInsert(domainItem)

                // move the file to the files directory under its uploaded name
                val fileStorage = repository.fileDependenciesHelper.fileStorage
                if (isPlainFileName(uploadedFile.name)) {
                    // The target is the files directory joined with the uploaded name, and the
                    // move is skipped when the file already sits at that path.
                    val newPath = fileStorage.getFilesDir() + FILE_PATH_SEPARATOR + uploadedFile.name
                    if (filePath != newPath) fileStorage.moveFile(filePath, newPath)
                }

                repository.workDatabase.fileQueries.updateFileGlobalId(uploadedFile.objectId, file.fileGlobalId)
                repository.workDatabase.fileQueries.updateDownloadedStatus(AttachmentSyncStatus.SYNCED.ordinalValue, uploadedFile.objectId)
                repository.workDatabase.fileQueries.updateOrInsert(uploadedFile.toTablesFile())
                repository.workDatabase.attachmentQueries.updateAttachmentGlobalIdAndSetAsUploaded(uploadedFile.objectId, file.fileGlobalId)

                uploadedFile.objectId
            }, onFailure = {
                repository.snackbarUtil.showSnackbar(
                    SnackbarState(
                        isVisible = true,
                        message = it.message,
                        type = SnackbarType.ERROR
                    )
                )
                null
            }
        )
    }

    /**
     * Rejects null, empty, ".", ".." and any name containing a path separator, so the move target
     * stays directly inside the files directory.
     */
    private fun isPlainFileName(name: String?): Boolean =
        !name.isNullOrEmpty() && name != "." && name != ".." &&
            !name.contains('/') && !name.contains('\\') && !name.contains(FILE_PATH_SEPARATOR)
}
