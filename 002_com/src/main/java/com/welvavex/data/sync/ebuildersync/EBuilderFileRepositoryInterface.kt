/*
 * Declares suspending file operations. Download, rename and description changes report success as
 * a Boolean, and upload returns the created File or null. Batch calls handle workflow files and
 * the files of a domain item identified by its internal id.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.data.repository.attachments.AttachmentSyncStatus
import com.welvavex.kmp.ebuilder.api.models.document.File
import tables.FindByRelatedInternalIds

interface EBuilderFileRepositoryInterface {
    suspend fun downloadFile(objectId: String): Boolean
    suspend fun changeFileStatus(objectId:String, status: AttachmentSyncStatus)
    suspend fun uploadFile(
        filePath: String, folderId: String, fileName: String, description: String?
    ): File?
    suspend fun fetchWorkflowFiles(files: List<File>)
    suspend fun downloadDomainItemFiles(files: List<String>)
    /**
     * destinationFolderId may be omitted and then defaults to null.
     */
    suspend fun uploadDomainItemFiles(
        internalId: Long,
        files: List<FindByRelatedInternalIds>,
        destinationFolderId: String? = null
    ): String?

    suspend fun handleDomainItemFiles(internalId: Long)

    suspend fun renameFile(objectId: String, newName: String): Boolean
    suspend fun changeFileDescription(objectId: String, newDescription: String): Boolean

}
