/*
 * Deletes the local files of draft attachments that did not end up in finished work. Drafts with a
 * finished fileGlobalId are kept, the rest become stored paths through FileUtils, and every path
 * goes to file storage in one deleteFiles call.
 */
package com.welvavex.data.repository.attachments

import tables.FindByRelatedInternalIds

/**
 * Deletes stored files of drafted attachments whose fileGlobalId is not among
 * finishedWorkAttachmentGlobalIds; attachments whose file path resolves to null are skipped.
 */
internal suspend fun AttachmentRepository.discardAttachments(draftedAttachments: List<FindByRelatedInternalIds>, finishedWorkAttachmentGlobalIds: List<String>) {
	// deleteFiles runs even when no path remains, with an empty list.
	draftedAttachments.filter { draftAttachment ->
		// Only delete attachments NOT part of completed/uploaded work
		!finishedWorkAttachmentGlobalIds.contains(draftAttachment.fileGlobalId)
	}.mapNotNull { draftedAttachment ->
		FileUtils.getFilePathFromDB(
			draftedAttachment.filename.orEmpty(),
			fileDependenciesHelper.fileStorage,
			draftedAttachment.type,
			draftedAttachment.serverId
		)
	}.also { filesToBeDeleted ->
		fileDependenciesHelper.fileStorage.deleteFiles(filesToBeDeleted)
	}
}
