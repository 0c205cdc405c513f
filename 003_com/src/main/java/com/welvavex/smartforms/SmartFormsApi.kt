/*
 * Declares the remote calls for form definitions, attributes, workflows, forms and attachments as
 * a Ktorfit interface, whose annotations map each suspend method to an HTTP request on a relative
 * path. The form-definition, workflow and form read calls return a UnityNodeAPIResponse wrapper,
 * while form writes and attachment calls return their model types directly. downloadAttachmentFile
 * is the only call that takes a full address through @Url instead of a relative path.
 */
package com.welvavex.smartforms

import com.welvavex.kmp.pelnetix.api.BaseApiResponse
import com.welvavex.kmp.pelnetix.api.models.attachment.DownloadFormAttachmentMetadata
import com.welvavex.kmp.pelnetix.api.models.attachment.FormAttachmentData
import com.welvavex.kmp.pelnetix.api.models.attachment.FormAttachmentPayload
import com.welvavex.kmp.pelnetix.api.models.attachment.FormAttachmentResponse
import com.welvavex.kmp.pelnetix.api.models.attachment.SearchAttachmentsRequest
import com.welvavex.unity.api.model.ActionTrigger
import com.welvavex.unity.api.model.AttributeDefinition
import com.welvavex.unity.api.model.DomainDefinition
import com.welvavex.unity.api.model.FormDefinitionAssociations
import com.welvavex.unity.api.model.FormDefinitionResponse
import com.welvavex.unity.api.model.OrganisationInfo
import com.welvavex.unity.api.model.PostFormRequest
import com.welvavex.unity.api.model.PostFormResponse
import com.welvavex.unity.api.model.SearchFormsRequest
import com.welvavex.unity.api.model.UnityNodeAPIResponse
import com.welvavex.unity.api.model.Workflow
import com.welvavex.unity.api.model.WorkflowAssociation
import com.welvavex.unity.api.model.WorkflowAssociationsSearchRequest
import com.welvavex.unity.api.model.WorkflowSearchByIdsRequest
import de.jensklingenberg.ktorfit.http.Body
import de.jensklingenberg.ktorfit.http.DELETE
import de.jensklingenberg.ktorfit.http.GET
import de.jensklingenberg.ktorfit.http.Headers
import de.jensklingenberg.ktorfit.http.PATCH
import de.jensklingenberg.ktorfit.http.POST
import de.jensklingenberg.ktorfit.http.PUT
import de.jensklingenberg.ktorfit.http.Path
import de.jensklingenberg.ktorfit.http.Query
import de.jensklingenberg.ktorfit.http.Url
import io.ktor.utils.io.ByteReadChannel

interface SmartFormsApi {

    @GET("api/v1/formdefinitions")
    suspend fun getFormDefinitions(): UnityNodeAPIResponse<FormDefinitionResponse>

    /**
     * The id query parameter is appended after the fixed include list, so the response also
     * carries attribute display groups and geometry type.
     */
    @GET("api/v1/formdefinitions?include=attributeDisplayGroups,geometryType")
    suspend fun getFormDefinitionByIds(
        @Query("id") id: String
    ): UnityNodeAPIResponse<FormDefinitionResponse>

    /**
     * Limits each record to id and configVersion, which gives a lighter response than
     * getFormDefinitions.
     */
    @GET("api/v1/formdefinitions?attributes=id,configVersion&exactAttributes=true")
    suspend fun getFormDefinitionConfigVersions(): UnityNodeAPIResponse<FormDefinitionResponse>

    /**
     * The body is the bare list of resource ids, sent as a JSON array.
     */
    @Headers("Content-Type: application/json")
    @POST("api/v1/actiontriggers/search")
    suspend fun getActionTriggers(
        @Body resourceIds: List<String>
    ): UnityNodeAPIResponse<ActionTrigger>

    @GET("api/v1/formdefinitions/{id}/domains")
    suspend fun getFormDefinitionDomainsByIds(
        @Path("id") id: String
    ): UnityNodeAPIResponse<DomainDefinition>

    @GET("api/v1/formdefinitionassociations")
    suspend fun getFormDefinitionAssociations(): UnityNodeAPIResponse<FormDefinitionAssociations>

    @Headers("Content-Type: application/json")
    @POST("api/v1/formdefinitionassociations/search")
    suspend fun searchFormDefinitionAssociations(
        @Body resourceIds: List<String>
    ): UnityNodeAPIResponse<FormDefinitionAssociations>

    @GET("api/v1/formdefinitionassociations/{id}")
    suspend fun getFormDefinitionAssociationsById(
        @Path("id") resourceId: String
    ): UnityNodeAPIResponse<FormDefinitionAssociations>

    /**
     * Unlike the other POST calls here, this one sets no explicit Content-Type header.
     */
    @POST("api/v1/formdefinitionassociations")
    suspend fun postFormDefinitionAssociations(@Body request: FormDefinitionAssociations):
            UnityNodeAPIResponse<FormDefinitionAssociations>


    @Headers("Content-Type: application/json")
    @POST("api/v1/workflowassociations/search")
    suspend fun searchWorkflowAssociations(
        @Body request: WorkflowAssociationsSearchRequest
    ): UnityNodeAPIResponse<WorkflowAssociation>

    @Headers("Content-Type: application/json")
    @POST("api/v1/workflows/search?include=stageDefinitions.actions.groups")
    suspend fun searchWorkflowByIds(
        @Body request: WorkflowSearchByIdsRequest
    ): UnityNodeAPIResponse<Workflow>

    /**
     * Declares no return type, so no response body is decoded.
     */
    @DELETE("api/v1/forms/{id}")
    suspend fun deleteForm(
        @Path("id") id: String,
    )

    /**
     * Requests childIds, which getAttributeDefinitionByIds leaves out of its attribute list;
     * formDefinitionIds is passed as one string.
     */
    @GET("api/v1/attributedefinitions?attributes=childIds,dependentChanged,parseValueRegex,config&include=relationships,domainDefinitions,domainDefinitions.categoryValue")
    suspend fun getAttributeDefinitionByFormIds(
        @Query("formDefinitionId") formDefinitionIds: String
    ): UnityNodeAPIResponse<AttributeDefinition>

    //dependent rule attributes not included in the above set are pulled using below query
    @GET("api/v1/attributedefinitions?attributes=dependentChanged,parseValueRegex,config&include=relationships,domainDefinitions,domainDefinitions.categoryValue")
    suspend fun getAttributeDefinitionByIds(
        @Query("id") childAttributeIds: String
    ): UnityNodeAPIResponse<AttributeDefinition>

    /**
     * All linked entity ids go into a single query value.
     */
    @GET("api/v1/forms")
    suspend fun getForms(
        @Query("linkedEntityId") linkedEntityIds: String
    ): UnityNodeAPIResponse<PostFormResponse>

    @Headers("Content-Type: application/json")
    @POST("api/v1/forms/search")
    suspend fun searchForms(
        @Body request: SearchFormsRequest
    ): UnityNodeAPIResponse<PostFormResponse>

    @GET("api/v1/forms/{id}")
    suspend fun getFormById(@Path("id") formId: String): UnityNodeAPIResponse<PostFormResponse>

    /**
     * Create and update return PostFormResponse unwrapped, not inside UnityNodeAPIResponse as
     * getFormById does.
     */
    @Headers("Content-Type: application/json")
    @POST("api/v1/forms")
    suspend fun createForm(@Body request: PostFormRequest): PostFormResponse

    /**
     * PATCH sends the same PostFormRequest shape as createForm, addressed by formId in the path.
     */
    @Headers("Content-Type: application/json")
    @PATCH("api/v1/forms/{id}")
    suspend fun updateForm(@Path("id") formId: String, @Body request: PostFormRequest): PostFormResponse

    @GET("api/v1/attachments/{id}")
    suspend fun getAttachmentById(@Path("id") attachmentId: String): FormAttachmentData

    /**
     * With the default null relatedId, Ktorfit leaves the query parameter out of the URL.
     */
    @GET("api/v1/attachments")
    suspend fun getAttachments(@Query("relatedId") relatedId: String? = null): FormAttachmentData

    @Headers("Content-Type: application/json")
    @POST("api/v1/attachments/search")
    suspend fun  searchAttachments(@Body request: SearchAttachmentsRequest): FormAttachmentData

    /**
     * Unlike most paths here, this one has no api/v1 prefix, and its metadata type is shared with
     * getUploadUrl.
     */
    @GET("attachment/{id}/downloadurl")
    suspend fun downloadAttachmentMetadata(@Path(value = "id") id: String): DownloadFormAttachmentMetadata

    @GET
    suspend fun downloadAttachmentFile(@Url fileUrl: String): ByteReadChannel

    @Headers("Content-Type: application/json")
    @POST("api/v1/attachments")
    suspend fun createFormAttachment(@Body payload: FormAttachmentPayload): FormAttachmentResponse

    /**
     * PUT to the attachment's id, using the same payload type as createFormAttachment.
     */
    @Headers("Content-Type: application/json")
    @PUT("api/v1/attachments/{id}")
    suspend fun updateFormAttachment(
        @Path("id") id: String,
        @Body payload: FormAttachmentPayload
    ): FormAttachmentResponse

    /**
     * Unless overridden, description is sent empty and type is sent as photo; the Content-Type
     * header is attached even though this GET has no body.
     */
    @Headers("Content-Type: application/json")
    @GET("attachment/{id}/uploadurl")
    suspend fun getUploadUrl(
        @Path(value = "id") id: String,
        @Query("name") filename: String,
        @Query("contentType") contentType: String,
        @Query("description") description: String = "",
        @Query("type") type: String = "photo",
    ): DownloadFormAttachmentMetadata

    /**
     * Returns BaseApiResponse rather than an attachment model.
     */
    @DELETE("api/v1/attachments/{id}")
    suspend fun deleteAttachment(@Path("id") attachmentId: String): BaseApiResponse

    /**
     * The url path value prefixes util/info, so with the default empty string the path is just
     * util/info under the base URL.
     */
    @GET("{url}util/info")
    suspend fun getOrganizationInfo(@Path(value = "url") url: String = ""): OrganisationInfo
}
