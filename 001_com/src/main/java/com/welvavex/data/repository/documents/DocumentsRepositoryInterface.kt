/*
 * Declares the suspend operations for observing a folder, searching an application's documents,
 * and reading or setting a file's attachment sync status.
 */
package com.welvavex.data.repository.documents

import com.welvavex.data.model.File
import com.welvavex.data.model.Folder
import com.welvavex.data.repository.attachments.AttachmentSyncStatus
import kotlinx.coroutines.flow.Flow

interface DocumentsRepositoryInterface {
    suspend fun loadFolder(id: String): Flow<Folder?>
    /**
     * Returns the matching files first and the matching folders second.
     */
    suspend fun searchDocuments(applicationId: String, searchPattern: String): Pair<List<File>, List<Folder>>
    suspend fun changeFileStatus(fileId: String, status: AttachmentSyncStatus)
    suspend fun getAllDocumentsOfStatus(status: AttachmentSyncStatus): List<File>
}
