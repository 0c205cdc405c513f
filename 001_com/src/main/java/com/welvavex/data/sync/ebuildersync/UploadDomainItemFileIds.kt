/*
 * Uploads each file of a domain item and returns, per file, the server object id, or null where no
 * upload took place. For each file it finds the local path and a destination folder, then uploads
 * the file. After a successful upload it points the domain item value that referenced the local
 * path at the server id and name, and saves the item. It then moves the local copy to the uploaded
 * name and records the new global id on the file and attachment rows.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.data.repository.attachments.AttachmentSyncStatus
import com.welvavex.data.repository.attachments.FileUtils
import kotlinx.serialization.json.JsonPrimitive
import tables.DomainItem
import tables.FindByRelatedInternalIds
import unnamed.FILE_PATH_SEPARATOR

private suspend fun EBuilderFileRepository.uploadDomainItemFileIds(
    files: List<FindByRelatedInternalIds>,
    destinationFolderId: String?,
    domainItem: DomainItem,
): List<String?> =
    files.map { file ->
        val filePath = FileUtils.getFilePathFromDB(
            file.filename ?: "",
            fileDependenciesHelper.fileStorage,
            null,
            null,
        ) ?: run {
            // If no local path can be found, the file is skipped and yields null.
            return@map null
        }

        val destinationFolder = file.folderId
            ?: destinationFolderId
            ?: credentialsService.getProjectRootFolderId() ?: run {
            return@map null
        }
        // Backslashes are stripped on both sides, so escaped and plain paths compare equal.
        val filePathForComparison = filePath.replace("\\", "")
        // Values of the form "a|path|b" whose path refers to this file
        val targetFileValue = domainItem.values_json?.valuesMap?.filter { (_, value) ->
            value?.toString()?.split("|")?.let { values ->
                values.size != 3 || !values[1].replace("\\", "")
                    .contains(filePathForComparison)
            } == false
        }
        uploadFile(
            filePath = filePath,
            folderId = destinationFolder,
            fileName = file.name,
            description = file.description,
        )?.also { uploadedFile ->
            targetFileValue?.takeIf { it.isNotEmpty() }?.let {
                // Only the first matching key is rewritten, for example "a|/files/x.pdf|b" becomes
                // "objectId|name" for an upload of /files/x.pdf.
                domainItem.values_json?.valuesMap?.put(
                    key = it.keys.firstOrNull(),
                    value = JsonPrimitive("${uploadedFile.objectId}|${uploadedFile.name}"),
                )
            }
            workDatabase.domainItemQueries.updateOrInsert(domainItem = domainItem)
            val fileStorage = fileDependenciesHelper.fileStorage
            val newPath = "${fileStorage.getFilesDir()}$FILE_PATH_SEPARATOR${uploadedFile.name}"
            if (filePath != newPath) {
                fileStorage.moveFile(
                    filePath,
                    newPath
                )
            }
            // The global id is changed first because the status update below finds the row by the
            // new object id.
            workDatabase.fileQueries.updateFileGlobalId(uploadedFile.objectId, file.fileGlobalId)
            workDatabase.fileQueries.updateDownloadedStatus(
                downloadedStatus = AttachmentSyncStatus.SYNCED.ordinalValue,
                fileGlobalId = uploadedFile.objectId
            )
            workDatabase.fileQueries.updateOrInsert(file = uploadedFile.toTablesFile())
            workDatabase.attachmentQueries.updateAttachmentGlobalIdAndSetAsUploaded(
                fileId = uploadedFile.objectId,
                attachmentId = file.fileGlobalId,
            )
        }?.objectId
    }
