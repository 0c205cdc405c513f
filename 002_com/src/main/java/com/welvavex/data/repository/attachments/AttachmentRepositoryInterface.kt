/*
 * Declares the attachment repository contract on top of BaseAttachmentRepositoryInterface: adding,
 * updating, querying, marking and removing attachment entries tied to domain items by internal id,
 * and persisting server attachment lists of several record kinds against DomainItem rows.
 * Attachment listings for a domain item come back as Flow, so callers collect them, while
 * field-specific ids come back as a plain list. The suspend members must be called from a
 * coroutine.
 */
package com.welvavex.data.repository.attachments

import androidx.compose.ui.graphics.ImageBitmap

import com.welvavex.data.repository.domainitem.DomainItemData
import com.welvavex.kmp.pelnetix.api.models.attachment.FormAttachmentResponse
import com.welvavex.kmp.pelnetix.api.models.attachment.InspAttachment
import com.welvavex.kmp.pelnetix.api.models.attachment.ServiceRequestAttachment
import com.welvavex.kmp.pelnetix.api.models.attachment.WOAttachment
import com.welvavex.kmp.pelnetix.api.models.pll.ViewDataUploadFilesResult
import com.welvavex.storage.FileDependenciesHelperInterface

import kotlinx.coroutines.flow.Flow

import tables.DomainItem

interface AttachmentRepositoryInterface: BaseAttachmentRepositoryInterface {
    /**
     * The description parameter defaults to null, so callers may omit it. The related internal id
     * may also be null.
     */
    suspend fun addNewAttachmentEntry(
        relatedInternalId: Long?,
        fileAbsolutePath: String,
        fileName: String,
        extension: String,
        attributeDefinitionId: String?,
        fileId: String?,
        description: String? = null
    )

    /**
     * The status parameter defaults to null, so a caller can pass only the internal id.
     */
    fun updateAttachmentSyncStatus(internalId: Long, downloaded: AttachmentSyncStatus? = null)

    fun updateFileDetails(
        internalId: Long,
        downloadedStatus: Long,
        size: Long?,
        contentType: String?,
        type: String?
    )

    fun getDependencyHelper(): FileDependenciesHelperInterface

    /**
     * Returns a Flow, so callers collect it to receive the attachment lists rather than getting a
     * single result. The status filter may be null.
     */
    fun getDomainItemAttachments(
        domainItemInternalId: Long,
        domainItemStatus: String?
    ): Flow<List<AttachmentDomainModel>>

    /**
     * Runs synchronously and returns only attachment ids, scoped to one attribute definition of
     * the domain item.
     */
    fun getDomainItemFieldSpecificAttachmentIds(
        domainItemInternalId: Long,
        attributeDefinitionId: String
    ): List<Long>

    fun getDomainItemSignatureAttachments(
        domainItemInternalId: Long,
        domainItemStatus: String?
    ): Flow<List<AttachmentDomainModel>>

    fun discardAttachments(domainItemInternalId: Long)
    fun getAttachmentRelatedItem(relatedItemId: Long): DomainItemData?
    fun getDomainItemByServerIdAndStatus(serverId: String, status: String): DomainItem?

    suspend fun removeAttachmentAndFileFromDB(attachments: List<AttachmentDomainModel>)
    fun removeAttachmentAndFileEntry(relatedInternalId: Long, attributeDefinitionId: String)
    suspend fun supportsProjectDocuments(): Boolean

    /**
     * Takes the signature as a Compose ImageBitmap rather than a file path, along with an optional
     * label and external id.
     */
    suspend fun addNewSignatureAttachmentEntry(
        attributeDefinitionId: String?,
        imageBitmap: ImageBitmap,
        relatedInternalId: Long?,
        externalid: String?,
        signatureLabel: String?
    )

    /**
     * Unlike addNewAttachmentEntry, this takes an existing internal id, which may be null, and a
     * file global id.
     */
    suspend fun updateAttachmentEntry(
        internalId: Long?,
        relatedInternalId: Long?,
        fileAbsolutePath: String,
        fileName: String,
        extension: String,
        attributeDefinitionId: String?,
        fileId: String?,
        fileGlobalId: String?,
        description: String? = null
    )

    fun markFileForResync(fileGlobalId: String)

    fun markAsDeletedAttachment(
        relatedInternalId: Long?,
        internalId: Long
    )

    /**
     * Case persistence takes two DomainItem lists, one for cases and one for case tasks, together
     * with the uploaded-file results.
     */
    fun persistCaseAttachments(
        caseDomainItemList: List<tables.DomainItem>,
        caseTaskDomainItemList: List<tables.DomainItem>,
        caseAttachmentList: List<ViewDataUploadFilesResult>
    )

    fun persistInspectionAttachments(
        allInspectionDomainItems: List<tables.DomainItem>,
        inspectionAttachments: List<InspAttachment>
    )

    fun persistWorkOrderAttachments(
        allWorkOrderDomainItems: List<tables.DomainItem>,
        woAttachments: List<WOAttachment>
    )

    fun persistServiceRequestAttachments(
        allServiceRequestDomainItems: List<tables.DomainItem>,
        serviceRequestAttachments: List<ServiceRequestAttachment>
    )

    fun persistSmartFormAttachments(
        allSmartFormDomainItem: List<tables.DomainItem>,
        smartFormAttachments: List<FormAttachmentResponse>
    )
}
