/*
 * Keeps the attachment records tied to features in the session's work database, where each
 * attachment row is paired with a file row through a shared file global id. Adding builds both
 * rows with the DONT_AUTO_DOWNLOAD status and passes them to the base class insert. Updating
 * rewrites both rows in one transaction, and listing emits a live, name-sorted list of the
 * feature's attachments. Pruning removes old synced, complete entries, first from file storage and
 * then from both tables.
 */
package com.welvavex.data.repository.attachments

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.welvavex.data.FeatureAttachmentServerId
import com.welvavex.data.Sequence
import com.welvavex.data.repository.domainitem.Status
import com.welvavex.di.Computed
import com.welvavex.di.DbClient
import com.welvavex.kmp.util.info
import com.welvavex.storage.FileDependenciesHelperInterface
import com.welvavex.work.WorkDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlin.time.Clock
import tables.Attachment
import tables.File

class FeatureAttachmentRepository(
    fileDependenciesHelper: FileDependenciesHelperInterface
) : FeatureAttachmentRepositoryInterface, DbClient,
    BaseAttachmentRepository(fileDependenciesHelper)
{
    // Resolved from the session scope on first access
    private val workDatabase: WorkDatabase by Computed { getKoin().getScope("SESSION_SCOPE").get<WorkDatabase>() }
    /**
     * Records metadata only and writes no file content. The internal id and the file global id
     * both come from Sequence. The local name is "<globalId>-<fileName>", so two attachments
     * called "a.jpg" with global ids g1 and g2 map to "g1-a.jpg" and "g2-a.jpg" and never share a
     * path.
     */
    override suspend fun addFeatureAttachmentEntry(serverId: Long, featureId: Long, layerName: String, contentType: String, fileName: String, fileSize: Long) {
        val id = Sequence.getNextVal()
        val fileGlobalId = Sequence.createGlobalId()
        val cacheDir = fileDependenciesHelper.fileStorage.getFilesDir()
        val filePath = fileDependenciesHelper.fileStorage.getFileAbsolutePath(cacheDir,"${fileGlobalId}-${fileName}")
        info("New Feature Attachment ($fileName) - $filePath")
        // The stored server id is built from both the layer name and the numeric server id, so the
        // same number on two layers gives two distinct ids.
        val attachmentServerId = FeatureAttachmentServerId(layerName, serverId)
        val attachmentModel = Attachment(
            internalId = id,
            fileGlobalId = fileGlobalId,
            serverId = attachmentServerId.toDbServerId(),
            relatedItemInternalId = featureId,
            attributeDefinitionId = null,
            active = 1,
            description = null,
            status = "COMPLETE",
            unitynotifiedstatus = AttachmentSyncStatus.DONT_AUTO_DOWNLOAD.ordinalValue,
            secondaryRelatedItemInternalId = null,
            secondaryRelatedItemDescription = null
        )
        // The file row stores the form returned by getFileNameForDB, not the absolute path built
        // above; deletion later rebuilds the full path with getFilePathFromDB.
        val fileDbPath = FileUtils.getFileNameForDB(filePath)
        // Attachments added here are not auto-downloaded
        val fileModel = File(
            contentType = contentType,
            downloaded = AttachmentSyncStatus.DONT_AUTO_DOWNLOAD.ordinalValue,
            filename = fileDbPath,
            folderId = null,
            applicationId = null,
            globalId = fileGlobalId,
            name = fileName,
            size = fileSize,
            type = FileUtils.getAttachmentType(contentType).name,
            uploaded = AttachmentSyncStatus.DONT_AUTO_DOWNLOAD.ordinalValue,
            unityNotifiedStatus = AttachmentSyncStatus.SYNCED.ordinalValue,
            lastModifiedDate = Clock.System.now().toEpochMilliseconds(),
            lastDownloadedDate = null,
            description = null
        )
        info("Updating new feature attachments data into tables. FileName - $fileName, Size - $fileSize")
        // Both rows go in as a single map entry, so the base insert receives the pair together.
        insertAttachmentMetaData(mapOf(attachmentModel to fileModel))
    }

    /**
     * Both rows are matched by fileGlobalId. Running them in one transaction keeps the attachment
     * and file rows from disagreeing if either update fails; the file row also gets the current
     * time in epoch milliseconds.
     */
    override suspend fun updateFeatureAttachmentEntry(fileGlobalId: String, relatedItemInternalId: Long, serverId: String,
                                                      name: String, status: Status, uploaded: AttachmentSyncStatus) {
        workDatabase.transaction {
            workDatabase.attachmentQueries.updateAttachment(relatedItemInternalId, serverId, status.name, fileGlobalId)
            workDatabase.fileQueries.updateFileUploadedStatusAndName(uploaded.ordinalValue, Clock.System.now().toEpochMilliseconds(), name, fileGlobalId)
        }
    }

    /**
     * asFlow re-runs the query when its tables change, so collectors see every later insert,
     * update or delete. Rows whose name starts with "sig_" are dropped, as are rows whose server
     * id is null or lacks the "GIS:" prefix. For example, "b.png" with "GIS:" and "sig_1" with
     * "GIS:" yield only "b.png".
     */
    override fun getFeatureAttachments(featureId: Long): Flow<List<AttachmentDomainModel>> {
        return workDatabase.attachmentQueries.attachmentsByRelatedInternalId(featureId).asFlow()
            .mapToList(Dispatchers.Default)
            .map { list ->
                list
                    .filter { !it.name.startsWith("sig_") && (it.serverId?.startsWith("GIS:") == true) }
                    .sortedBy { it.name }
                    .map { attachment -> attachment.transformToDomainModel() }
            }
    }

    override suspend fun deleteAttachmentsBeforeLastModifiedDate(dateInMilliseconds: Long) {
        val allAttachmentsBeforeDate = workDatabase.attachmentQueries.findBeforeLastModifiedDate(dateInMilliseconds).executeAsList()
        // Only COMPLETE rows with a valid feature server id that are SYNCED are removed.
        val quoteAttachmentsBeforeDate = allAttachmentsBeforeDate.filter { old ->
            FeatureAttachmentServerId((old.serverId ?: "")).isValid && AttachmentSyncStatus.from(old.uploaded) == AttachmentSyncStatus.SYNCED && old.status == "COMPLETE"
        }
        // Returning early avoids calling deleteFiles and the delete queries with empty lists.
        if (quoteAttachmentsBeforeDate.isEmpty()) return
        // mapNotNull skips entries whose path cannot be resolved, so those files are not deleted
        // from storage, while their rows are still removed below.
        val quoteAttachmentsFilePathsBeforeDate = quoteAttachmentsBeforeDate.mapNotNull { quote ->
            FileUtils.getFilePathFromDB(quote.filename ?: "", fileDependenciesHelper.fileStorage, quote.type, quote.serverId)
        }
        // Files are removed before the rows, so a failure here leaves the rows in place for a
        // later run.
        fileDependenciesHelper.fileStorage.deleteFiles(quoteAttachmentsFilePathsBeforeDate)
        workDatabase.transaction {
            // Only attachments with COMPLETE status are deleted
            workDatabase.attachmentQueries.deleteByIdsAndStatus(quoteAttachmentsBeforeDate.map { it.internalId }, "COMPLETE")
            workDatabase.fileQueries.deleteByGlobalIds(quoteAttachmentsBeforeDate.map { it.fileGlobalId })
        }
    }
}
