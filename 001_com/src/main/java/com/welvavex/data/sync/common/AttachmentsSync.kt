/*
 * Keeps local attachment rows and the server in step in both directions. A push first gathers
 * inactive rows and rows flagged for resync that already have a server id, and sends delete calls
 * grouped by the related item's source type. It then uploads each unsynced attachment whose item's
 * source is an activity, picking the add call by the item's type source. It writes the returned
 * server id and file name back to the Attachment and File tables in one transaction. For
 * inspection, work order and service request uploads, the returned record goes through an update
 * helper that may send the local title and description. A download marks the row DOWNLOADING,
 * picks a download call from the item type's classification, saves the bytes in the files
 * directory and records size, content type and kind, or resets the row to UNSYNCED when nothing
 * usable came back.
 */
package com.welvavex.data.sync.common

import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.PelnetixClassifications
import com.welvavex.data.repository.getPelnetixCurrentClassification
import com.welvavex.data.repository.attachments.AttachmentDomainModel
import com.welvavex.data.repository.attachments.AttachmentRepositoryInterface
import com.welvavex.data.repository.attachments.AttachmentSyncStatus
import com.welvavex.data.repository.attachments.FileUtils
import com.welvavex.data.repository.domainitem.DomainItemConstants
import com.welvavex.data.repository.domainitem.DomainItemData
import com.welvavex.data.sync.cityworkssync.PelnetixDomainItemSource
import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface
import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import com.welvavex.kmp.pelnetix.api.models.attachment.InspAttachment
import com.welvavex.kmp.pelnetix.api.models.attachment.ServiceRequestAttachment
import com.welvavex.kmp.pelnetix.api.models.attachment.WOAttachment
import com.welvavex.kmp.util.ValueUtils
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import com.welvavex.kmp.util.warn
import com.welvavex.presenter.map.MapRepository
import com.welvavex.storage.FileDependenciesHelperInterface
import com.welvavex.work.WorkDatabase
import kotlinx.datetime.Clock
import tables.Attachment
import tables.File
import tables.FindAttachmentsToUpload
import tables.FindByRelatedInternalIdAndStatusAndActive
import tables.FindInactiveAttachments
import tables.FindPendingUploadByFile
import unnamed.FILE_PATH_SEPARATOR

/**
 * Pushes local attachment changes to Pelnetix and downloads attachment files into local storage.
 * It keeps the Attachment and File tables in step with the server.
 */
class AttachmentsSync(
    private val attachmentRepositoryInterface: AttachmentRepositoryInterface,
    private val fileDependenciesHelper: FileDependenciesHelperInterface,
    private val pelnetixService: PelnetixServiceInterface,
    private val configCacheInterface: ConfigCacheInterface,
    private val mapRepository: MapRepository,
) : AttachmentSyncInterface, DbClient {

    /**
     * Database handle supplied through the DbClient injection delegate. Every attachment and file
     * query here goes through it, as does the write-back transaction after an upload.
     */
    private val workDatabase: WorkDatabase by injectDB()

    /**
     * The pelnetixService parameter shadows the constructor property. Uploads and deletes in this
     * push go through the argument, while the update helpers for inspection, work order and
     * service request attachments use the constructor property.
     */
    override suspend fun activitiesAttachmentPush(pelnetixService: PelnetixServiceInterface) {
        // The whole push, deletes included, sits in one try that logs and swallows any Throwable.
        // A failure in one call ends the rest of the pass. Rows already written back keep their
        // synced state, and the rest stay unsynced for a later push.
        try {
            // Push the attachments to pelnetix
            val fileStorage = fileDependenciesHelper.fileStorage

            // Deletes run before the upload query, so removals are sent even when nothing is
            // waiting to upload. An exception thrown here means no uploads happen in this pass.
            deletePelnetixAttachments(pelnetixService)

            // Rows are chosen by the UNSYNCED ordinal together with the status string COMPLETE.
            val attachmentsToAdd = workDatabase.attachmentQueries.findAttachmentsToUpload(
                AttachmentSyncStatus.UNSYNCED.ordinalValue,
                "COMPLETE",
            ).executeAsList()

            // Group attachments by domainItemId
            val domainItemIdToAttachmentData =
                attachmentsToAdd.groupBy { it.relatedItemInternalId }
            // The count is logged before grouping, so it covers attachments that later turn out
            // not to qualify.
            info("Uploading attachments total size - ${attachmentsToAdd.size}")

            // Grouping means the related item lookup and the source check run once per item rather
            // than once per attachment. For example, five attachments spread over two items cause
            // two lookups.
            domainItemIdToAttachmentData.forEach { (domainItemInternalId, attachmentsQueryData) ->
                val attachmentsToAdd = attachmentsQueryData.map { it.transformToDomainModel() }

                // When the related item cannot be found, the whole group is passed over without a
                // log line and its rows stay unsynced.
                val relatedDomainItem =
                    attachmentRepositoryInterface.getAttachmentRelatedItem(domainItemInternalId)
                if (relatedDomainItem != null) {
                    // Only items whose source is PELNETIX_ACTIVITY are pushed. Attachments of
                    // other items are left untouched.
                    val isPelnetixActivity =
                        configCacheInterface.domainItemTypeSourceCache.get(relatedDomainItem.domainitemtype_id) ==
                            DomainItemConstants.Companion.DomainItemSource.PELNETIX_ACTIVITY

                    // Only this source check decides whether to push. The choice of add call
                    // further down uses a different cache, pelnetixDomainItemTypeSourceCache.
                    if (isPelnetixActivity) {
                        // get updated existing attachments related to the domain item in complete status
                        val existingAttachments =
                            workDatabase.attachmentQueries.findByRelatedInternalIdAndStatusAndActive(
                                relatedDomainItem.internalid,
                                "COMPLETE",
                            )
                                .executeAsList().map { it.transformToDomainModel() }

                        // Inside this loop, return@forEach moves on to the next attachment of the
                        // same item and does not leave the item.
                        attachmentsToAdd.forEach { newAttachment ->
                            var attributeId: Int? = null
                            // attributeId is set only for attachments bound to an attribute
                            // definition. A missing config or a missing server id becomes an empty
                            // string, and toIntOrNull turns that into null; a non-numeric id also
                            // gives null. Only the inspection add call receives it.
                            newAttachment.attributeDefinitionId?.let {
                                val attributeConfig =
                                    configCacheInterface.attributeDefinitionDataByIdCache.get(it)
                                // For example, a serverId of "42" gives 42, while "A7" or a
                                // missing config gives null.
                                attributeId = (attributeConfig?.config?.serverId ?: "").toIntOrNull()
                            }

                            // The item's externalid is used as the server id of the activity. A
                            // null or non-numeric value sends the attachment to the warning branch
                            // below.
                            val activityServerId =
                                relatedDomainItem.externalid?.toIntOrNull()

                            // proceed only if the file path and the activity server id are known
                            if (!newAttachment.filePath.isNullOrEmpty() &&
                                activityServerId != null
                            ) {

                                // The rename runs before the bytes are read, because a signature
                                // file is moved to its new path and has to be read from there. If
                                // a later call fails, the file has already been moved.
                                val (filePath, attachmentName) = getRenamedFileIfSignature(
                                    relatedDomainItem,
                                    newAttachment.filePath,
                                    newAttachment.name,
                                )

                                // The whole file is loaded into memory before upload; an unreadable
                                // file is skipped and its row stays unsynced.
                                val fileBytes =
                                    fileStorage.getFileByteArray(filePath) ?: return@forEach

                                // A null or unlisted source falls to the else branch of the when
                                // below. Nothing is uploaded and the row stays unsynced.
                                val domainItemTypeSource = configCacheInterface.pelnetixDomainItemTypeSourceCache.get(relatedDomainItem.domainitemtype_id)

                                // signatures are titled with their renamed file name
                                val title =
                                    if (newAttachment.name.startsWith("sig_")) attachmentName else newAttachment.name

                                // The four branches differ in the name they send. The case, case
                                // task and inspection branches send the renamed attachmentName,
                                // while the work order and service request branches send the
                                // stored newAttachment.name.
                                when (domainItemTypeSource) {
                                    // The case add call answers with a list. Each entry writes to
                                    // the same local row, so when several entries come back, the
                                    // last entry's relDocsId and name are the ones kept.
                                    PelnetixDomainItemSource.PELNETIX_CASE -> {
                                        val addCaseAttachmentResponse =
                                            pelnetixService.addCaseAttachment(
                                                caseId = activityServerId,
                                                documentBytes = fileBytes,
                                                contentType = newAttachment.contentType.orEmpty(),
                                                attachmentName = attachmentName,
                                            )
                                        // A null value from a failed call writes nothing. The row
                                        // keeps its unsynced state and is picked up again on the
                                        // next push.
                                        addCaseAttachmentResponse.value?.let { attachmentsList ->
                                            val attachmentsData =
                                                ValueUtils.getListOrEmpty(attachmentsList)
                                            info("Uploaded Case attachment - ${relatedDomainItem.externalid} path - ${newAttachment.filePath}")
                                            attachmentsData.forEach { attachmentData ->
                                                val attachmentName =
                                                    attachmentData.url?.substringAfterLast("\\")
                                                        ?.substringAfterLast("/").orEmpty()
                                                updateAttachmentDataAndFile(
                                                    newAttachment,
                                                    attachmentData.relDocsId.toString(),
                                                    attachmentName,
                                                )
                                            }
                                        }
                                    }

                                    // caObjectId is read from the item's "caObjectId" field
                                    // through getLongOrDefault, then narrowed to Int with toInt
                                    // for the call.
                                    PelnetixDomainItemSource.PELNETIX_CASE_TASK -> {
                                        val caObjectId = ValueUtils.getLongOrDefault(relatedDomainItem.get("caObjectId"))
                                        val addCaseTaskAttachmentResponse =
                                            pelnetixService.addCaseTaskAttachment(
                                                caseId = activityServerId,
                                                caObjectId = caObjectId.toInt(),
                                                documentBytes = fileBytes,
                                                contentType = newAttachment.contentType.orEmpty(),
                                                attachmentName = attachmentName,
                                            )
                                        // Same handling as the case branch: every returned entry
                                        // writes to this one local row, and a null value leaves
                                        // the row unsynced.
                                        addCaseTaskAttachmentResponse.value?.let { attachmentsList ->
                                            val attachmentsData =
                                                ValueUtils.getListOrEmpty(attachmentsList)
                                            info("Uploaded Case Task attachment - ${relatedDomainItem.externalid} path - ${newAttachment.filePath}")
                                            attachmentsData.forEach { attachmentData ->
                                                val attachmentName =
                                                    attachmentData.url?.substringAfterLast("\\")
                                                        ?.substringAfterLast("/").orEmpty()
                                                updateAttachmentDataAndFile(
                                                    newAttachment,
                                                    attachmentData.relDocsId.toString(),
                                                    attachmentName,
                                                )
                                            }
                                        }
                                    }

                                    // This is the only add call that passes attributeId, so an
                                    // inspection attachment can be tied to a specific attribute on
                                    // the server.
                                    PelnetixDomainItemSource.PELNETIX_INSPECTION -> {
                                        val attachmentResponse =
                                            pelnetixService.addInspectionAttachment(
                                                inspectionId = activityServerId,
                                                attributeId = attributeId,
                                                documentBytes = fileBytes,
                                                contentType = newAttachment.contentType.orEmpty(),
                                                attachmentName = attachmentName,
                                            )
                                        attachmentResponse.value?.let { attachmentValue ->
                                            info("Uploaded Inspection attachment - ${relatedDomainItem.externalid} path - ${newAttachment.filePath}")
                                            // The helper may send an update call. It returns the
                                            // server record, with only the description possibly
                                            // replaced, and that record's id and attachment path
                                            // are then stored locally.
                                            val updatedAttachment = updateInspectionAttachment(
                                                title = title,
                                                description = newAttachment.description.orEmpty(),
                                                inspectionAttachment = attachmentValue,
                                            )
                                            val attachmentName =
                                                updatedAttachment.attachment?.substringAfterLast("\\")
                                                    ?.substringAfterLast("/").orEmpty()
                                            updateAttachmentDataAndFile(
                                                newAttachment,
                                                updatedAttachment.id.toString(),
                                                attachmentName,
                                            )
                                        }
                                    }

                                    // The activity id is widened to Long for this call. The stored
                                    // name is sent instead of the renamed one.
                                    PelnetixDomainItemSource.PELNETIX_WORKORDER -> {
                                        val attachmentResponse =
                                            pelnetixService.addWorkOrderAttachment(
                                                workOrderId = activityServerId.toLong(),
                                                documentBytes = fileBytes,
                                                contentType = newAttachment.contentType.orEmpty(),
                                                attachmentName = newAttachment.name,
                                            )
                                        // As in the inspection branch, the returned record passes
                                        // through the update helper before the id and name are
                                        // written back.
                                        attachmentResponse.value?.let { attachmentValue ->
                                            info("Uploaded WorkOrder attachment - ${relatedDomainItem.externalid} path - ${newAttachment.filePath}")
                                            val updatedAttachment = updateWorkOrderAttachment(
                                                title = title,
                                                description = newAttachment.description.orEmpty(),
                                                woAttachment = attachmentValue,
                                            )
                                            val attachmentName =
                                                updatedAttachment.attachment?.substringAfterLast("\\")
                                                    ?.substringAfterLast("/").orEmpty()
                                            updateAttachmentDataAndFile(
                                                newAttachment,
                                                updatedAttachment.id.toString(),
                                                attachmentName,
                                            )
                                        }
                                    }

                                    // The service request branch mirrors the work order branch but
                                    // keys by requestId and uses the service request update
                                    // helper.
                                    PelnetixDomainItemSource.PELNETIX_SERVICEREQUEST -> {
                                        val attachmentResponse =
                                            pelnetixService.addServiceRequestAttachments(
                                                requestId = activityServerId,
                                                documentBytes = fileBytes,
                                                contentType = newAttachment.contentType.orEmpty(),
                                                attachmentName = newAttachment.name,
                                            )
                                        // A null value from the add call leaves the row unsynced,
                                        // as in the other branches.
                                        attachmentResponse.value?.let { attachmentValue ->
                                            info("Uploaded ServiceRequest attachment - ${relatedDomainItem.externalid} path - ${newAttachment.filePath}")
                                            val updatedAttachment =
                                                updateServiceRequestAttachment(
                                                    title = title,
                                                    description = newAttachment.description.orEmpty(),
                                                    srAttachment = attachmentValue,
                                                )
                                            val attachmentName =
                                                updatedAttachment.attachment?.substringAfterLast("\\")
                                                    ?.substringAfterLast("/").orEmpty()
                                            updateAttachmentDataAndFile(
                                                newAttachment,
                                                updatedAttachment.id.toString(),
                                                attachmentName,
                                            )
                                        }
                                    }
                                    else -> {}
                                }
                            } else {
                                // The row is left unsynced, so it is selected again, and this
                                // warning logged again, on every push until the path and the
                                // server id are both usable.
                                warn("Unable to push attachments either path or serverId is null id $activityServerId path ${newAttachment.filePath}")
                            }
                        }
                    }
                }
            }
        } catch (t: Throwable) {
            // Logged only and not rethrown, so the caller cannot see that the push stopped early.
            errorLog("Error While uploading attachment to Pelnetix", t)
        }
    }

    /**
     * The update is sent only when both ids are present and both title and description are
     * non-empty and differ from the server values. For example, title "Front door" against server
     * "IMG_1.jpg" with an empty description makes no call and returns the input unchanged.
     */
    private suspend fun updateInspectionAttachment(
        title: String,
        description: String,
        inspectionAttachment: InspAttachment,
    ): InspAttachment {
        val id = inspectionAttachment.id
        val inspectionId = inspectionAttachment.inspectionId
        if (id != null && inspectionId != null &&
            title.isNotEmpty() && title != inspectionAttachment.title &&
            description.isNotEmpty() && description != inspectionAttachment.description
        ) {
            // update attachment
            val updateAttachmentResponse = pelnetixService.updateInspectionAttachment(
                id = id,
                inspectionId = inspectionId,
                title = title,
                description = description,
            )
            // Only the description is copied from the update response. The id and the attachment
            // path come from the add response, and a failed update returns that record as it was.
            return updateAttachmentResponse.value?.let {
                inspectionAttachment.copy(description = it.description)
            } ?: inspectionAttachment
        }
        return inspectionAttachment
    }

    /**
     * Unlike the inspection helper, the title is not compared here. A non-empty description that
     * differs from the server's is enough, and the title is sent along with it.
     */
    private suspend fun updateWorkOrderAttachment(
        title: String,
        description: String,
        woAttachment: WOAttachment,
    ): WOAttachment {
        val id = woAttachment.id
        val workOrderId = woAttachment.workOrderId
        if (id != null && workOrderId != null && description.isNotEmpty() &&
            description != woAttachment.description
        ) {
            // update attachment
            val updateAttachmentResponse = pelnetixService.updateWorkOrderAttachment(
                id = id,
                workOrderId = workOrderId,
                title = title,
                description = description,
            )
            // A null update value keeps the record from the add call, so the local row still
            // becomes synced with the add call's id.
            return updateAttachmentResponse.value?.let {
                woAttachment.copy(description = it.description)
            } ?: woAttachment
        }
        return woAttachment
    }

    /**
     * The condition and the copy-back follow the work order helper, keyed by requestId instead of
     * workOrderId.
     */
    private suspend fun updateServiceRequestAttachment(
        title: String,
        description: String,
        srAttachment: ServiceRequestAttachment,
    ): ServiceRequestAttachment {
        val id = srAttachment.id
        val requestId = srAttachment.requestId
        if (id != null && requestId != null && description.isNotEmpty() &&
            description != srAttachment.description
        ) {
            // update attachment
            val updateAttachmentResponse = pelnetixService.updateServiceRequestAttachment(
                id = id,
                requestId = requestId,
                title = title,
                description = description,
            )
            // Only the description is taken from the update response; the id and path used
            // afterwards come from the add response.
            return updateAttachmentResponse.value?.let {
                srAttachment.copy(description = it.description)
            } ?: srAttachment
        }
        return srAttachment
    }

    /**
     * updates the status of existing file and Attachment row
     * with the attachment name
     * and server Id after successful upload
     */
    private suspend fun updateAttachmentDataAndFile(
        newAttachment: AttachmentDomainModel,
        pelnetixAttachmentId: String,
        attachmentName: String,
    ) {
        // updating the values to db
        val finalAttachment =
            newAttachment.copy(
                serverId = pelnetixAttachmentId,
                name = attachmentName,
                unityNotifiedStatus = AttachmentSyncStatus.SYNCED.ordinalValue,
                uploaded = AttachmentSyncStatus.SYNCED,
                secondaryRelatedItemInternalId = newAttachment.secondaryRelatedItemInternalId,
            )
        // Both rows are written in one transaction, so either both Attachment and File record the
        // synced state or neither does.
        workDatabase.transaction {
            // The attachmentId of the row read for upload becomes internalId, so this updates that
            // same Attachment row.
            workDatabase.attachmentQueries.updateOrInsert(finalAttachment.toAttachment())
            // The File row is matched through fileGlobalId. Its name becomes the server-derived
            // name, while the filename still comes from the local path.
            workDatabase.fileQueries.updateOrInsert(finalAttachment.toAttachmentFile())
        }
    }

    /**
     * This method only sends delete calls and logs the result. It changes no local rows whether a
     * delete succeeds or fails.
     */
    private suspend fun deletePelnetixAttachments(pelnetixService: PelnetixServiceInterface) {
        // Rows without a server id never reached the server, so they are dropped here. Only rows
        // matching status COMPLETE are considered.
        val inActiveAttachments = workDatabase.attachmentQueries.findInactiveAttachments(
            "COMPLETE",
        )
            .executeAsList().filter { it.serverId != null }
            .map { it.transformToDomainModel() }.toMutableList()

        // Rows are fetched by the SYNCED ordinal, then narrowed in memory by the filter below.
        val pelnetixAttachmentsList = workDatabase.fileQueries.findPendingUploadByFile(
            AttachmentSyncStatus.SYNCED.ordinalValue,
        ).executeAsList()
        // A row is kept when it has a server id, its uploaded value is UNSYNCED and its
        // unityNotifiedStatus is RESYNC_REQUIRED. Its current server copy is deleted along with
        // the inactive rows.
        val attachmentsWithFileChangesListInUnsyncStatus = pelnetixAttachmentsList.filter {
            it.serverId != null && it.uploaded == AttachmentSyncStatus.UNSYNCED.ordinalValue &&
                it.unityNotifiedStatus == AttachmentSyncStatus.RESYNC_REQUIRED.ordinalValue
        }.map { it.transformToDomainModel() }
        // The two lists are merged into one, and the ids are then sorted by type below.
        inActiveAttachments.addAll(attachmentsWithFileChangesListInUnsyncStatus)

        if (inActiveAttachments.isNotEmpty()) {
            // There is one list per delete call because each source type has its own delete
            // endpoint. Case ids are kept as Long to match deleteCaseAttachment.
            val caseAttachmentIdsToDelete = mutableListOf<Long>()
            val inspectionAttachmentIdsToDelete = mutableListOf<Int>()
            val woAttachmentIdsToDelete = mutableListOf<Int>()
            val srAttachmentIdsToDelete = mutableListOf<Int>()

            // Grouping by the related item means each item is looked up once for all its
            // attachments.
            inActiveAttachments.groupBy { it.relatedItemInternalId }
                .forEach { (relatedItemInternalId, attachments) ->

                    val relatedDomainItem = attachmentRepositoryInterface
                        .getAttachmentRelatedItem(relatedItemInternalId)
                    // When the item cannot be found, none of its attachments are deleted in this
                    // pass.
                    if (relatedDomainItem != null) {
                        attachments.forEach { attachment ->
                            val pelnetixId = attachment.serverId?.toIntOrNull() ?: return@forEach

                            val domainItemTypeSource =
                                configCacheInterface.pelnetixDomainItemTypeSourceCache.get(relatedDomainItem.domainitemtype_id)

                            when (domainItemTypeSource) {
                                // Case and case task attachments share one list and one delete
                                // endpoint.
                                PelnetixDomainItemSource.PELNETIX_CASE, PelnetixDomainItemSource.PELNETIX_CASE_TASK -> {
                                    caseAttachmentIdsToDelete.add(ValueUtils.getLongOrDefault(pelnetixId))
                                }
                                PelnetixDomainItemSource.PELNETIX_INSPECTION -> {
                                    inspectionAttachmentIdsToDelete.add(pelnetixId)
                                }
                                PelnetixDomainItemSource.PELNETIX_WORKORDER -> {
                                    woAttachmentIdsToDelete.add(pelnetixId)
                                }
                                PelnetixDomainItemSource.PELNETIX_SERVICEREQUEST -> {
                                    srAttachmentIdsToDelete.add(pelnetixId)
                                }
                                else -> {}
                            }
                        }
                    }
                }
            // Call delete attachments API separately for each attachment type as each source has a separate API
            if (caseAttachmentIdsToDelete.isNotEmpty()) {
                info("Deleting Case Attachments - $caseAttachmentIdsToDelete")
                // Case deletes go out one call per id, so one failure is logged and the remaining
                // ids are still tried. The other three types are deleted in a single batched call
                // each.
                caseAttachmentIdsToDelete.forEach { attachmentId ->
                    val deleteAttachmentResponse =
                        pelnetixService.deleteCaseAttachment(attachmentId)
                    // Get the status code of the response.
                    val statusCode = deleteAttachmentResponse.status
                    if (statusCode == 0) { // 0 status code is for successful response
                        info("Inactive Case attachment deleted Successfully. Deleted attachments: $attachmentId")
                    } else {
                        errorLog(
                            "Failed to delete Case attachments: $attachmentId"
                        )
                    }
                }
            }

            // The whole inspection list is sent in one call, so a single status covers every id in
            // it.
            if (inspectionAttachmentIdsToDelete.isNotEmpty()) {
                info("Deleting Inspection Attachments - $inspectionAttachmentIdsToDelete")

                val deleteAttachmentResponse =
                    pelnetixService.deleteInspectionAttachment(inspectionAttachmentIdsToDelete)
                // Get the status code of the response.
                val statusCode = deleteAttachmentResponse.status
                if (statusCode == 0) { // 0 status code is for successful response
                    info("Inactive Inspections Attachment deleted Successfully. Deleted Attachments: $inspectionAttachmentIdsToDelete")
                } else {
                    errorLog(
                        "Failed to delete Inspections Attachments : $inspectionAttachmentIdsToDelete"
                    )
                }
            }

            // This is a batched call like the inspection one, and its failure is logged for the
            // whole list.
            if (woAttachmentIdsToDelete.isNotEmpty()) {
                info("Deleting WorkOrder Attachments - $woAttachmentIdsToDelete")

                val deleteAttachmentResponse =
                    pelnetixService.deleteWorkOrderAttachments(woAttachmentIdsToDelete)
                // Get the status code of the response.
                val statusCode = deleteAttachmentResponse.status
                if (statusCode == 0) { // 0 status code is for successful response
                    info("Inactive WorkOrder Attachment deleted Successfully. Deleted Attachments: $woAttachmentIdsToDelete")
                } else {
                    errorLog(
                        "Failed to delete WorkOrder Attachments : $woAttachmentIdsToDelete"
                    )
                }
            }

            // This is a batched call like the inspection one. It is the last step before the
            // upload phase starts.
            if (srAttachmentIdsToDelete.isNotEmpty()) {
                info("Deleting ServiceRequest Attachments - $srAttachmentIdsToDelete")

                val deleteAttachmentResponse =
                    pelnetixService.deleteServiceRequestAttachments(srAttachmentIdsToDelete)
                // Get the status code of the response.
                val statusCode = deleteAttachmentResponse.status
                if (statusCode == 0) { // 0 status code is for successful response
                    info("Inactive ServiceRequest Attachment deleted Successfully. Deleted Attachments: $srAttachmentIdsToDelete")
                } else {
                    errorLog(
                        "Failed to delete ServiceRequest Attachments : $srAttachmentIdsToDelete"
                    )
                }
            }
        }
    }

    /**
     * If the name starts with sig_ then moves the file and returns the new file path and name
     * built from "InspectionSignature" and the domain item external id.
     * Example for AB123 : filePath - offline/externalId/sig_attachment.jpeg becomes offline/externalId/InspectionSignatureAB123.jpeg
     * else returns existing path and name
     */
    private suspend fun getRenamedFileIfSignature(
        relatedDomainItem: DomainItemData,
        filePath: String,
        attachmentName: String,
    ): kotlin.Pair<String, String> {
        // Only names with the sig_ prefix are renamed. The new name always ends in .jpeg, whatever
        // the original extension was. The caller has already required a numeric externalid, so the
        // new name does not contain "null".
        if (attachmentName.startsWith("sig_")) {
            val newAttachmentName =
                "InspectionSignature" + relatedDomainItem.externalid + ".jpeg"
            // String.replace replaces every occurrence of the name in the path. For example, in
            // "a/sig_x/sig_x", the folder part changes as well as the file name.
            val newPath = filePath.replace(attachmentName, newAttachmentName)
            // Storage receives paths with "/" converted to FILE_PATH_SEPARATOR, while the returned
            // path keeps the "/" form that the caller reads the bytes from.
            fileDependenciesHelper.fileStorage.moveFile(
                filePath.replace("/", FILE_PATH_SEPARATOR),
                newPath.replace("/", FILE_PATH_SEPARATOR),
            )
            return kotlin.Pair(newPath, newAttachmentName)
        } else {
            return kotlin.Pair(filePath, attachmentName)
        }
    }

    /**
     * Throws only the exception captured from the GIS branch. The other failures end with the row
     * reset to UNSYNCED, and that reset happens before any rethrow.
     */
    override suspend fun downloadAttachment(
        attachmentId: String,
        attachmentInternalId: Long,
        fileName: String,
        domainItemTypeId: String,
    ) {
        // A missing item type or classification gives a null classification, and that leads to the
        // else branch unless the type id is "GIS form".
        val domainItemType = configCacheInterface.domainItemTypeCache.get(domainItemTypeId)
        val classification = domainItemType?.domain_item_classification_id
            ?.let { configCacheInterface.domainItemClassificationCache.get(it) }
        // The "GIS form" type id falls back to ASSETS only when no classification was found.
        val itemClassification = classification?.getPelnetixCurrentClassification()
            ?: if (domainItemTypeId == "GIS form") PelnetixClassifications.ASSETS else null

        // The row is marked DOWNLOADING before the network call, and every return path below
        // replaces that state with UNSYNCED or SYNCED.
        attachmentRepositoryInterface.updateAttachmentSyncStatus(
            attachmentInternalId,
            downloaded = AttachmentSyncStatus.DOWNLOADING,
        )
        // This holds only a GIS download failure, so the row can be reset before the exception is
        // rethrown.
        var exception: Throwable? = null
        val response = when (itemClassification) {
            // Case and case task use the same download call with a Long id.
            PelnetixClassifications.CASE -> pelnetixService.downloadCaseAttachmentFile(ValueUtils.getLongOrDefault(attachmentId))
            PelnetixClassifications.CASE_TASK -> pelnetixService.downloadCaseAttachmentFile(ValueUtils.getLongOrDefault(attachmentId))
            // The three operation strings choose the server download for inspection, work order
            // and service request attachments. The id is converted with toInt.
            PelnetixClassifications.INSPECTION -> {
                pelnetixService.downloadPelnetixAttachmentFile(
                    attachmentId.toInt(),
                    "DownloadInspectionAttachment",
                )
            }
            PelnetixClassifications.WORK_ORDER -> {
                pelnetixService.downloadPelnetixAttachmentFile(
                    attachmentId.toInt(),
                    "DownloadWorkOrderAttachment",
                )
            }
            PelnetixClassifications.SERVICE_REQUEST -> {
                pelnetixService.downloadPelnetixAttachmentFile(
                    attachmentId.toInt(),
                    "DownloadRequestAttachment",
                )
            }
            // GIS attachments are fetched by the local internal id rather than by attachmentId,
            // and failures are caught here so the status reset below still runs.
            PelnetixClassifications.ASSETS, PelnetixClassifications.DOMAIN_ITEM_CHILD -> {
                try {
                    mapRepository.downloadGISFeatureAttachments(attachmentInternalId)
                } catch (e: Throwable) {
                    exception = e
                    null
                }
            }
            else -> null
        }

        // A null response can come from an unmapped classification, from a download call, or from
        // a caught GIS failure. Only the last case rethrows.
        if (response == null) {
            attachmentRepositoryInterface.updateAttachmentSyncStatus(
                attachmentInternalId,
                downloaded = AttachmentSyncStatus.UNSYNCED,
            )
            exception?.let { throw it }
            return
        }

        val fileStorage = fileDependenciesHelper.fileStorage
        val dir = fileStorage.getFilesDir()
        // The file is saved under the caller's fileName in the files directory. A false result
        // means nothing usable was stored.
        val fileStatus = fileStorage.saveFile(
            response,
            dir,
            fileName,
        )

        if (fileStatus) {
            // Persist the file details of the attachment after successful download
            val path = fileStorage.getFileAbsolutePath(dir, fileName)
            val contentType = fileStorage.getContentTypeForAttachment(
                path,
            )
            val size = fileStorage.getFileSize(path)
            // For example, "image/png" gives "photo" and "video/mp4" gives "video".
            val attachmentType = getAttachmentType(contentType)

            // Size, content type and kind are written together with the SYNCED ordinal, which
            // marks the download as done.
            attachmentRepositoryInterface.updateFileDetails(
                attachmentInternalId,
                AttachmentSyncStatus.SYNCED.ordinalValue,
                size,
                contentType,
                attachmentType,
            )
        } else {
            // A failed save returns the row to UNSYNCED, the same state as a failed call, so the
            // download can be started again.
            attachmentRepositoryInterface.updateAttachmentSyncStatus(
                attachmentInternalId,
                downloaded = AttachmentSyncStatus.UNSYNCED,
            )
        }
    }

    /**
     * Get the attachment type based on content type
     * @param contentType: String
     * @return String
     */
    private fun getAttachmentType(contentType: String): String {
        // The checks run in order: the video prefix, then the image prefix. Everything else, blank
        // input included, gives "other", so "application/pdf" and "" both map to "other".
        return when {
            contentType.startsWith("video/") -> "video"
            contentType.startsWith("image/") -> "photo"
            contentType.isBlank() -> "other"
            else -> "other"
        }
    }

    /**
     * Convert [FindInactiveAttachments] to [AttachmentDomainModel]
     */
    private fun FindInactiveAttachments.transformToDomainModel(): AttachmentDomainModel {
        // Each query returns its own row type, so this same mapping is repeated four times.
        // filePath is rebuilt from the stored filename, the file type and serverId, and the kind
        // is worked out again from contentType.
        return AttachmentDomainModel(
            attachmentId = internalId,
            fileGlobalId = fileGlobalId,
            serverId = serverId,
            relatedItemInternalId = relatedItemInternalId,
            attributeDefinitionId = attributeDefinitionId,
            active = active,
            description = description,
            status = status,
            contentType = contentType,
            downloaded = AttachmentSyncStatus.from(downloaded),
            filePath = FileUtils.getFilePathFromDB(
                filename.orEmpty(),
                fileDependenciesHelper.fileStorage,
                type,
                serverId,
            ),
            folderId = folderId,
            applicationId = applicationId,
            filename = filename,
            name = name,
            size = size,
            type = FileUtils.getAttachmentType(contentType),
            unityNotifiedStatus = unityNotifiedStatus,
            uploaded = AttachmentSyncStatus.from(uploaded),
            secondaryRelatedItemInternalId = secondaryRelatedItemInternalId,
        )
    }

    /**
     * Convert [FindPendingUploadByFile] to [AttachmentDomainModel]
     */
    private fun FindPendingUploadByFile.transformToDomainModel(): AttachmentDomainModel {
        // This is the same mapping as the inactive-attachment conversion. Any field added to
        // AttachmentDomainModel has to be added to all four conversions.
        return AttachmentDomainModel(
            attachmentId = internalId,
            fileGlobalId = fileGlobalId,
            serverId = serverId,
            relatedItemInternalId = relatedItemInternalId,
            attributeDefinitionId = attributeDefinitionId,
            active = active,
            description = description,
            status = status,
            contentType = contentType,
            downloaded = AttachmentSyncStatus.from(downloaded),
            filePath = FileUtils.getFilePathFromDB(
                filename.orEmpty(),
                fileDependenciesHelper.fileStorage,
                type,
                serverId,
            ),
            folderId = folderId,
            applicationId = applicationId,
            filename = filename,
            name = name,
            size = size,
            type = FileUtils.getAttachmentType(contentType),
            unityNotifiedStatus = unityNotifiedStatus,
            uploaded = AttachmentSyncStatus.from(uploaded),
            secondaryRelatedItemInternalId = secondaryRelatedItemInternalId,
        )
    }

    /**
     * Convert [FindByRelatedInternalIdAndStatusAndActive] to [AttachmentDomainModel]
     */
    private fun FindByRelatedInternalIdAndStatusAndActive.transformToDomainModel(): AttachmentDomainModel {
        // This is the same mapping for rows found by related item, status and active flag.
        return AttachmentDomainModel(
            attachmentId = internalId,
            fileGlobalId = fileGlobalId,
            serverId = serverId,
            relatedItemInternalId = relatedItemInternalId,
            attributeDefinitionId = attributeDefinitionId,
            active = active,
            description = description,
            status = status,
            contentType = contentType,
            downloaded = AttachmentSyncStatus.from(downloaded),
            filePath = FileUtils.getFilePathFromDB(
                filename.orEmpty(),
                fileDependenciesHelper.fileStorage,
                type,
                serverId,
            ),
            folderId = folderId,
            applicationId = applicationId,
            filename = filename,
            name = name,
            size = size,
            type = FileUtils.getAttachmentType(contentType),
            unityNotifiedStatus = unityNotifiedStatus,
            uploaded = AttachmentSyncStatus.from(uploaded),
            secondaryRelatedItemInternalId = secondaryRelatedItemInternalId,
        )
    }

    /**
     * Convert [FindAttachmentsToUpload] to [AttachmentDomainModel]
     */
    private fun FindAttachmentsToUpload.transformToDomainModel(): AttachmentDomainModel {
        // This is the same mapping for rows selected for upload. Its filePath is the path that
        // getRenamedFileIfSignature and the byte read receive.
        return AttachmentDomainModel(
            attachmentId = internalId,
            fileGlobalId = fileGlobalId,
            serverId = serverId,
            relatedItemInternalId = relatedItemInternalId,
            attributeDefinitionId = attributeDefinitionId,
            active = active,
            description = description,
            status = status,
            contentType = contentType,
            downloaded = AttachmentSyncStatus.from(downloaded),
            filePath = FileUtils.getFilePathFromDB(
                filename.orEmpty(),
                fileDependenciesHelper.fileStorage,
                type,
                serverId,
            ),
            folderId = folderId,
            applicationId = applicationId,
            filename = filename,
            name = name,
            size = size,
            type = FileUtils.getAttachmentType(contentType),
            unityNotifiedStatus = unityNotifiedStatus,
            uploaded = AttachmentSyncStatus.from(uploaded),
            secondaryRelatedItemInternalId = secondaryRelatedItemInternalId,
        )
    }

    /**
     * Only the Attachment table columns are filled here. The file details go to the File row
     * through toAttachmentFile, and the two rows are linked by fileGlobalId.
     */
    fun AttachmentDomainModel.toAttachment(): Attachment {
        return Attachment(
            internalId = attachmentId,
            fileGlobalId = fileGlobalId,
            serverId = serverId,
            relatedItemInternalId = relatedItemInternalId,
            attributeDefinitionId = attributeDefinitionId,
            active = active,
            description = description,
            status = status,
            unitynotifiedstatus = unityNotifiedStatus,
            secondaryRelatedItemInternalId = secondaryRelatedItemInternalId,
            secondaryRelatedItemDescription = secondaryRelatedItemDescription,
        )
    }

    /**
     * The filename is derived from filePath, so a null filePath stores an empty filename.
     * lastModifiedDate is the write time in epoch seconds, and lastDownloadedDate is always null.
     */
    fun AttachmentDomainModel.toAttachmentFile(): File {
        // The enum type is stored by name, and uploaded and downloaded are stored as ordinals, so
        // reordering AttachmentSyncStatus would change what stored rows mean.
        return File(
            contentType = contentType,
            downloaded = downloaded.ordinalValue,
            filename = filePath?.let { FileUtils.getFileNameForDB(it).orEmpty() }.orEmpty(),
            folderId = folderId,
            applicationId = applicationId,
            globalId = fileGlobalId,
            name = name,
            size = size,
            type = type?.name,
            unityNotifiedStatus = unityNotifiedStatus,
            uploaded = uploaded.ordinalValue,
            lastModifiedDate = Clock.System.now().epochSeconds,
            lastDownloadedDate = null,
            description = description,
        )
    }
}
