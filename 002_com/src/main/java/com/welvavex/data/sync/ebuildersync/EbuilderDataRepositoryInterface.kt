/*
 * Declares the suspend operations a repository offers for fetching ebuilder data and storing it
 * locally, downloading and uploading files, changing file sync status, and preparing core, config
 * and map data. Every member is a suspend function, so callers must invoke it from a coroutine.
 * Some operations take a local internalId of type Long, while others take string identifiers.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.data.repository.attachments.AttachmentSyncStatus
import com.welvavex.kmp.ebuilder.api.models.document.File
import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowInstanceDetails
import tables.DomainItem

interface EbuilderDataRepositoryInterface {
    suspend fun fetchAndStoreProjects()
    suspend fun fetchAndStoreWorkflowsInMyCourt()
    suspend fun fetchAndStoreProjectStatuses()
    suspend fun downloadFile(objectId: String) : Boolean
    suspend fun fetchWorkflowInstanceDetail(workflowId: String): WorkflowInstanceDetails
    suspend fun fetchWorkflowFiles()
    suspend fun changeFileStatus(objectId: String, status: AttachmentSyncStatus)
    suspend fun uploadFile(filePath: String, folderId: String, fileName: String, description: String?): File
    suspend fun initialiseCoreData()
    suspend fun fetchWorkflowsToStart()
    suspend fun saveDynamicGridRows(internalId: Long)
    suspend fun fetchAndStoreConfigData()
    suspend fun fetchAndStoreMapConfig()
    suspend fun fetchAndStoreMapData()
    suspend fun saveGeometryData(internalId: Long)
    suspend fun copy(internalId: Long): DomainItem
    suspend fun createBCFTopicAndReferenceUrlService(domainItemTypeId: String, externalId: String): String
    suspend fun resetProjectWorkflowTypesSyncStatus(appId: String)
    /**
     * tempDb defaults to false, so callers that omit it take the non-temporary path.
     * updateProgress receives Int values as the implementation reports progress.
     */
    suspend fun downloadOfflineMapsForUser( projectId: String, tempDb: Boolean = false, updateProgress: (Int) -> Unit)
}
