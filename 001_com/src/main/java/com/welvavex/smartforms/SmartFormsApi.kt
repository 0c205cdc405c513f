/*
 * Declares the HTTP endpoints for form definitions, their associations, attribute definitions,
 * forms, attachments and organisation info through Ktorfit annotations, and Ktorfit generates the
 * implementation. Paths are relative, so each one resolves against the base URL of the Ktorfit
 * instance that creates the API. Many paths carry fixed query strings that choose which attributes
 * and relations are requested, and @Query and @Path parameters add the caller's ids. Most reads
 * come back wrapped in UnityNodeAPIResponse, while form writes and attachment calls return bare
 * models.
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
import com.welvavex.unity.api.model.SearchFormsRequest
import com.welvavex.unity.api.model.UnityNodeAPIResponse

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
     * The caller's id is appended after the fixed include parameter, giving for example
     * api/v1/formdefinitions?include=attributeDisplayGroups,geometryType&id=42.
     */
    @GET("api/v1/formdefinitions?include=attributeDisplayGroups,geometryType")
    suspend fun getFormDefinitionByIds(
        @Query("id") id: String
    ): UnityNodeAPIResponse<FormDefinitionResponse>

    /**
     * Requests only the id and configVersion attributes, with exactAttributes=true, and returns
     * the same FormDefinitionResponse type as the full listing.
     */
    @GET("api/v1/formdefinitions?attributes=id,configVersion&exactAttributes=true")
    suspend fun getFormDefinitionConfigVersions(): UnityNodeAPIResponse<FormDefinitionResponse>

    @GET("api/v1/formdefinitions/{id}/domains")
    suspend fun getFormDefinitionDomainsByIds(
        @Path("id") id: String
    ): UnityNodeAPIResponse<DomainDefinition>

    @GET("api/v1/formdefinitionassociations")
    suspend fun getFormDefinitionAssociations(): UnityNodeAPIResponse<FormDefinitionAssociations>

    /**
     * The body is the bare JSON array of resource ids, not an object that wraps them.
     */
    @Headers("Content-Type: application/json")
    @POST("api/v1/formdefinitionassociations/search")
    suspend fun searchFormDefinitionAssociations(
        @Body resourceIds: List<String>
    ): UnityNodeAPIResponse<FormDefinitionAssociations>

    @GET("api/v1/formdefinitionassociations/{id}")
    suspend fun getFormDefinitionAssociationsById(
        @Path("id") resourceId: String
    ): UnityNodeAPIResponse<FormDefinitionAssociations>

    @POST("api/v1/formdefinitionassociations")
    suspend fun postFormDefinitionAssociations(
        @Body request: FormDefinitionAssociations
    ): UnityNodeAPIResponse<FormDefinitionAssociations>

    /**
     * No return type is declared, so callers learn only that the call completed or threw.
     */
    @DELETE("api/v1/forms/{id}")
    suspend fun deleteForm(
        @Path("id") id: String
    )

    /**
     * The only difference from the by-id query below is that this one also requests childIds.
     */
    @GET(
        "api/v1/attributedefinitions?attributes=childIds,dependentChanged,parseValueRegex,config&include=relationships,domainDefinitions,domainDefinitions.categoryValue"
    )
    suspend fun getAttributeDefinitionByFormIds(
        @Query("formDefinitionId") formDefinitionIds: String
    ): UnityNodeAPIResponse<AttributeDefinition>

    @GET(
        "api/v1/attributedefinitions?attributes=dependentChanged,parseValueRegex,config&include=relationships,domainDefinitions,domainDefinitions.categoryValue"
    )
    suspend fun getAttributeDefinitionByIds(
        @Query("id") childAttributeIds: String
    ): UnityNodeAPIResponse<AttributeDefinition>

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
    suspend fun getFormById(
        @Path("id") formId: String
    ): UnityNodeAPIResponse<PostFormResponse>

    /**
     * Returns a bare PostFormResponse rather than the UnityNodeAPIResponse wrapper that getForms
     * and getFormById use.
     */
    @Headers("Content-Type: application/json")
    @POST("api/v1/forms")
    suspend fun createForm(
        @Body request: PostFormRequest
    ): PostFormResponse

    /**
     * Uses PATCH with the same PostFormRequest body as createForm, and takes the target form from
     * formId in the path.
     */
    @Headers("Content-Type: application/json")
    @PATCH("api/v1/forms/{id}")
    suspend fun updateForm(
        @Path("id") formId: String,
        @Body request: PostFormRequest
    ): PostFormResponse

    @GET("api/v1/attachments/{id}")
    suspend fun getAttachmentById(
        @Path("id") attachmentId: String
    ): FormAttachmentData

    /**
     * relatedId defaults to null, and Ktorfit leaves a null query parameter out of the URL.
     */
    @GET("api/v1/attachments")
    suspend fun getAttachments(
        @Query("relatedId") relatedId: String? = null
    ): FormAttachmentData

    /**
     * This path and the one in getUploadUrl lack the api/v1 prefix that the other endpoints use.
     */
    @GET("attachment/{id}/downloadurl")
    suspend fun downloadAttachmentMetadata(@Path("id") id: String): DownloadFormAttachmentMetadata

    @GET
    suspend fun downloadAttachmentFile(@Url fileUrl: String): ByteReadChannel

    @Headers("Content-Type: application/json")
    @POST("api/v1/attachments")
    suspend fun createFormAttachment(
        @Body payload: FormAttachmentPayload
    ): FormAttachmentResponse

    @Headers("Content-Type: application/json")
    @PUT("api/v1/attachments/{id}")
    suspend fun updateFormAttachment(
        @Path("id") id: String,
        @Body payload: FormAttachmentPayload
    ): FormAttachmentResponse

    /**
     * type is sent as photo unless the caller passes another value. The filename and contentType
     * travel as query parameters, not in a body.
     */
    @Headers("Content-Type: application/json")
    @GET("attachment/{id}/uploadurl")
    suspend fun getUploadUrl(
        @Path("id") id: String,
        @Query("name") filename: String,
        @Query("contentType") contentType: String,
        @Query("description") description: String = "",
        @Query("type") type: String = "photo"
    ): DownloadFormAttachmentMetadata

    @DELETE("api/v1/attachments/{id}")
    suspend fun deleteAttachment(
        @Path("id") attachmentId: String
    ): BaseApiResponse

    /**
     * The url value is placed directly before util/info with no separator added, so a non-empty
     * value needs its own trailing slash.
     */
    @GET("{url}util/info")
    suspend fun getOrganizationInfo(
        @Path("url") url: String = ""
    ): OrganisationInfo
}
