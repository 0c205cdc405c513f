package com.welvavex.data.sync.ebuildersync

import com.welvavex.di.DbClient
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import tables.FindByRelatedInternalIds

/**
 * Files with an attributeDefinitionId are left out of every step.
 */
class EBuilderWorkflowRepository(
    private val eBuilderFileRepository: EBuilderFileRepositoryInterface,
) : EBuilderWorkflowRepositoryInterface, DbClient {


        /**
         * Function will query the files attached to a section (or repeatable response). Then it will run the below Flow: <br>
         * 1. Upload all DB stored files attached to the section (or repeatable response) that have no server id yet. <br>
         * 2. Combine the ids of the uploaded files with the server ids of the files that already exist on eBuilder. <br>
         * 3. Download DB stored files that exist on eBuilder for that section (or repeatable response). <br>
         * @param internalId of the specific section or repeatable response to find attached files.
         * @param destinationFolder from EBuilder OData of the specific section or repeatable response. Used for uploaded files.
         * @return comma separated ids of all files to attach.
         */
        override suspend fun createActionSectionFilesIdString(
            internalId: Long,
            destinationFolder: String?,
        ): String {
            // The scope returns only after loading finishes, and a failure in loading is rethrown
            // here.
            val allActivityFiles: List<FindByRelatedInternalIds> = coroutineScope {
                val activityFilesDeferred = async {
                    loadActivityFiles(internalId = internalId)
                }
                activityFilesDeferred.await()
            }

            // Step 1:
            val filesQueuedForUpload =
                allActivityFiles.filter { it.attributeDefinitionId == null && it.serverId == null }
            // Stays empty when nothing is uploaded, so only ids of files already on eBuilder are
            // returned.
            var fileIdsToAttach: String = ""
            if (filesQueuedForUpload.isNotEmpty()) {
                fileIdsToAttach = eBuilderFileRepository.uploadDomainItemFiles(
                    internalId,
                    filesQueuedForUpload,
                    destinationFolder,
                )
            }

            // Step 2
            val filesFromEBuilder =
                allActivityFiles.filter { it.attributeDefinitionId == null && it.serverId != null }
                    .map { it.serverId ?: "" }
            // With no uploads this joins to a leading comma (",a,b"), and with no existing files
            // to a trailing one ("x,"); the prefix and suffix removal leaves "a,b" or "x", and two
            // empty parts give "".
            val fileIds = listOf(fileIdsToAttach, filesFromEBuilder.joinToString(","))
            fileIdsToAttach = fileIds.joinToString(",")
                .removePrefix(",").removeSuffix(",")

            // Step 3
            eBuilderFileRepository.downloadDomainItemFiles(filesFromEBuilder)

            return fileIdsToAttach
        }

}
