/*
 * Declares the suspend operations a SmartForms service offers over form definitions, associations,
 * attribute definitions, saved forms, form attachments and organisation info. Results come in two
 * styles. Definition and association lookups and form searches return a nullable value. Form
 * writes, attribute lookups and attachment calls wrap their value in Result. Callers must
 * therefore handle both absence and failure.
 */
package com.welvavex.smartforms

import com.welvavex.kmp.pelnetix.api.BaseApiResponse
import com.welvavex.kmp.pelnetix.api.models.attachment.DownloadFormAttachmentMetadata
import com.welvavex.kmp.pelnetix.api.models.attachment.FormAttachmentData
import com.welvavex.kmp.pelnetix.api.models.attachment.FormAttachmentPayload
import com.welvavex.kmp.pelnetix.api.models.attachment.FormAttachmentResponse
import com.welvavex.unity.api.model.AttributeDefinition
import com.welvavex.unity.api.model.DomainDefinition
import com.welvavex.unity.api.model.FormDefinitionAssociations
import com.welvavex.unity.api.model.FormDefinitionResponse
import com.welvavex.unity.api.model.OrganisationInfo
import com.welvavex.unity.api.model.PostFormRequest
import com.welvavex.unity.api.model.PostFormResponse
import com.welvavex.unity.api.model.UnityNodeAPIResponse
import io.ktor.utils.io.ByteReadChannel

interface SmartFormsServiceInterface {
    /**
     * Null gives the caller no reason why nothing came back, unlike the Result-returning calls
     * further down.
     */
    suspend fun getFormDefinitions(): UnityNodeAPIResponse<FormDefinitionResponse>?
    suspend fun getFormDefinitionsById(id: String): UnityNodeAPIResponse<FormDefinitionResponse>?
    suspend fun getFormDefinitionDomainsById(id: String): UnityNodeAPIResponse<DomainDefinition>?
    suspend fun getFormDefinitionAssociations(): UnityNodeAPIResponse<FormDefinitionAssociations>?
    suspend fun getFormDefinitionConfigVersions(): UnityNodeAPIResponse<FormDefinitionResponse>?
    suspend fun searchFormDefinitionAssociationsByIds(resourceIds: List<String>): List<FormDefinitionAssociations>?
    suspend fun getFormDefinitionAssociationsById(resourceId: String): FormDefinitionAssociations?
    suspend fun postFormDefinitionAssociations(formDefinitionAssociations: FormDefinitionAssociations): UnityNodeAPIResponse<FormDefinitionAssociations>?
    suspend fun getAttributeDefinitionsByFormIds(formDefinitionIds: String): Result<UnityNodeAPIResponse<AttributeDefinition>>
    /**
     * Takes the ids as one String, as getAttributeDefinitionsByFormIds does for form ids, unlike
     * searchFormDefinitionAssociationsByIds, which takes a List.
     */
    suspend fun getAttributeDefinitionByIds(ids: String): Result<UnityNodeAPIResponse<AttributeDefinition>>
    suspend fun deleteForm(id: String): Result<Unit>
    /**
     * getForms takes the linked entity ids as one String, while searchForms takes a List. Both
     * yield PostFormResponse, the type that createForm and updateForm return.
     */
    suspend fun getForms(linkedEntityIds: String): List<PostFormResponse>?
    suspend fun createForm(request: PostFormRequest): Result<PostFormResponse>
    suspend fun updateForm(formId: String, request: PostFormRequest): Result<PostFormResponse>
    suspend fun getAttachmentById(attachmentId: String): Result<FormAttachmentData>
    suspend fun getAttachments(relatedId: String?): Result<FormAttachmentData>
    suspend fun downloadAttachmentMetadata(fileGlobalId: String): Result<DownloadFormAttachmentMetadata>
    suspend fun downloadAttachmentFile(url: String): Result<ByteReadChannel>
    suspend fun createFormAttachment(payload: FormAttachmentPayload): Result<FormAttachmentResponse>
    suspend fun updateFormAttachment(
        id: String,
        payload: FormAttachmentPayload
    ): Result<FormAttachmentResponse>
    /**
     * Takes the FormAttachmentResponse that createFormAttachment or updateFormAttachment return.
     * An attachment record must therefore exist before an upload URL can be requested.
     */
    suspend fun getUploadUrl(formAttachmentResponse: FormAttachmentResponse, fileFormat: String): Result<DownloadFormAttachmentMetadata>
    /**
     * The body is read from fileReadChannel, and the file size is passed as a String, not a
     * number.
     */
    suspend fun uploadAttachmentFile(
        uploadUrl: String,
        fileReadChannel: ByteReadChannel,
        fileSize: String,
        contentType: String
    ): Result<ByteReadChannel>
    suspend fun deleteAttachment(attachmentId: String): Result<BaseApiResponse>
    suspend fun searchForms(linkedEntityIds: List<String>): List<PostFormResponse>?
    suspend fun getOrganisationInfo(url: String = ""): OrganisationInfo?
}
