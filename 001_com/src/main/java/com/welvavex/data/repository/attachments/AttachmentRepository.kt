/*
 * Stores attachment and file metadata in the local work database, linked to domain items, and
 * reconciles it with attachment lists sent by the server. Attachments added on the device,
 * including signatures, become an Attachment plus File row pair in DRAFT status, which is handed
 * to the inherited insertAttachmentMetaData. For server sync, each persist method loads the item's
 * non-draft local attachments and converts the server entries into AvailableAttachment objects.
 * That conversion also removes, from the local list, every attachment the server still lists. The
 * persist method then deletes what is left in the local list and creates or merges rows for the
 * server entries. Reads come back as flows of AttachmentDomainModel, which are built from joined
 * attachment and file rows.
 */
package com.welvavex.data.repository.attachments

import androidx.compose.ui.graphics.ImageBitmap
import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.welvavex.config.ConfigDatabase
import com.welvavex.data.DatabaseUtil
import com.welvavex.data.GlobalState
import com.welvavex.data.Sequence
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.attributedefinition.toAttributeDefinitionData
import com.welvavex.data.repository.domainitem.DomainItemData
import com.welvavex.data.repository.domainitem.DomainItemRepositoryInterface
import com.welvavex.data.repository.util.DateUtilsJvm
import com.welvavex.data.sync.cityworkssync.CASE_TASK_RELATED_ITEM_TYPE
import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import com.welvavex.kmp.pelnetix.api.models.attachment.FormAttachmentResponse
import com.welvavex.kmp.pelnetix.api.models.attachment.InspAttachment
import com.welvavex.kmp.pelnetix.api.models.attachment.ServiceRequestAttachment
import com.welvavex.kmp.pelnetix.api.models.attachment.WOAttachment
import com.welvavex.kmp.pelnetix.api.models.pll.ViewDataUploadFilesResult
import com.welvavex.kmp.util.StringUtils.Companion.getStringOrDefault
import com.welvavex.kmp.util.ValueUtils.Companion.getLongOrDefault
import com.welvavex.kmp.util.ValueUtils.Companion.getLongOrNull
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import com.welvavex.kmp.util.warn
import com.welvavex.storage.FileDependenciesHelperInterface
import com.welvavex.unity.api.model.AvailableAttachment
import com.welvavex.work.WorkDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.datetime.Clock
import tables.Attachment
import tables.DomainItem
import tables.File
import tables.FindByRelatedInternalIds

/**
 * Config data is read from configCache, related domain items come from domainItemRepository, and
 * file-system work goes through the fileDependenciesHelper held by the base class.
 */
public class AttachmentRepository(private val configCache: ConfigCacheInterface,
                                  private val domainItemRepository: DomainItemRepositoryInterface,
                                  fileDependenciesHelper: FileDependenciesHelperInterface
) :
    BaseAttachmentRepository(fileDependenciesHelper), AttachmentRepositoryInterface, DbClient {

    /**
     * Lazily injected config database, read here for applications, attribute definitions and
     * inspection template questions.
     */
    private val configDatabase: ConfigDatabase by injectDB()
    /**
     * Lazily injected work database holding the attachment, file and domain item tables that this
     * class reads and writes.
     */
    private val workDatabase: WorkDatabase by injectDB()

    /**
     * The query runs on the IO dispatcher; when no application row is found, the result is false.
     */
    override suspend fun supportsProjectDocuments(): Boolean {
        val app = withContext(Dispatchers.IO) {
            DatabaseUtil.safeExecuteAsOneOrNull(
                configDatabase.applicationQueries.getApplicationsById(
                    GlobalState.currentApplicationId ?: ""
                )
            )
        }
        return app?.supportsDocuments ?: false
    }

    /**
     * Runs as one transaction, so the attachment row and its file row are removed together.
     * Passing false lets it join a transaction that is already open. When no attachment matches
     * the item and field, the block returns early and nothing is deleted. The delete passes the
     * row's own status, so the status condition always matches the row just found.
     */
    override fun removeAttachmentAndFileEntry(relatedInternalId: Long, attributeDefinitionId: String) {
        workDatabase.transaction(false) {
            val attachment = DatabaseUtil.safeExecuteAsOneOrNull(
                workDatabase.attachmentQueries.findByAttributeDefinitionIdAndRelatedInternalId(
                    relatedInternalId, attributeDefinitionId
                )
            ) ?: return@transaction
            workDatabase.attachmentQueries.deleteByIdsAndStatus(
                internalIds = listOf(attachment.internalId),
                status = attachment.status
            )
            workDatabase.fileQueries.deleteByGlobalIds(listOf(attachment.fileGlobalId))
        }
    }

    /**
     * Builds a DRAFT attachment and its file row for a file that already exists on the device,
     * then stores both through insertAttachmentMetaData. The file is marked downloaded (SYNCED)
     * but not uploaded (UNSYNCED), because its content is local and has not been sent yet.
     */
    override suspend fun addNewAttachmentEntry(
        relatedInternalId:Long?,
        fileAbsolutePath: String,
        fileName: String,
        extension: String,
        attributeDefinitionId: String?,
        fileId: String?,
        description: String?

    ) {
        info("New Attachment (${fileName}) - $fileAbsolutePath ")

        val fileStorage = fileDependenciesHelper.fileStorage
        val fileSizeValue = fileStorage.getFileSize(fileAbsolutePath)
        // The new global id links the Attachment row to the File row created below.
        val fileGlobalId = Sequence.createGlobalId()
        val relatedDomainItem = DatabaseUtil.safeExecuteAsOneOrNull(
            workDatabase.domainItemQueries.findByInternalId(relatedInternalId ?: -1L)
        )
        var secondaryRelatedItemInternalId: Long? = null
        // Attachments on a case task also record the task's parent, the case, as a secondary
        // related item, so they can be reached from either one.
        if (relatedDomainItem != null && relatedDomainItem.relateditemtype == CASE_TASK_RELATED_ITEM_TYPE){
            secondaryRelatedItemInternalId =
                workDatabase.domainItemQueries.findParents(relatedInternalId ?: -1L)
                    .executeAsOneOrNull()?.internalid
        }
        // A null relatedInternalId is stored as Long.MIN_VALUE, so this column always holds a
        // value.
        val attachmentData = Attachment(
            Sequence.getNextVal(),
            fileGlobalId,
            fileId,
            relatedInternalId ?: Long.MIN_VALUE,
            attributeDefinitionId,
            1L,
            description,
            "DRAFT",
            AttachmentSyncStatus.UNSYNCED.ordinalValue,
            secondaryRelatedItemInternalId,
            null
        )

        // Only attachments bound to a field have an attribute definition; free attachments skip
        // the lookup.
        val attributeDefinitionEntity =
            if (attributeDefinitionId != null) {
                // The trailing block only logs; a missing definition just leaves the destination
                // folder null.
                DatabaseUtil.safeExecuteAsOneOrNull(configDatabase.attributeDefinitionQueries.findById(attributeDefinitionId)) {
                    info("Attribute definition not found for id: $attributeDefinitionId, this could be an attachment so it's not linked to an attribute definition")
                }
            } else {
                null
            }

        val attributeDefinitionData = attributeDefinitionEntity?.toAttributeDefinitionData()

        // The destination folder comes from the field's configuration, so attachments without a
        // field get no folderId.
        val folderDestination = attributeDefinitionData?.config?.destinationFolderId

        val contentType = fileStorage.getContentTypeForAttachment(fileAbsolutePath)

        // The display name joins the base name and the extension; for example, "report" and "pdf"
        // give "report.pdf". The size was read from storage before the insert.
        val file = File(
            contentType = contentType,
            downloaded = AttachmentSyncStatus.SYNCED.ordinalValue,
            filename = FileUtils.getFileNameForDB(fileAbsolutePath),
            folderId = folderDestination,
            applicationId = null,
            globalId = fileGlobalId,
            name = "$fileName.$extension",
            size = fileSizeValue,
            type = FileUtils.getAttachmentType(contentType).name,
            uploaded = AttachmentSyncStatus.UNSYNCED.ordinalValue,
            unityNotifiedStatus =  AttachmentSyncStatus.UNSYNCED.ordinalValue,
            lastModifiedDate = Clock.System.now().toEpochMilliseconds(),
            lastDownloadedDate = null,
            description = description

        )


        info("Updating new attachments data into tables. FileName - $fileName, Size - $fileSizeValue")
        // A single-entry map, so the same insert path is used as for server batches.
        insertAttachmentMetaData(mapOf(attachmentData to file))
    }

    /**
     * Saves the bitmap as a JPEG in the app's files directory and then registers it like any other
     * new attachment. The signature label becomes the description, and there is no server file id
     * yet.
     */
    override suspend fun addNewSignatureAttachmentEntry(
        attributeDefinitionId:String?,
        imageBitmap: ImageBitmap,
        relatedInternalId:Long?,
        externalid: String?,
        signatureLabel: String?
    ) {
        // The timestamp keeps repeated signatures for the same item apart. For external id "42",
        // the file is named "sig_42-<yyyyMMdd_HHmmss>.jpeg".
        val timeStamp: String = DateUtilsJvm.getCurrentTimestamp("yyyyMMdd_HHmmss")
        val imageFileName = "sig_$externalid-$timeStamp"

        val curDirectory = fileDependenciesHelper.fileStorage.getFilesDir()
        val absoluteFileName = fileDependenciesHelper.fileStorage.getFileAbsolutePath(curDirectory, "$imageFileName.jpeg")

        // The file must exist before addNewAttachmentEntry runs, because that method reads its
        // size and content type from disk.
        fileDependenciesHelper.fileStorage.saveFile(imageBitmap, absoluteFileName)

        addNewAttachmentEntry(
            relatedInternalId = relatedInternalId,
            fileAbsolutePath = absoluteFileName,
            fileName = imageFileName,
            extension = "jpeg",
            attributeDefinitionId = attributeDefinitionId,
            fileId = null,
            description = signatureLabel
        )
    }

    /**
     * Reconciles case and case-task attachments from the server with the local rows of both item
     * lists.
     */
    override fun persistCaseAttachments(
        caseDomainItemList: List<DomainItem>,
            caseTaskDomainItemList: List<DomainItem>,
            caseAttachmentList: List<ViewDataUploadFilesResult>
    ) {
        val caseDomainItemInternalIdList = caseDomainItemList.map { it.internalid }
        val caseTaskDomainItemInternalIdList = caseTaskDomainItemList.map { it.internalid }
        // Non-draft local attachments of cases and tasks are gathered into one mutable list,
        // because the transform step shrinks it.
        val localAttachments = (findDomainItemsAttachments(caseDomainItemInternalIdList).plus(findDomainItemsAttachments(caseTaskDomainItemInternalIdList))).toMutableList()
        // After this call, localAttachments holds only the local rows the server no longer lists.
        val availableAttachments = transformCaseAttachments(caseAttachmentList, localAttachments)
        // Task attachments carry their case's external id. It is matched, as a Long, against each
        // case item's external id to fill in the internal id of the case.
        availableAttachments.forEach{ avlAttachment ->
            if (avlAttachment.secondaryRelatedItemExternalId != null){
                caseDomainItemList.forEach { caseDomainItem ->
                    if (caseDomainItem.externalid.getLongOrNull() == avlAttachment.secondaryRelatedItemExternalId.getLongOrNull()){
                        avlAttachment.secondaryRelatedItemInternalId = caseDomainItem.internalid.getLongOrNull()
                    }
                }
            }
        }
        // Removal must follow the transform; if it ran before, rows the server still lists would
        // be deleted too.
        if (localAttachments.isNotEmpty()) {
            removeAttachmentAndFileEntries(localAttachments)
        }
        info("Pelnetix - Persist case attachments size- ${availableAttachments.size}")
        persistAttachmentsMetaData(availableAttachments = availableAttachments)
    }

    /**
     * Same flow as for cases: collect local non-draft attachments, convert the server list, delete
     * the local rows the server dropped, then persist.
     */
    override fun persistInspectionAttachments(
        allInspectionDomainItems: List<DomainItem>,
        inspectionAttachments: List<InspAttachment>
    ) {
        val inspectionDomainItemIds = allInspectionDomainItems.map { it.internalid }
        val localAttachments = findDomainItemsAttachments(inspectionDomainItemIds).toMutableList()
        // The inspection transform also binds attachments to fields through template questions.
        val availableAttachments = transformInspectionAttachments(inspectionAttachments, localAttachments)
        if (localAttachments.isNotEmpty()) {
            removeAttachmentAndFileEntries(localAttachments)
        }
        info("Pelnetix - Persist inspection attachments size- ${availableAttachments.size}")
        persistAttachmentsMetaData(availableAttachments = availableAttachments)
    }

    /**
     * Work order attachments use the same collect, transform, delete and persist order as the
     * other domain types.
     */
    override fun persistWorkOrderAttachments(
        allWorkOrderDomainItems: List<DomainItem>,
        woAttachments: List<WOAttachment>
    ) {
        val workOrderDomainItemIds = allWorkOrderDomainItems.map { it.internalid }
        val localAttachments = findDomainItemsAttachments(workOrderDomainItemIds).toMutableList()
        val availableAttachments = transformWorkOrderAttachments(woAttachments, localAttachments)
        if (localAttachments.isNotEmpty()) {
            removeAttachmentAndFileEntries(localAttachments)
        }
        info("Pelnetix - Persist workOrder attachments size- ${availableAttachments.size}")
        persistAttachmentsMetaData(availableAttachments = availableAttachments)
    }

    /**
     * Service request attachments follow the same reconcile order; the request id becomes the
     * related server id.
     */
    override fun persistServiceRequestAttachments(
        allServiceRequestDomainItems: List<DomainItem>,
        serviceRequestAttachments: List<ServiceRequestAttachment>
    ) {
        val serviceRequestDomainItemIds = allServiceRequestDomainItems.map { it.internalid }
        val localAttachments = findDomainItemsAttachments(serviceRequestDomainItemIds).toMutableList()
        val availableAttachments = transformServiceRequestAttachments(serviceRequestAttachments, localAttachments)
        if (localAttachments.isNotEmpty()) {
            removeAttachmentAndFileEntries(localAttachments)
        }
        info("Pelnetix - Persist Service Request attachments size- ${availableAttachments.size}")
        persistAttachmentsMetaData(availableAttachments = availableAttachments)
    }

    /**
     * Smart form attachments also carry the server file id as globalId for later download.
     */
    override fun persistSmartFormAttachments(
        allSmartFormDomainItem: List<DomainItem>,
        smartFormAttachments: List<FormAttachmentResponse>
    ) {
        val formDomainItemIds = allSmartFormDomainItem.map { it.internalid }
        val localAttachments = findDomainItemsAttachments(formDomainItemIds).toMutableList()
        val availableAttachments = transformSmartFormAttachments(smartFormAttachments, localAttachments)
        if (localAttachments.isNotEmpty()) {
            removeAttachmentAndFileEntries(localAttachments)
        }
        info("Persist smart form attachments size- ${availableAttachments.size}")
        persistAttachmentsMetaData(availableAttachments = availableAttachments)
    }

    /**
     * Emits a fresh list each time the attachment query's tables change, and maps rows to domain
     * models on the Default dispatcher. domainItemStatus is not read.
     */
    override fun getDomainItemAttachments(
        domainItemInternalId: Long,
        domainItemStatus: String?
    ): Flow<List<AttachmentDomainModel>> = workDatabase.attachmentQueries
        .attachmentsByRelatedInternalId(domainItemInternalId)
        .asFlow()
        .mapToList(Dispatchers.Default)
        .map { attachments -> attachments.map { it.transformToDomainModel() } }

    /**
     * Runs once rather than as a flow and returns the internal ids of the item's attachments
     * stored for one field.
     */
    override fun getDomainItemFieldSpecificAttachmentIds(
        domainItemInternalId: Long,
        attributeDefinitionId: String
    ): List<Long> =
        workDatabase.attachmentQueries.attachmentIdByRelatedInternalIdAndAttributeId(
            domainItemInternalId,
            attributeDefinitionId
        ).executeAsList()

    /**
     * Uses the same query and mapping as getDomainItemAttachments, so it emits all attachments of
     * the item, not a filtered subset.
     */
    override fun getDomainItemSignatureAttachments(
        domainItemInternalId: Long,
        domainItemStatus: String?
    ): Flow<List<AttachmentDomainModel>> = workDatabase.attachmentQueries
        .attachmentsByRelatedInternalId(domainItemInternalId)
        .asFlow()
        .mapToList(Dispatchers.Default)
        .map { attachments -> attachments.map { it.transformToDomainModel() } }

    /**
     * Download status is stored on the file row, which is reached through the attachment's
     * fileGlobalId. A missing attachment or a null status leaves everything unchanged.
     */
    override fun updateAttachmentSyncStatus(internalId: Long, downloaded: AttachmentSyncStatus?) {
        val attachmentRow =
            DatabaseUtil.safeExecuteAsOneOrNull(workDatabase.attachmentQueries.findByInternalId(internalId))
        val fileGlobalId = attachmentRow?.fileGlobalId
        if (fileGlobalId != null && downloaded != null) {
            info("Updating Attachment Status - $fileGlobalId - $downloaded")
            workDatabase.fileQueries.updateDownloadedStatus(downloaded.ordinalValue, fileGlobalId)
        }
    }

    /**
     * Writes the download status together with size, content type and type onto the linked file
     * row. It does nothing when the attachment is not found.
     */
    override fun updateFileDetails(internalId: Long, downloadedStatus: Long, size: Long?, contentType: String?, type: String?){
        val attachmentRow =
            DatabaseUtil.safeExecuteAsOneOrNull(workDatabase.attachmentQueries.findByInternalId(internalId))
        val fileGlobalId = attachmentRow?.fileGlobalId
        if (fileGlobalId != null) {
            info("Updating Attachment Status and Other Rows- $fileGlobalId - $downloadedStatus")
            workDatabase.fileQueries.updateDownloadedFileData(downloadedStatus, size, contentType, type, fileGlobalId)
        }
    }

    override fun getDependencyHelper(): FileDependenciesHelperInterface = fileDependenciesHelper

    /**
     * Returns null when the domain item repository finds no item for the id.
     */
    override fun getAttachmentRelatedItem(relatedItemId: Long): DomainItemData? {
        return domainItemRepository.findDomainItem(relatedItemId)?.domainItem
    }

    /**
     * Drops the item's unsaved edits: DRAFT attachment rows are deleted, and COMPLETE ones stay. A
     * draft's file row is deleted only when no COMPLETE attachment points at the same global id.
     * For example, with COMPLETE on file G1, and drafts on G1 and G2, both draft rows go but only
     * file G2 is deleted.
     */
    override fun discardAttachments(domainItemInternalId: Long) {
        val allAttachments = workDatabase
            .attachmentQueries
            .findByRelatedInternalIds(listOf(domainItemInternalId))
            .executeAsList()
        val allCompletedAttachmentGlobalIds = allAttachments
            .filter { it.status == "COMPLETE" }
            .map { it.fileGlobalId }
        val allDraftedAttachments = allAttachments
            .filter { it.status == "DRAFT" }
        val ids = allDraftedAttachments.map { it.internalId }
        val files =
            allDraftedAttachments
                .map { it.globalId }
                .filter {
                    !allCompletedAttachmentGlobalIds.contains(it)
                }

        info("Discarding Attachments - ${allDraftedAttachments.map { "${it.globalId} Name-${it.filename}" }}")
        info("Discarding Files - $files")
        // Both deletes share one transaction; the file delete is skipped when the list is empty.
        workDatabase.transaction(false) {
            workDatabase.attachmentQueries
                .deleteByIdsAndStatus(
                    internalIds = ids,
                    status = "DRAFT"
                )
            if (files.isNotEmpty()) {
                workDatabase.fileQueries.deleteByGlobalIds(files)
            }
        }
        // Hands the drafts to the inherited two-argument discardAttachments on a new IO scope
        // after the rows are gone. This method does not wait for it. The qualified this is needed
        // because, inside launch, plain this is the coroutine scope.
        CoroutineScope(Dispatchers.IO).launch {
            this@AttachmentRepository.discardAttachments(allDraftedAttachments, allCompletedAttachmentGlobalIds)
        }
    }

    /**
     * Soft delete: the row is kept but set inactive and back to DRAFT, and its file is marked
     * RESYNC_REQUIRED for upload. Nothing changes unless exactly one row has this internal id.
     */
    override fun markAsDeletedAttachment(relatedInternalId: Long?, internalId: Long) {
        workDatabase.transaction(false) {
            val attachment = workDatabase.attachmentQueries.findByInternalId(internalId = internalId).executeAsList()
            if (attachment.size == 1){
                val att = attachment.first().copy(
                    active = 0L,
                    status = "DRAFT"
                )
                // updateOrInsert writes the copied row back under the same internal id.
                workDatabase.attachmentQueries.updateOrInsert(att)

                //mark file as resync required
                val attachedFile = DatabaseUtil.safeExecuteAsOneOrNull(
                    workDatabase.fileQueries.findByGlobalId(
                        att.fileGlobalId
                    )
                )
                if (attachedFile != null) {
                    workDatabase.fileQueries.updateOrInsert(attachedFile.copy(uploaded = AttachmentSyncStatus.RESYNC_REQUIRED.ordinalValue))
                }
            }

        }
    }

    /**
     * To do
     * Implement Flow in this function
     */
    private fun persistAttachmentsMetaData(
        availableAttachments: List<AvailableAttachment>,
        isHistoricForm: Boolean = false
    ) {
        // Collects every new or changed attachment with its file row, so all of them are written
        // by a single insertAttachmentMetaData call at the end.
        val tableAttachmentsToFile = mutableMapOf<Attachment, File>()
        availableAttachments.forEach { availableAttachment ->
            val relatedDomainItem = if (!isHistoricForm) {
                // The related item is the COMPLETE domain item whose server id equals relatedId.
                // Server entries whose item is not stored locally are skipped with a warning.
                val relatedOfflineForm = domainItemRepository.getDomainItemByServerIdAndStatus(
                    availableAttachment.relatedId,
                    "COMPLETE"
                )

                relatedOfflineForm?.apply {
                    // A blank relatedFormDefinitionId is filled from the item's domain item type
                    // in the config cache.
                    if (availableAttachment.relatedFormDefinitionId.isBlank()) {
                        val domainItemType =
                            configCache.domainItemTypeCache.get(domainitemtype_id)
                        domainItemType?.formdefinition?.apply {
                            availableAttachment.relatedFormDefinitionId = this
                        }
                    }
                }?.internalid

            } else {
                // With isHistoricForm set, each entry leaves the loop here, so the map stays
                // empty.
                return@forEach
            }

            if (relatedDomainItem == null) {
                warn("Failed to find offline form for attachment that server sent to us: $availableAttachment")
                return@forEach
            }

            // Existing rows are matched by server id together with the form's internal id, so the
            // same server id under another form counts as new.
            val attachment = DatabaseUtil.safeExecuteAsOneOrNull(
                workDatabase.attachmentQueries.findByServerIdAndFormId(
                    availableAttachment.serverId,
                    relatedDomainItem
                )
            )

            // New attachment: it takes the form's internal id, and its file row comes from
            // getAttachmentFile. A null file means no pair is queued.
            if (attachment == null) {
                availableAttachment.relatedInternalId = relatedDomainItem
                val newAttachment = availableAttachment.transformToAttachment()
                info("Creating new attachment: $newAttachment")
                val file = getAttachmentFile(availableAttachment, newAttachment)
                if(file != null)
                    tableAttachmentsToFile[newAttachment] = file
            } else {
                val attachmentFile = DatabaseUtil.safeExecuteAsOneOrNull(
                    workDatabase.fileQueries.findByGlobalId(
                        attachment.fileGlobalId
                    )
                )
                // An existing attachment is rewritten only when something differs. A changed file
                // name or field triggers a full merge, and a changed description alone updates
                // just the description on both rows. When the file row is missing, nothing is
                // queued.
                if (attachmentFile != null) {
                    if (attachmentFile.name != availableAttachment.title ||
                        attachment.attributeDefinitionId != availableAttachment.attributeDefinitionId
                    ) {
                        info("Updating attachment: $attachment")
                        merge(availableAttachment, attachment, attachmentFile, tableAttachmentsToFile)
                    }else if(attachmentFile.description != availableAttachment.description) {
                        tableAttachmentsToFile[attachment.copy(description = availableAttachment.description)] = attachmentFile.copy(description = availableAttachment.description)
                    }
                }
            }
        }
        insertAttachmentMetaData(tableAttachmentsToFile)
    }

    /**
     * Draft rows are left out, so sync never deletes or overwrites local edits that have not been
     * sent.
     */
    private fun findDomainItemsAttachments(domainItemInternalIds: List<Long>): List<AttachmentDomainModel> {
        val domainItemAttachmentList = workDatabase.attachmentQueries.findByRelatedInternalIds(domainItemInternalIds)
            .executeAsList()
            .map { it.transformToDomainModel() }
        return domainItemAttachmentList.filter { it.status != "DRAFT" }
    }

    /**
     * Returns the file row to store for a new server attachment, or null when the existing row
     * needs no change.
     */
    private fun getAttachmentFile(availableAttachment:AvailableAttachment, attachment: Attachment) : File?{
        val storage = fileDependenciesHelper.fileStorage
        val attachmentFile = DatabaseUtil.safeExecuteAsOneOrNull(
            workDatabase.fileQueries.findByGlobalId(
                attachment.fileGlobalId
            )
        )
        val localFilename: String
        val fileName: String?
        var file: File? = null
        //if we don't find file metadata we need to create new one!?!
        if (attachmentFile == null) {
            localFilename = storage.getFileAbsolutePath(storage.getFilesDir(), attachment.fileGlobalId + "-" + availableAttachment.name)
            fileName = FileUtils.getFileNameForDB(localFilename)
            var type = availableAttachment.contentType
            // A blank content type is kept as the type. Otherwise the MIME prefix decides:
            // "image/png" gives "photo", "video/mp4" gives "video", and any other value gives
            // "other".
            if (availableAttachment.contentType.isNotBlank()) {
                type = if (availableAttachment.contentType.startsWith("image/"))  {
                    "photo"
                } else if (availableAttachment.contentType.startsWith("video/")) {
                    "video"
                } else {
                    "other"
                }
            }
            file = File(
                contentType = availableAttachment.contentType,
                downloaded = AttachmentSyncStatus.UNSYNCED.ordinalValue,
                filename = fileName,
                folderId = null,
                applicationId = null,
                globalId = attachment.fileGlobalId,
                name = availableAttachment.title.trim(),
                size = availableAttachment.size,
                type = type,
                uploaded = AttachmentSyncStatus.UNSYNCED.ordinalValue,
                unityNotifiedStatus = availableAttachment.syncStatus,
                lastModifiedDate = Clock.System.now().toEpochMilliseconds(),
                lastDownloadedDate = Clock.System.now().toEpochMilliseconds(),
                description = availableAttachment.description
            )

        }
        //check is file from server same as one that we have locally
        else if ((attachmentFile.size == null || attachmentFile.size != availableAttachment.size) &&
            attachmentFile.downloaded == AttachmentSyncStatus.SYNCED.ordinalValue
        ) {
            // The upload state decides whether a download may replace the local copy.
            file = when {
                attachmentFile.uploaded == AttachmentSyncStatus.SYNCED.ordinalValue -> {
                    /*
                    file is changed at the server and now we need to download new version to replace our local one
                    */
                    attachmentFile.copy(
                        downloaded = AttachmentSyncStatus.RESYNC_REQUIRED.ordinalValue
                    )
                }

                attachmentFile.uploaded == AttachmentSyncStatus.RESYNC_REQUIRED.ordinalValue -> {
                    /*
                    Client has local changes to attachment, keep the local copy
                    */
                    info("\"Client has local changes to attachment, we won't download attachment form server and overwrite our local changes: $attachmentFile")
                    attachmentFile
                }

                else -> {
                    /*
                    We shouln't be here!
                    This only means that we have file locally which was never synced with the server but the server is giving
                    us another version of the file!?!?!?
                     */
                    warn("Client local copy of file which was never uploaded, but server is providing us with new copy of same file!?! $attachmentFile")
                    attachmentFile
                }
            }
        }
        return file
    }

    /**
     * Rewrites an existing attachment and its file from the server entry and queues the pair in
     * tableAttachmentsToFile. When the server ids differ, it logs and queues nothing.
     */
    private fun merge(
        availableAttachment: AvailableAttachment,
        attachment: Attachment,
        attachmentFile: File,
        tableAttachmentsToFile:MutableMap<Attachment, File>
    ) {
        if (availableAttachment.serverId != attachment.serverId) {
            errorLog("Attempt to merge available attachment with different global id: $availableAttachment local attachment: $attachment")
            return
        }
        var finalFilename = attachmentFile.filename
        val finalTitle = availableAttachment.title.trim()
        // A file that is neither downloaded nor downloading gets its local path rebuilt from
        // "<fileGlobalId>-<trimmed name>". A file already on disk keeps its path.
        if(attachmentFile.downloaded != AttachmentSyncStatus.SYNCED.ordinalValue &&
            attachmentFile.downloaded != AttachmentSyncStatus.DOWNLOADING.ordinalValue) {
            val storage = fileDependenciesHelper.fileStorage
            val localFilename = storage.getFileAbsolutePath(storage.getFilesDir(), attachment.fileGlobalId + "-" + availableAttachment.name.trim())
            finalFilename = FileUtils.getFileNameForDB(localFilename)
        }
        // mark for resync if server changed attachment size
        var finalSize = attachmentFile.size
        var finalSyncStatus = attachmentFile.downloaded
        // A null or different size takes the server value and forces a new download. For example,
        // a local size of 2048 and a server size of 0 give size 0 and RESYNC_REQUIRED.
        if (attachmentFile.size == null || availableAttachment.size != attachmentFile.size) {
            finalSize = availableAttachment.size
            finalSyncStatus = AttachmentSyncStatus.RESYNC_REQUIRED.ordinalValue
        }
        // The file row takes the server's content type, the trimmed title and the description,
        // along with the computed path, size and status.
        val updatedFile = attachmentFile.copy(
            contentType = availableAttachment.contentType,
            downloaded = finalSyncStatus,
            filename = finalFilename,
            name = finalTitle,
            size = finalSize,
            description = availableAttachment.description
        )
        val description  = availableAttachment.description
        // The attachment row takes the server's field binding and description.
        val updatedAttachment = attachment.copy(
            attributeDefinitionId = availableAttachment.attributeDefinitionId,
            description = description
        )
        tableAttachmentsToFile[updatedAttachment] = updatedFile
    }


    /**
     * Converts server case documents into AvailableAttachment entries. It also removes from
     * localAttachments each local row whose serverId equals a relDocsId the server still sends.
     * For example, local server ids "10" and "11" against server relDocsIds 10 and 12 leave only
     * "11" for the caller to delete, while 12 becomes a new attachment.
     */
    private fun transformCaseAttachments(
        caseAttachments: List<ViewDataUploadFilesResult>,
        localAttachments: MutableList<AttachmentDomainModel>
    ): MutableList<AvailableAttachment> {
        val availableAttachments: MutableList<AvailableAttachment> = mutableListOf()
        val commonAttachmentIdsInLocalAndServer = mutableListOf<String>()
        val attachmentsToDelete = localAttachments.mapNotNull { it.serverId }

        caseAttachments.forEach { attachment ->
            getFilename(attachment.name)?.let { fileName ->
                val relatedId = attachment.relDocsId.toString()
                val caObjectId = attachment.caObjectId.getLongOrDefault()
                val caTaskId = attachment.caTaskId.getLongOrDefault()
                // Matches are only gathered during the loop; the local list is changed after the
                // loop ends.
                if (attachmentsToDelete.isNotEmpty() && attachmentsToDelete.contains(relatedId)) {
                    commonAttachmentIdsInLocalAndServer.add(relatedId)
                }
                availableAttachments.add(
                    AvailableAttachment(
                        name = fileName,
                        title = attachment.title ?: fileName,
                        serverId = attachment.relDocsId.getStringOrDefault(),
                        contentType = "",
                        size = 0,
                        relatedId = if(caTaskId > 0) caTaskId.getStringOrDefault() else  caObjectId.getStringOrDefault(),
                        relatedFormDefinitionId = "",
                        relatedInternalId = 0,
                        syncStatus = AttachmentSyncStatus.DONT_AUTO_DOWNLOAD.ordinalValue,
                        description = "",
                        secondaryRelatedItemExternalId = if(caTaskId > 0) attachment.caObjectId else  null
                    )
                )
            }
        }

        if (commonAttachmentIdsInLocalAndServer.isNotEmpty()) {
            localAttachments.removeAll { commonAttachmentIdsInLocalAndServer.contains(it.serverId) }
        }

        return availableAttachments
    }

    /**
     * Converts inspection attachments and removes, from localAttachments, the local rows whose
     * serverId the server still sends.
     */
    private fun transformInspectionAttachments(
        inspectionAttachments: List<InspAttachment>,
        localAttachments: MutableList<AttachmentDomainModel>
    ): MutableList<AvailableAttachment> {
        val availableAttachments: MutableList<AvailableAttachment> = mutableListOf()
        val commonAttachmentIdsInLocalAndServer = mutableListOf<String>()
        val attachmentsToDelete = localAttachments.mapNotNull { it.serverId }

        inspectionAttachments.forEach { attachment ->
            getFilename(attachment.attachment)?.let { fileName ->
                val relatedId = attachment.id.toString()
                var attributeDefinitionId: String? = null
                // When a question is found, its attribute definition binds the attachment to that
                // field. For example, question id 7 is looked up as -7. Without a question, the
                // attachment has no field.
                attachment.inspQuestionId?.let { questionId ->
                    // Template questions are stored under the negated inspection question id
                    val question = DatabaseUtil.safeExecuteAsOneOrNull(
                        configDatabase.pelnetixTemplateQuestionsQueries
                            .findByQuestionId((-questionId).toLong())
                    )
                    attributeDefinitionId = question?.attributeDefinitionId
                }
                if (attachmentsToDelete.isNotEmpty() && attachmentsToDelete.contains(relatedId)) {
                    commonAttachmentIdsInLocalAndServer.add(relatedId)
                }
                availableAttachments.add(
                    AvailableAttachment(
                        name = fileName,
                        title = attachment.title.orEmpty().ifEmpty {
                            fileName
                        },
                        serverId = attachment.id.toString(),
                        contentType = "",
                        size = 0,
                        relatedId = attachment.inspectionId?.toString() ?: "",
                        relatedFormDefinitionId = "",
                        relatedInternalId = 0,
                        syncStatus = AttachmentSyncStatus.DONT_AUTO_DOWNLOAD.ordinalValue,
                        description = attachment.description,
                        attributeDefinitionId = attributeDefinitionId
                    )
                )
            }
        }
        if (commonAttachmentIdsInLocalAndServer.isNotEmpty()) {
            localAttachments.removeAll { commonAttachmentIdsInLocalAndServer.contains(it.serverId) }
        }

        return availableAttachments
    }

    /**
     * Converts work order attachments; the local rows whose ids the server still sends are removed
     * from localAttachments, so the caller keeps them.
     */
    private fun transformWorkOrderAttachments(
        woAttachments: List<WOAttachment>,
        localAttachments: MutableList<AttachmentDomainModel>
    ): MutableList<AvailableAttachment> {
        val availableAttachments: MutableList<AvailableAttachment> = mutableListOf()
        val commonAttachmentIdsInLocalAndServer = mutableListOf<String>()
        val attachmentsToDelete = localAttachments.mapNotNull { it.serverId }

        woAttachments.forEach { attachment ->
            getFilename(attachment.attachment)?.let { fileName ->
                val attachmentId = attachment.id.toString()
                if (attachmentsToDelete.isNotEmpty() && attachmentsToDelete.contains(attachmentId)) {
                    commonAttachmentIdsInLocalAndServer.add(attachmentId)
                }
                availableAttachments.add(
                    AvailableAttachment(
                        name = fileName,
                        title = attachment.title.orEmpty().ifEmpty {
                            fileName
                        },
                        serverId = attachment.id.toString(),
                        contentType = "",
                        size = 0,
                        relatedId = attachment.workOrderId ?: "",
                        relatedFormDefinitionId = "",
                        relatedInternalId = 0,
                        syncStatus = AttachmentSyncStatus.DONT_AUTO_DOWNLOAD.ordinalValue,
                        description = attachment.description
                    )
                )
            }
        }

        if (commonAttachmentIdsInLocalAndServer.isNotEmpty()) {
            localAttachments.removeAll { commonAttachmentIdsInLocalAndServer.contains(it.serverId) }
        }

        return availableAttachments
    }

    /**
     * Converts service request attachments and removes, from localAttachments, the local rows the
     * server still sends.
     */
    private fun transformServiceRequestAttachments(
        serviceRequestAttachments: List<ServiceRequestAttachment>,
        localAttachments: MutableList<AttachmentDomainModel>,
    ): MutableList<AvailableAttachment> {
        val availableAttachments: MutableList<AvailableAttachment> = mutableListOf()
        val commonAttachmentIdsInLocalAndServer = mutableListOf<String>()
        val attachmentsToDelete = localAttachments.mapNotNull { it.serverId }

        serviceRequestAttachments.forEach { attachment ->
            getFilename(attachment.attachment)?.let { fileName ->
                val attachmentId = attachment.id.toString()
                if (attachmentsToDelete.isNotEmpty() && attachmentsToDelete.contains(attachmentId)) {
                    commonAttachmentIdsInLocalAndServer.add(attachmentId)
                }
                availableAttachments.add(
                    AvailableAttachment(
                        name = fileName,
                        title = attachment.title.orEmpty().ifEmpty {
                            fileName
                        },
                        serverId = attachment.id.toString(),
                        contentType = "",
                        size = 0,
                        relatedId = attachment.requestId?.toString() ?: "",
                        relatedFormDefinitionId = "",
                        relatedInternalId = 0,
                        syncStatus = AttachmentSyncStatus.DONT_AUTO_DOWNLOAD.ordinalValue,
                        description = attachment.description
                    )
                )
            }
        }

        if (commonAttachmentIdsInLocalAndServer.isNotEmpty()) {
            localAttachments.removeAll { commonAttachmentIdsInLocalAndServer.contains(it.serverId) }
        }

        return availableAttachments
    }

    /**
     * Form attachments are matched to their form by the form's server id (relatedId); the file's
     * global id is the one the attachment file is downloaded by.
     */
    private fun transformSmartFormAttachments(
        smartFormAttachments: List<FormAttachmentResponse>,
        localAttachments: MutableList<AttachmentDomainModel>,
    ): MutableList<AvailableAttachment> {
        val availableAttachments: MutableList<AvailableAttachment> = mutableListOf()
        // Ids come from every server entry, including entries skipped below for a null file name,
        // so those entries still protect their local rows.
        val serverAttachmentIds = smartFormAttachments.mapNotNull { it.id }
        smartFormAttachments.forEach { attachment ->
            getFilename(attachment.fileName)?.let { fileName ->
                availableAttachments.add(
                    AvailableAttachment(
                        name = fileName,
                        title = fileName,
                        serverId = attachment.id.orEmpty(),
                        contentType = "",
                        size = 0,
                        relatedId = attachment.relatedId.orEmpty(),
                        relatedFormDefinitionId = "",
                        globalId = attachment.fileId.orEmpty(),
                        relatedInternalId = 0,
                        syncStatus = AttachmentSyncStatus.DONT_AUTO_DOWNLOAD.ordinalValue,
                        description = attachment.description
                    )
                )
            }
        }
        // Local attachments the server still lists are kept; the rest are removed by the caller.
        localAttachments.removeAll { serverAttachmentIds.contains(it.serverId) }
        return availableAttachments
    }

    /**
     * Keeps the text after the last backslash and then after the last slash, so both path styles
     * reduce to the bare name. For example, "dir\\sub/photo.jpg" gives "photo.jpg". A null path
     * gives null.
     */
    private fun getFilename(filePath: String?) = filePath?.substringAfterLast("\\")?.substringAfterLast("/")

    /**
     * Maps a joined attachment and file row into the domain model. The stored status numbers are
     * turned into AttachmentSyncStatus values, and the file path is resolved through storage.
     */
    private fun FindByRelatedInternalIds.transformToDomainModel(): AttachmentDomainModel {
        return AttachmentDomainModel(
           attachmentId =  this.internalId,
            fileGlobalId = this.fileGlobalId,
            serverId = this.serverId,
            relatedItemInternalId = this.relatedItemInternalId,
            attributeDefinitionId = this.attributeDefinitionId,
            active = this.active,
            description = this.description ,
            status = this.status,
            contentType = this.contentType,
            downloaded = AttachmentSyncStatus.from(this.downloaded),
            filePath = FileUtils.getFilePathFromDB(this.filename ?: "", fileDependenciesHelper.fileStorage, type, this.serverId),
            folderId = folderId,
            applicationId = applicationId,
            filename = this.filename,
            name = name,
            size = size,
            type = FileUtils.getAttachmentType(contentType),
            unityNotifiedStatus = unityNotifiedStatus,
            uploaded = AttachmentSyncStatus.from(uploaded),
            isEditable =  if ((serverId == "EB" && unitynotifiedstatus == AttachmentSyncStatus.SYNCED.ordinalValue)) false else true,
            secondaryRelatedItemInternalId = secondaryRelatedItemInternalId
        )
    }
}
