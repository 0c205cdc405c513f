/*
 * Declares the suspending contract for eBuilder file sync: fetching and storing folders and files,
 * downloading, uploading, renaming and redescribing files by object id, and setting an
 * attachment's sync status.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.data.repository.attachments.AttachmentSyncStatus
import com.welvavex.kmp.ebuilder.api.models.document.File
import tables.FindByRelatedInternalIds

interface EBuilderFileRepositoryInterface {
    suspend fun fetchAndStoreFoldersAndFiles()
    suspend fun downloadFile(objectId: String): Boolean
    suspend fun changeFileStatus(objectId: String, status: AttachmentSyncStatus)
    /**
     * May return null, so callers must check the File before using it.
     */
    suspend fun uploadFile(filePath: String, folderId: String, fileName: String, description: String?): File?
    suspend fun fetchWorkflowFiles(files: List<File>)
    suspend fun downloadDomainItemFiles(files: List<String>)
    /**
     * Omitting destinationFolderId passes null, and the String result is nullable too.
     */
    suspend fun uploadDomainItemFiles(internalId: Long, files: List<FindByRelatedInternalIds>, destinationFolderId: String? = null): String?
    suspend fun handleDomainItemFiles(internalId: Long)
    suspend fun renameFile(objectId: String, newName: String): Boolean
    suspend fun changeFileDescription(objectId: String, newDescription: String): Boolean
}
