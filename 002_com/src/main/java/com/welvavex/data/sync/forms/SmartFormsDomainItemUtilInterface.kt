/*
 * Declares the operations for smart-form domain items: finding form items, converting form
 * responses into domain items and removing items by id. It also covers form attachments through
 * create, update, upload, download and delete calls. The attachment calls are suspend functions,
 * and several return nullable results that callers must check. uploadAttachment takes a
 * FormAttachmentResponse, the type returned by createFormAttachment and updateFormAttachment,
 * together with the file's read channel.
 */
package com.welvavex.data.sync.forms

import com.welvavex.kmp.pelnetix.api.BaseApiResponse
import com.welvavex.kmp.pelnetix.api.models.attachment.FormAttachmentPayload
import com.welvavex.kmp.pelnetix.api.models.attachment.FormAttachmentResponse
import com.welvavex.unity.api.model.PostFormResponse
import io.ktor.utils.io.ByteReadChannel
import tables.DomainItem

interface SmartFormsDomainItemUtilInterface {

   fun findAllFormDomainItems(): List<DomainItem>

   fun convertFormsToDomainItems(formsResponse: List<PostFormResponse>): List<DomainItem>

   fun validateAndRemoveFormDomainItems(formDomainItemsIds: List<String>)

   suspend fun downloadAttachments(fileGlobalId: String): ByteReadChannel?

   suspend fun createFormAttachment(payload: FormAttachmentPayload): FormAttachmentResponse?

   suspend fun updateFormAttachment(id: String, payload: FormAttachmentPayload): FormAttachmentResponse?

   suspend fun uploadAttachment(
      formAttachmentResponse: FormAttachmentResponse,
      fileReadChannel: ByteReadChannel,
      fileSize: String,
      fileFormat: String,
      type: String
   ): ByteReadChannel?

   suspend fun deleteAttachment(attachmentId: String) : BaseApiResponse
}
