/*
 * Declares the attachment storage contract around DomainItem records and extends the base
 * attachment repository interface. The persist methods take attachment models from the pelnetix
 * API together with the domain items they are meant to belong to. The read methods take a domain
 * item internal id and a status and return Flows of AttachmentDomainModel. Local edits add
 * entries, mark them deleted or remove them, and the add methods are suspend functions.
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

interface AttachmentRepositoryInterface : BaseAttachmentRepositoryInterface {

    fun discardAttachments(domainItemInternalId: Long)

    /**
     * Takes every work order domain item alongside the attachments, so an implementation can match
     * each attachment to its item.
     */
    fun persistWorkOrderAttachments(
        allWorkOrderDomainItems: List<DomainItem>,
        woAttachments: List<WOAttachment>
    )

    fun persistServiceRequestAttachments(
        allServiceRequestDomainItems: List<DomainItem>,
        serviceRequestAttachments: List<ServiceRequestAttachment>
    )

    fun persistInspectionAttachments(
        allInspectionDomainItems: List<DomainItem>,
        inspectionAttachments: List<InspAttachment>
    )

    fun persistSmartFormAttachments(
        allSmartFormDomainItem: List<DomainItem>,
        smartFormAttachments: List<FormAttachmentResponse>
    )

    /**
     * Unlike the other persist methods, this one takes two item lists, for cases and for case
     * tasks, against a single list of upload results.
     */
    fun persistCaseAttachments(
        caseDomainItemList: List<DomainItem>,
        caseTaskDomainItemList: List<DomainItem>,
        caseAttachmentList: List<ViewDataUploadFilesResult>
    )

    /**
     * Returns a Flow, so callers get a list on each emission rather than one snapshot; the status
     * may be null.
     */
    fun getDomainItemAttachments(
        domainItemInternalId: Long,
        domainItemStatus: String?,
    ): Flow<List<AttachmentDomainModel>>

    /**
     * Unlike the attachment getters, this returns ids directly rather than a Flow, narrowed to one
     * attribute definition.
     */
    fun getDomainItemFieldSpecificAttachmentIds(
        domainItemInternalId: Long,
        attributeDefinitionId: String
    ): List<Long>

    fun getDomainItemSignatureAttachments(
        domainItemInternalId: Long,
        domainItemStatus: String?
    ): Flow<List<AttachmentDomainModel>>

    /**
     * If downloaded is omitted, it defaults to null.
     */
    fun updateAttachmentSyncStatus(
        internalId: Long,
        downloaded: AttachmentSyncStatus? = null,
    )

    /**
     * The status is a raw Long rather than an AttachmentSyncStatus, and size, contentType and type
     * may each be null.
     */
    fun updateFileDetails(
        internalId: Long,
        downloadedStatus: Long,
        size: Long?,
        contentType: String?,
        type: String?
    )

    fun getDependencyHelper(): FileDependenciesHelperInterface

    /**
     * Method to mark the attachment as deleted
     */
    fun markAsDeletedAttachment(relatedInternalId: Long?, internalId: Long)

    /**
     * Method to remove the attachment and its file entry from the [DomainItem]
     */
    fun removeAttachmentAndFileEntry(relatedInternalId: Long, attributeDefinitionId: String)

    /**
     * Method to add an attachment as a new entry on the [DomainItem]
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
     * Method to add a signature image as a new entry on the [DomainItem]
     */
    suspend fun addNewSignatureAttachmentEntry(
        attributeDefinitionId: String?,
        imageBitmap: ImageBitmap,
        relatedInternalId: Long?,
        externalid: String?,
        signatureLabel: String?
    )

    /**
     * The result is nullable, so callers must handle the case where there is no related item.
     */
    fun getAttachmentRelatedItem(relatedItemId: Long): DomainItemData?

    suspend fun supportsProjectDocuments(): Boolean
}
