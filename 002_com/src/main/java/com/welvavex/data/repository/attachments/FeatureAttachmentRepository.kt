/*
 * Creates and cleans up the stored records of feature attachments. addFeatureAttachmentEntry
 * builds a paired Attachment and File row that point to a path under the files directory, then
 * passes them to the base class's insertAttachmentMetaData. getFeatureAttachments turns the
 * attachment query into a flow of filtered, ordered domain models.
 * deleteAttachmentsBeforeLastModifiedDate removes older synced rows: it deletes their files on
 * disk first, then deletes the rows from both tables in one transaction.
 */
package com.welvavex.data.repository.attachments

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.welvavex.data.FeatureAttachmentServerId
import com.welvavex.data.Sequence
import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import com.welvavex.kmp.util.info
import com.welvavex.storage.FileDependenciesHelperInterface
import com.welvavex.work.WorkDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.datetime.Clock
import tables.Attachment
import tables.File

class FeatureAttachmentRepository(
    private val fileDependenciesHelper: FileDependenciesHelperInterface
) : BaseAttachmentRepository(fileDependenciesHelper), FeatureAttachmentRepositoryInterface, DbClient {

    /**
     * Database handle from the injectDB delegate, used by the query and delete methods below.
     */
    private val workDatabase: WorkDatabase by injectDB()

    override suspend fun addFeatureAttachmentEntry(
        serverId: Long,
        featureId: Long,
        layerName: String,
        contentType: String,
        fileName: String,
        fileSize: Long
    ) {
        // The internal id keys the Attachment row. The global id links Attachment.file_global_id
        // to File.global_id and prefixes the stored file name, so two uploads both named photo.jpg
        // get different paths.
        val fileInternalId = Sequence.getNextVal()
        val fileGlobalId = Sequence.createGlobalId()

        // Only the target path is computed and logged; no file is written here.
        val fileStoragePath = fileDependenciesHelper.fileStorage.let { storage ->
            storage.getFileAbsolutePath(
                storage.getFilesDir(),
                "$fileGlobalId-$fileName"
            )
        }.also { info("New Feature Attachment ($fileName) - $it") }


        // The layer name and the server id together form the stored server id, which later lets
        // deletion test FeatureAttachmentServerId.isValid.
        val dbServerId = FeatureAttachmentServerId(layerName, serverId).toDbServerId()
        // Both upload flags and the download flag are set to DONT_AUTO_DOWNLOAD, while the
        // thumbnail flag is SYNCED. Position is fixed at 1, so attachments added here tie when
        // sorted.
        val attachmentEntity: Pair<Attachment, File> = Attachment(
            internal_id = fileInternalId,
            file_global_id = fileGlobalId,
            server_id = dbServerId,
            related_internal_id = featureId,
            name = null,
            position = 1L,
            time = null,
            type = "COMPLETE",
            uploaded = AttachmentSyncStatus.DONT_AUTO_DOWNLOAD.ordinalValue,
            resource_id = null
        ) to File(
            type = contentType,
            downloaded = AttachmentSyncStatus.DONT_AUTO_DOWNLOAD.ordinalValue,
            filename = FileUtils.getFileNameForDB(fileStoragePath),
            sha1sum = null,
            session_symbol_id = null,
            global_id = fileGlobalId,
            name = fileName,
            size = fileSize,
            attachment_type = FileUtils.getAttachmentType(contentType).name,
            uploaded = AttachmentSyncStatus.DONT_AUTO_DOWNLOAD.ordinalValue,
            thumbnail = AttachmentSyncStatus.SYNCED.ordinalValue,
            last_modified_date = Clock.System.now().toEpochMilliseconds(),
            emergency_id = null,
            ecd_status = null
        )

        info("Updating new feature attachments data into tables. FileName - $fileName, Size - $fileSize")
        // A single-entry map, so each call inserts exactly one Attachment/File pair.
        insertAttachmentMetaData(mapOf(attachmentEntity))
    }

    override fun getFeatureAttachments(featureId: Long): Flow<List<AttachmentDomainModel>> {
        // asFlow re-runs the query whenever the attachment table changes, so the filtering below
        // is applied to every new result.
        val attachmentsFlow = workDatabase.attachmentQueries
            .attachmentsByRelatedInternalId(featureId)
            .asFlow()
            .mapToList(Dispatchers.Default)
        return attachmentsFlow.map { attachments ->
            // Skip names prefixed with "sig_" and keep only attachments with a "GIS:" server id
            attachments
                .filter { !it.name.startsWith("sig_") && it.serverId?.startsWith("GIS:") == true }
                .sortedBy { it.position }
                .map { transformToDomainModel(it) }
        }
    }

    override suspend fun deleteAttachmentsBeforeLastModifiedDate(dateInMilliseconds: Long) {
        val attachmentsToDelete = workDatabase.attachmentQueries.findBeforeLastModifiedDate(
            lastModifiedDate = dateInMilliseconds
        )
            .executeAsList()
            .filter {
                // Only COMPLETE rows with a valid feature server id that are fully SYNCED are removed, so
                // pending local changes survive cleanup.
                FeatureAttachmentServerId(it.serverId ?: "").isValid() && AttachmentSyncStatus.from(it.uploaded) == AttachmentSyncStatus.SYNCED && it.status == "COMPLETE"
            }

        // Returning early skips the file deletion and the database deletes when there is nothing
        // to remove.
        if (attachmentsToDelete.isEmpty()) {
            // No local data to clean up
            return
        }

        // mapNotNull drops rows that have no resolvable path. Those rows are still deleted from
        // the database below.
        val filePathsToDelete = attachmentsToDelete
            .mapNotNull {
                FileUtils.getFilePathFromDB(
                    it.filename ?: "",
                    fileStorage = fileDependenciesHelper.fileStorage,
                    extension = it.type,
                    serverId = it.serverId
                )
            }

        // Files are removed before the rows, so the paths are worked out from rows that still
        // exist.
        fileDependenciesHelper.fileStorage.deleteFiles(filePathsToDelete)

        // Deleting from both tables inside one transaction keeps Attachment and File rows from
        // being removed one without the other.
        workDatabase.transaction {
            // Passing COMPLETE again limits the delete to rows whose status is still COMPLETE at
            // this point.
            workDatabase.attachmentQueries.deleteByIdsAndStatus(
                ids = attachmentsToDelete.map { it.internalId },
                status = "COMPLETE"
            )

            workDatabase.fileQueries.deleteByGlobalIds(
                globalIds = attachmentsToDelete.map { it.fileGlobalId }
            )
        }
    }

}
