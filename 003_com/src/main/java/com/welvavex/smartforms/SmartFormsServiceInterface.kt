/*
 * Declares the suspend operations for smart forms: reading form definitions, associations,
 * workflows, action triggers and attribute definitions; creating, updating, searching and deleting
 * forms; and handling form attachments and organisation info. Two result styles are used: some
 * members return a nullable value, while others wrap the outcome in Result, which the caller must
 * unwrap or check. The signatures imply an upload order: createFormAttachment or
 * updateFormAttachment yields the FormAttachmentResponse that getUploadUrl needs, and
 * uploadAttachmentFile then sends a byte channel to an upload URL.
 */
package com.welvavex.smartforms

import com.welvavex.kmp.pelnetix.api.BaseApiResponse
import com.welvavex.kmp.pelnetix.api.models.attachment.DownloadFormAttachmentMetadata
import com.welvavex.kmp.pelnetix.api.models.attachment.FormAttachmentData
import com.welvavex.kmp.pelnetix.api.models.attachment.FormAttachmentPayload
import com.welvavex.kmp.pelnetix.api.models.attachment.FormAttachmentResponse
import com.welvavex.unity.api.model.ActionTrigger
import com.welvavex.unity.api.model.AttributeDefinition
import com.welvavex.unity.api.model.DomainDefinition
import com.welvavex.unity.api.model.FormDefinitionAssociations
import com.welvavex.unity.api.model.FormDefinitionResponse
import com.welvavex.unity.api.model.OrganisationInfo
import com.welvavex.unity.api.model.PostFormRequest
import com.welvavex.unity.api.model.PostFormResponse
import com.welvavex.unity.api.model.UnityNodeAPIResponse
import com.welvavex.unity.api.model.Workflow
import com.welvavex.unity.api.model.WorkflowAssociation
import io.ktor.utils.io.ByteReadChannel

interface SmartFormsServiceInterface {

    /**
     * Get Form Definition
     */
    suspend fun getFormDefinitions(): UnityNodeAPIResponse<FormDefinitionResponse>?

    /**
     * Get Form Definition By Id
     */
    suspend fun getFormDefinitionsById(id: String): UnityNodeAPIResponse<FormDefinitionResponse>?

    /**
     * Get Form Definition Domains By Id
     */
    suspend fun getFormDefinitionDomainsById(id: String): UnityNodeAPIResponse<DomainDefinition>?

    /**
     * Get Form Definition Associations
     */
    suspend fun getFormDefinitionAssociations(): UnityNodeAPIResponse<FormDefinitionAssociations>?

    /**
     * Get Form Definition Configuration versions
     */
    suspend fun getFormDefinitionConfigVersions(): UnityNodeAPIResponse<FormDefinitionResponse>?

    /**
     * Get Action Triggers
     */
    suspend fun getActionTriggers(resourceIds: List<String>): UnityNodeAPIResponse<ActionTrigger>?

    /**
     * Search Form Definition Associations By Ids
     */
    suspend fun searchFormDefinitionAssociationsByIds(resourceIds: List<String>): List<FormDefinitionAssociations>?

    /**
     * Search Workflow Associations
     */
    suspend fun searchWorkflowAssociations(resourceIds: List<String>): List<WorkflowAssociation>?

    /**
     * Search Workflows By Ids
     */
    suspend fun searchWorkflowByIds(workflowIds: List<String>): UnityNodeAPIResponse<Workflow>?

    suspend fun getFormDefinitionAssociationsById(resourceId: String): FormDefinitionAssociations?

    suspend fun postFormDefinitionAssociations(formDefinitionAssociations: FormDefinitionAssociations): UnityNodeAPIResponse<FormDefinitionAssociations>?

    suspend fun getAttributeDefinitionsByFormIds(formDefinitionIds: String): Result<UnityNodeAPIResponse<AttributeDefinition>?>

    /**
     * The nullable response is wrapped in Result, so callers must handle both a failed Result and
     * a successful Result holding null.
     */
    suspend fun getAttributeDefinitionByIds(ids: String): Result<UnityNodeAPIResponse<AttributeDefinition>?>

    /**
     * Success carries no data; the Result only reports whether the delete completed or which
     * exception ended it.
     */
    suspend fun deleteForm(id: String): Result<Unit>

    /**
     * Takes a single String of linked entity ids, while searchForms takes a List.
     */
    suspend fun getForms(linkedEntityIds: String): List<PostFormResponse>?

    suspend fun searchForms(linkedEntityIds: List<String>): List<PostFormResponse>?

    suspend fun createForm(request: PostFormRequest): Result<PostFormResponse>

    /**
     * Uses the same request type as createForm; formId selects the form to change.
     */
    suspend fun updateForm(formId: String, request: PostFormRequest): Result<PostFormResponse>

    /**
     * Looks up one attachment by id, returning the same FormAttachmentData type as the list and
     * search calls below.
     */
    suspend fun getAttachmentById(attachmentId: String): Result<FormAttachmentData>
    suspend fun getAttachments(relatedId: String?): Result<FormAttachmentData>
    suspend fun searchAttachments(relatedIds: List<String>): Result<FormAttachmentData>
    /**
     * Returns only metadata; the file bytes come from downloadAttachmentFile.
     */
    suspend fun downloadAttachmentMetadata(fileGlobalId: String): Result<DownloadFormAttachmentMetadata>
    /**
     * The returned ByteReadChannel is the type that FileStorage.saveFile(ByteReadChannel, ...)
     * consumes, so a download can be streamed straight to disk.
     */
    suspend fun downloadAttachmentFile(url: String): Result<ByteReadChannel>
    suspend fun createFormAttachment(payload: FormAttachmentPayload): Result<FormAttachmentResponse>
    suspend fun updateFormAttachment(id: String, payload: FormAttachmentPayload): Result<FormAttachmentResponse>
    /**
     * Needs a FormAttachmentResponse, which createFormAttachment or updateFormAttachment returns;
     * when the caller omits type, "photo" is passed.
     */
    suspend fun getUploadUrl(
        formAttachmentResponse: FormAttachmentResponse,
        fileFormat: String,
        type: String = "photo"
    ): Result<DownloadFormAttachmentMetadata>

    /**
     * fileSize is a String, so the Long from FileStorage.getFileSize must be converted; the
     * channel and contentType can come from getFileReadChannel and getContentTypeForAttachment.
     */
    suspend fun uploadAttachmentFile(
        uploadUrl: String,
        fileReadChannel: ByteReadChannel,
        fileSize: String,
        contentType: String,
        type: String
    ): Result<ByteReadChannel>

    suspend fun deleteAttachment(attachmentId: String): Result<BaseApiResponse>
    /**
     * Returns a plain nullable value rather than a Result, unlike the attachment members.
     */
    suspend fun getOrganisationInfo(url: String = ""): OrganisationInfo?
}
