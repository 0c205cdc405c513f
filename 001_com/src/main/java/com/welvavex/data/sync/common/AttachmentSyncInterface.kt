/*
 * Declares suspending attachment work: downloading one attachment by its ids, file name and domain
 * item type, and pushing activity attachments through a Pelnetix service.
 */
package com.welvavex.data.sync.common

import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface

interface AttachmentSyncInterface {
    suspend fun downloadAttachment(attachmentId: String, attachmentInternalId: Long, fileName: String, domainItemTypeId: String)

    suspend fun activitiesAttachmentPush(pelnetixService: PelnetixServiceInterface)
}
