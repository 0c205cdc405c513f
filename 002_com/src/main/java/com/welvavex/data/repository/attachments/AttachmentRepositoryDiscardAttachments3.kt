package com.welvavex.data.repository.attachments

import tables.FindByRelatedInternalIds

/**
 * Deletes stored files of drafted attachments whose fileGlobalId is not among
 * finishedWorkAttachmentGlobalIds; attachments whose file path resolves to null are skipped.
 */
private suspend fun AttachmentRepository.discardAttachments(draftedAttachments: List<FindByRelatedInternalIds>, finishedWorkAttachmentGlobalIds: List<String>) {
	draftedAttachments.filter { draftAttachment ->
		// Only delete attachments NOT part of completed/uploaded work
		!finishedWorkAttachmentGlobalIds.contains(draftAttachment.fileGlobalId)
	}.mapNotNull { draftedAttachment ->
		FileUtils.getFilePathFromDB(
			draftedAttachment.filename.orEmpty(),
			fileDependenciesHelper.getFileStorage(),
			draftedAttachment.type,
			draftedAttachment.serverId
		)
	}.also { filesToBeDeleted ->
		fileDependenciesHelper.getFileStorage().deleteFiles(filesToBeDeleted)
	}
}
