/*
 * Reads and writes attachment rows and their linked file rows in the work database through
 * SQLDelight queries, and maps each query's row type to AttachmentDomainModel. The Flow-returning
 * reads use asFlow, so they emit again whenever the query is notified of a change. Each emitted
 * list is materialised on Dispatchers.Default and converted row by row through the
 * transformToDomainModel extensions, which all feed one private mapper. The writes and deletes
 * wrap their queries in workDatabase.transaction. removeAttachmentAndFileEntries looks up shared
 * file paths inside its transaction before deleting rows, then starts physical file cleanup in a
 * background coroutine, so it returns before that cleanup runs.
 */
package com.welvavex.data.repository.attachments

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.welvavex.data.DatabaseUtil
import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import com.welvavex.kmp.util.debug
import com.welvavex.kmp.util.info
import com.welvavex.storage.FileDependenciesHelperInterface
import com.welvavex.work.WorkDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import tables.Attachment
import tables.AttachmentsByRelatedInternalId
import tables.File
import tables.FindActiveAttachmentsByRelatedItemIdAndAttributeId
import tables.FindActiveAttachmentsByRelatedItemIdAndStatus
import tables.FindLocalGisAttachmentsByRelatedItemId
import tables.FindUpdatedGisAttachmentsByRelatedItemId

/**
 * The class is open so it can be subclassed. fileDependenciesHelper is used only to supply
 * fileStorage when the mapper builds each attachment's filePath.
 */
open class BaseAttachmentRepository(internal val fileDependenciesHelper: FileDependenciesHelperInterface) :
    BaseAttachmentRepositoryInterface, DbClient {
    /**
     * Supplied by the injectDB delegate. Every query and transaction in this class goes through
     * this single instance.
     */
    private val workDatabase: WorkDatabase by injectDB()

    /**
     * Returns the raw generated row, not a domain model. It is null when no row matches, and
     * SQLDelight's executeAsOneOrNull throws if more than one row matches.
     */
    override fun findAttachmentByInternalId(internalId: Long) =
        workDatabase.attachmentQueries.findByInternalId(internalId).executeAsOneOrNull()

    /**
     * Each time the query is notified of a change, it re-runs and emits a freshly mapped list, so
     * collectors see updates without polling. An empty result emits an empty list rather than
     * nothing.
     */
    override fun findAttachmentsByRelatedInternalIdAndActive(
        relatedInternalId: Long,
        active: Long
    ): Flow<List<AttachmentDomainModel>> =
        workDatabase.attachmentQueries.findActiveAttachmentsByRelatedItemIdAndStatus(
            relatedInternalId,
            active
        )
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { items ->
                items.map { item ->
                    item.transformToDomainModel()
                }
            }

    /**
     * Returns a single domain model or null. The mapping in the let block only runs when the query
     * produced a row.
     */
    override fun findActiveAttachmentsByRelatedItemIdAndAttributeDefinitionId(
        domainItemInternalId: Long,
        attributeDefinitionId: String
    ): AttachmentDomainModel? = with(DatabaseUtil) {
        // safeExecuteAsOneOrNull comes from DatabaseUtil and is brought into scope by the
        // surrounding with block.
        workDatabase.attachmentQueries.findActiveAttachmentsByRelatedItemIdAndAttributeId(
            domainItemInternalId,
            attributeDefinitionId
        ).safeExecuteAsOneOrNull()
    }?.let { item ->
        item.transformToDomainModel()
    }

    /**
     * Like the active-status flow, this re-emits on every change notification. It also logs the
     * row count on each emission, not just once.
     */
    override fun findLocalGisAttachmentsByRelatedItemId(
        relatedInternalId: Long,
        serverId: String
    ): Flow<List<AttachmentDomainModel>> = workDatabase.attachmentQueries.findLocalGisAttachmentsByRelatedItemId(
        relatedInternalId,
        serverId
    )
        .asFlow()
        .mapToList(Dispatchers.Default)
        .map { items ->
            info("Fetched ${items.size} local GIS attachments for relatedInternalId: $relatedInternalId, serverId: $serverId")
            // Converts each row through the FindLocalGisAttachmentsByRelatedItemId extension. As a
            // result, filePath is resolved against the current fileStorage at emission time.
            items.map { item ->
                item.transformToDomainModel()
            }
        }

    /**
     * Selects rows by comparing serverId against defaultAttachmentId in the query, as the log line
     * describes. The mapping and logging mirror findLocalGisAttachmentsByRelatedItemId.
     */
    override fun findUpdatedGisAttachmentsByRelatedItemId(
        relatedInternalId: Long,
        defaultAttachmentId: String
    ): Flow<List<AttachmentDomainModel>> = workDatabase.attachmentQueries.findUpdatedGisAttachmentsByRelatedItemId(
        relatedInternalId,
        defaultAttachmentId
    )
        .asFlow()
        .mapToList(Dispatchers.Default)
        .map { items ->
            info("Fetched ${items.size} local GIS attachments for relatedInternalId: $relatedInternalId where serverId != $defaultAttachmentId")
            // Converts each row through the FindUpdatedGisAttachmentsByRelatedItemId extension.
            items.map { item ->
                item.transformToDomainModel()
            }
        }

    /**
     * Runs without a transaction.
     */
    override fun updateAttachmentStatusByServerIds(serverIds: List<String>, status: String) {
        // Status is passed first, then the id list, because that is the query's parameter order.
        workDatabase.attachmentQueries.updateStatusByServerIds(status, serverIds)
    }

    /**
     * Both upserts for every pair run in one transaction, so a failure on any pair rolls back all
     * pairs written in this call. An empty map does no writes.
     */
    override fun insertAttachmentMetaData(tableAttachmentsToFile: Map<Attachment, File>) {
        workDatabase.transaction {
            tableAttachmentsToFile.forEach { (attachment, file) ->
                workDatabase.attachmentQueries.updateOrInsert(attachment)
                // The file row is upserted right after its attachment, so each attachment and its
                // file are written together.
                workDatabase.fileQueries.updateOrInsert(file)
            }
        }
    }


    /**
     * Only attachments with status "COMPLETE" affect the database or the file cleanup. Any others
     * in the list are ignored, because the delete query also filters on that status.
     */
    override fun removeAttachmentAndFileEntries(
        attachments: List<AttachmentDomainModel>,
    ) {
        // File paths that are shared with other attachments
        var repeatingFilePaths: MutableSet<String> = mutableSetOf()
        // This filtered list drives the duplicate check, the file-row deletes and the background
        // cleanup.
        val completeAttachments = attachments.filter { it.status == "COMPLETE" }
        // findDuplicateFilePaths runs before the deletes in the same transaction. This lets it see
        // the file rows that are about to be removed. If it ran after deleteByGlobalIds, those
        // rows would already be gone.
        workDatabase.transaction {
            // The result is read after the transaction, which is why repeatingFilePaths is a var
            // captured by the lambda.
            repeatingFilePaths = findDuplicateFilePaths(completeAttachments)

            // Only attachment rows with status "COMPLETE" are deleted, and the file rows below are
            // deleted only for those attachments.
            workDatabase.attachmentQueries.deleteByIdsAndStatus(
                attachments.map { it.attachmentId },
                "COMPLETE"
            )
            // Removes the file rows for the completed attachments only. Their attachment rows were
            // removed just above.
            workDatabase.fileQueries.deleteByGlobalIds(completeAttachments.map { it.fileGlobalId })
        }

        // A new CoroutineScope is created on each call and the launched job is not returned. The
        // caller cannot wait for the cleanup, and an exception inside it does not reach the
        // caller.
        CoroutineScope(Dispatchers.IO).launch {
            // The qualified this points at the repository rather than the coroutine scope. The
            // call receives both the completed attachments and the set of paths shared with other
            // file rows.
            this@BaseAttachmentRepository.deleteRepeatingAttachmentFiles(
                completeAttachments,
                repeatingFilePaths
            )
        }


    }


    /**
     * The transaction wraps a single query, so the whole delete commits or rolls back together.
     */
    override fun deleteLocalGISAttachmentsAndFilesByInternalId(
        relatedInternalId: Long,
        serverId: String
    ) {
        // Whatever rows the query touches are removed atomically.
        workDatabase.transaction {
            workDatabase.attachmentQueries.deleteLocalGISAttachmentsAndFilesByInternalId(
                relatedInternalId,
                serverId
            )
        }
    }
    /**
     * Deletes by serverId and status rather than by related item. The log line is written before
     * the transaction starts.
     */
    override fun deleteLocalGISAttachmentsAndFilesByStatus(serverId: String, attachmentStatus: String) {
        info("DB Deleting local GIS attachments and files for serverId: $serverId, status: $attachmentStatus")
        workDatabase.transaction {
            workDatabase.attachmentQueries.deleteLocalGISAttachmentsAndFilesByStatus(
                serverId,
                attachmentStatus
            )
        }
    }

    //Fetches the corresponding file for each attachment that is deleted,
    //check if the same file exists, by comparing the file name, for
    //other attachments (i.e which isn't the current attachment being deleted here).
    private fun findDuplicateFilePaths(attachments: List<AttachmentDomainModel>): MutableSet<String> {
        // Fetch the file global IDs to check
        val fileGlobalIds = attachments.map { it.fileGlobalId }

        // Query to find which of these file global IDs have another file entry with the same filename
        val fileQueries = workDatabase.fileQueries

        // Run the query on the given file global IDs
        val globalIdsWithSameFileNames =
            fileQueries.findGlobalIdsWithSameFileName(fileGlobalIds).executeAsList()

        // Map the resulting globalIds back to their file paths
        val repeatingFilePaths = mutableSetOf<String>()
        // Each returned global id is matched to the first attachment with that fileGlobalId. Ids
        // with no matching attachment, or a null path, are dropped. For example, with attachments
        // (g1, "/a.jpg") and (g2, "/b.jpg") and a query result of [g2], the set becomes
        // {"/b.jpg"}.
        repeatingFilePaths.addAll(globalIdsWithSameFileNames.mapNotNull { globalId ->
            attachments.find { it.fileGlobalId == globalId }?.filePath
        })

        // Logged at debug level so the chosen paths can be checked against the deletes that
        // follow.
        debug("File paths that are linked to more that one attachment: $repeatingFilePaths")

        // Returns a mutable set because the caller stores it in a MutableSet var.
        return repeatingFilePaths
    }

    /**
     * One member extension exists per generated row type. Each passes the same columns
     * positionally to toAttachmentDomainModel. Neighbours like downloaded, unityNotifiedStatus and
     * uploaded are all Long, so swapping them still compiles, and the argument order must match
     * the mapper exactly. Both unityNotifiedStatus, which is stored on the model, and
     * unitynotifiedstatus, which is used only for isEditable, are passed.
     */
    fun AttachmentsByRelatedInternalId.transformToDomainModel() =
        toAttachmentDomainModel(
            internalId,
            fileGlobalId,
            serverId,
            relatedItemInternalId,
            attributeDefinitionId,
            active,
            description,
            status,
            contentType,
            downloaded,
            filename,
            type,
            folderId,
            applicationId,
            name,
            size,
            unityNotifiedStatus,
            uploaded,
            unitynotifiedstatus,
            secondaryRelatedItemInternalId = secondaryRelatedItemInternalId,
            secondaryRelatedItemDescription = secondaryRelatedItemDescription
        )

    /**
     * Used by findAttachmentsByRelatedInternalIdAndActive for each emitted row.
     */
    fun FindActiveAttachmentsByRelatedItemIdAndStatus.transformToDomainModel() =
        toAttachmentDomainModel(
            internalId,
            fileGlobalId,
            serverId,
            relatedItemInternalId,
            attributeDefinitionId,
            active,
            description,
            status,
            contentType,
            downloaded,
            filename,
            type,
            folderId,
            applicationId,
            name,
            size,
            unityNotifiedStatus,
            uploaded,
            unitynotifiedstatus,
            secondaryRelatedItemInternalId = secondaryRelatedItemInternalId,
            secondaryRelatedItemDescription = secondaryRelatedItemDescription
        )

    /**
     * Used by findActiveAttachmentsByRelatedItemIdAndAttributeDefinitionId for its single optional
     * row.
     */
    fun FindActiveAttachmentsByRelatedItemIdAndAttributeId.transformToDomainModel() =
        toAttachmentDomainModel(
            internalId,
            fileGlobalId,
            serverId,
            relatedItemInternalId,
            attributeDefinitionId,
            active,
            description,
            status,
            contentType,
            downloaded,
            filename,
            type,
            folderId,
            applicationId,
            name,
            size,
            unityNotifiedStatus,
            uploaded,
            unitynotifiedstatus,
            secondaryRelatedItemInternalId = secondaryRelatedItemInternalId,
            secondaryRelatedItemDescription = secondaryRelatedItemDescription
        )

    /**
     * Used by findLocalGisAttachmentsByRelatedItemId.
     */
    fun FindLocalGisAttachmentsByRelatedItemId.transformToDomainModel() =
        toAttachmentDomainModel(
            internalId,
            fileGlobalId,
            serverId,
            relatedItemInternalId,
            attributeDefinitionId,
            active,
            description,
            status,
            contentType,
            downloaded,
            filename,
            type,
            folderId,
            applicationId,
            name,
            size,
            unityNotifiedStatus,
            uploaded,
            unitynotifiedstatus,
            secondaryRelatedItemInternalId = secondaryRelatedItemInternalId,
            secondaryRelatedItemDescription = secondaryRelatedItemDescription
        )

    /**
     * Used by findUpdatedGisAttachmentsByRelatedItemId.
     */
    fun FindUpdatedGisAttachmentsByRelatedItemId.transformToDomainModel() =
        toAttachmentDomainModel(
            internalId,
            fileGlobalId,
            serverId,
            relatedItemInternalId,
            attributeDefinitionId,
            active,
            description,
            status,
            contentType,
            downloaded,
            filename,
            type,
            folderId,
            applicationId,
            name,
            size,
            unityNotifiedStatus,
            uploaded,
            unitynotifiedstatus,
            secondaryRelatedItemInternalId = secondaryRelatedItemInternalId,
            secondaryRelatedItemDescription = secondaryRelatedItemDescription
        )

    /**
     * isEditable is false only when serverId is "EB" and unitynotifiedstatus equals SYNCED's
     * ordinal value. For example, ("EB", synced) gives false, while ("EB", anything else) or any
     * other serverId gives true. downloaded and uploaded are stored as Longs and converted through
     * AttachmentSyncStatus.from.
     */
    private fun toAttachmentDomainModel(
        internalId: Long,
        fileGlobalId: String?,
        serverId: String?,
        relatedItemInternalId: Long,
        attributeDefinitionId: String?,
        active: Long?,
        description: String?,
        status: String?,
        contentType: String?,
        downloaded: Long,
        filename: String?,
        type: String?,
        folderId: String?,
        applicationId: String?,
        name: String?,
        size: Long?,
        unityNotifiedStatus: Long,
        uploaded: Long,
        unitynotifiedstatus: Long,
        secondaryRelatedItemInternalId: Long?,
        secondaryRelatedItemDescription: String?
    ) = AttachmentDomainModel(
        attachmentId = internalId,
        fileGlobalId = fileGlobalId ?: "",
        serverId = serverId,
        relatedItemInternalId = relatedItemInternalId,
        attributeDefinitionId = attributeDefinitionId,
        active = active,
        description = description,
        status = status ?: "",
        contentType = contentType,
        downloaded = AttachmentSyncStatus.from(downloaded),
        filePath = FileUtils.getFilePathFromDB(
            relativeFileName = filename ?: "",
            fileStorage = fileDependenciesHelper.fileStorage,
            extension = type,
            serverId = serverId
        ),
        folderId = folderId,
        applicationId = applicationId,
        filename = filename,
        name = name ?: "",
        size = size,
        type = FileUtils.getAttachmentType(contentType),
        unityNotifiedStatus = unityNotifiedStatus,
        uploaded = AttachmentSyncStatus.from(uploaded),
        isEditable = serverId != "EB" || unitynotifiedstatus != AttachmentSyncStatus.SYNCED.ordinalValue,
        secondaryRelatedItemInternalId = secondaryRelatedItemInternalId,
        secondaryRelatedItemDescription = secondaryRelatedItemDescription
    )

}
