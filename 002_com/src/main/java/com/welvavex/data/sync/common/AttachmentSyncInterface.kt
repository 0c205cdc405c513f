/*
 * Declares suspend operations that push smart form and activity attachments and download one
 * attachment by its ids, name and optional size.
 */
package com.welvavex.data.sync.common

import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface

interface AttachmentSyncInterface {
    suspend fun smartFormsAttachmentPush()

    suspend fun activitiesAttachmentPush(pelnetixService: PelnetixServiceInterface)

    suspend fun downloadAttachment(attachmentId: String, attachmentInternalId: Long, fileGlobalId: String, fileName: String, fileSize: Long?, domainItemTypeId: String)
}
