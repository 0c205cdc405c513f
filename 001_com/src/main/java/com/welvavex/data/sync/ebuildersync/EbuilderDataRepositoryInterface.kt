/*
 * Declares the suspend operations of an e-Builder data repository: projects, statuses, folders and
 * files, workflows, map configuration and data, and core data initialisation. File calls take an
 * object id or a local path and folder id. Several lookups return nullable results, so callers
 * must handle a missing workflow, file, copy or URL.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.data.repository.attachments.AttachmentSyncStatus
import com.welvavex.kmp.ebuilder.api.models.document.File
import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowInstanceDetails
import tables.DomainItem

interface EbuilderDataRepositoryInterface {
    suspend fun fetchAndStoreProjects()

    suspend fun fetchAndStoreFoldersAndFiles()

    suspend fun fetchAndStoreWorkflowsInMyCourt()

    suspend fun fetchAndStoreProjectStatuses()

    suspend fun downloadFile(objectId: String): Boolean

    /**
     * Returns a nullable detail, unlike the non-null result in
     * EBuilderWorkflowRepositoryInterface.
     */
    suspend fun fetchWorkflowInstanceDetail(workflowId: String): WorkflowInstanceDetails?

    suspend fun fetchWorkflowFiles()

    suspend fun changeFileStatus(
        objectId: String,
        status: AttachmentSyncStatus,
    )

    /**
     * Returns the API File model for the upload, or null.
     */
    suspend fun uploadFile(
        filePath: String,
        folderId: String,
        fileName: String,
        description: String?,
    ): File?

    suspend fun initialiseCoreData()

    suspend fun fetchWorkflowsToStart()

    suspend fun saveDynamicGridRows(internalId: Long)

    suspend fun fetchAndStoreConfigData()

    suspend fun fetchAndStoreMapConfig()

    suspend fun fetchAndStoreMapData()

    suspend fun saveGeometryData(internalId: Long)

    suspend fun copy(internalId: Long): DomainItem?

    suspend fun createBCFTopicAndReferenceUrlService(
        domainItemTypeId: String,
        externalId: String,
    ): String?

    suspend fun resetProjectWorkflowTypesSyncStatus(appId: String)
}
