package com.welvavex.data.repository.attachments

// Deletes the stored files of the given attachments, skipping paths still used by other attachments.
internal suspend fun BaseAttachmentRepository.deleteRepeatingAttachmentFiles(
    attachments: List<AttachmentDomainModel>,
    repeatingFilePaths: Set<String>
) {
    // A null filePath is never in the set, so it survives this filter and is then dropped by
    // mapNotNull.
    val filesToDelete = attachments.filterNot { it.filePath in repeatingFilePaths }
    // Skips the storage call when every path is still in use.
    if (filesToDelete.isNotEmpty()) {
        fileDependenciesHelper.fileStorage
            .deleteFiles(filesToDelete.mapNotNull { it.filePath })
    }
}
