/*
 * Uploads each related file of a domain item and returns, in input order, the uploaded object id
 * or null for that file. After a successful upload, the domain item's matching file field is
 * rewritten to point at the new object. The local file is renamed to the uploaded name, and the
 * file and attachment rows get the new id and synced status.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.data.repository.attachments.AttachmentSyncStatus
import com.welvavex.data.repository.attachments.FileUtils
import kotlinx.serialization.json.JsonPrimitive
import tables.DomainItem
import tables.FindByRelatedInternalIds
import unnamed.FILE_PATH_SEPARATOR

suspend fun EBuilderFileRepository.uploadDomainItemFileIds(
    files: List<FindByRelatedInternalIds>, destinationFolderId: String?, domainItem: DomainItem
):List<String?> = files.map { file ->

    val filename = file.filename ?: ""
    val filePath = FileUtils.getFilePathFromDB(filename,fileDependenciesHelper.fileStorage,null, null)
        ?: return@map null

    // The folder falls back from the file's own folder to the caller's destination, then to the
    // project root. If all are null, the file yields null and nothing is uploaded.
    val rootFolderId = file.folderId
        ?: destinationFolderId
        ?: credentialsService.getProjectRootFolderId()
        ?: return@map null

    // Backslashes are ignored when comparing paths
    val filePathForComparison = filePath.replace("\\", "")
    val targetFileValue =
        domainItem.values_json?.valuesMap?.filter {
            it.value?.toString()?.split("|")?.let { v ->
                // File custom field values are three values separated by |,
                // the second one holding the file path
                v.size == 3 && v[1].replace("\\", "").contains(filePathForComparison)
            } ?: false
        }

    val objectId = uploadFile(filePath, rootFolderId, file.name, file.description)
    if(objectId!=null){
        // Only the first matching field is rewritten, as objectId|name. With no match, the domain
        // item is still saved unchanged.
        targetFileValue?.keys?.firstOrNull()?.let{ key ->
            domainItem.values_json!!.valuesMap[key] = JsonPrimitive("${objectId.objectId}|${objectId.name}")
        }
        workDatabase.domainItemQueries.updateOrInsert(domainItem)
        val fileStorage = fileDependenciesHelper.fileStorage
        val newFilePath = "${fileStorage.getFilesDir()}${FILE_PATH_SEPARATOR}${objectId.name}"
        // The move is skipped when the file already sits at the target path.
        if(filePath!=newFilePath)
            fileStorage.moveFile(filePath, newFilePath)
        workDatabase.fileQueries.updateFileGlobalId(objectId.objectId, file.fileGlobalId)
        workDatabase.fileQueries.updateDownloadedStatus(AttachmentSyncStatus.SYNCED.ordinalValue, objectId.objectId)
        workDatabase.fileQueries.updateOrInsert(objectId.toTablesFile())
        workDatabase.attachmentQueries.updateAttachmentGlobalIdAndSetAsUploaded(
            objectId.objectId,
            file.fileGlobalId
        )
        objectId.objectId
    } else {
        null
    }
}
