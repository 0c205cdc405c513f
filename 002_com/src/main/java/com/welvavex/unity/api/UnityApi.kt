/*
 * Declares the Ktorfit HTTP contract for the Unity server. Each suspend method maps to one
 * request, and the generated implementation builds the URL from the annotation, adds any fixed
 * headers, encodes the body and decodes the reply into the declared type. Every path here is
 * relative, so it resolves against the base URL the Ktorfit instance was built with. Calls under
 * unity/ return plain models. Most calls under api/ return a UnityNodeAPIResponse wrapper; the map
 * service lookups are the exceptions.
 */
package com.welvavex.unity.api

import com.welvavex.kmp.oauth.GenericTokenInfo
import com.welvavex.unity.api.model.Application
import com.welvavex.unity.api.model.AttributeDefinition
import com.welvavex.unity.api.model.ConfigInfo
import com.welvavex.unity.api.model.DomainItemClassification
import com.welvavex.unity.api.model.DomainItemPullResponse
import com.welvavex.unity.api.model.DomainItemType
import com.welvavex.unity.api.model.FormDefinition
import com.welvavex.unity.api.model.GlobalParameter
import com.welvavex.unity.api.model.MapLayer
import com.welvavex.unity.api.model.MapService
import com.welvavex.unity.api.model.OrganisationalUnit
import com.welvavex.unity.api.model.UnityNodeAPIResponse
import com.welvavex.unity.api.model.UnityToken
import com.welvavex.unity.api.model.User
import com.welvavex.unity.api.model.UserAccount
import com.welvavex.unity.api.model.UserGroup
import com.welvavex.unity.api.util.DomainItemPullRequestPayload
import com.welvavex.unity.api.util.LoginPayload

import de.jensklingenberg.ktorfit.http.Body
import de.jensklingenberg.ktorfit.http.GET
import de.jensklingenberg.ktorfit.http.Headers
import de.jensklingenberg.ktorfit.http.POST
import de.jensklingenberg.ktorfit.http.Path
import de.jensklingenberg.ktorfit.http.Query

import io.ktor.client.statement.HttpStatement

interface UnityApi {
    /**
     * Sends the LoginPayload as a JSON body and decodes the reply into UnityToken. The f=json flag
     * is fixed in the URL.
     */
    @Headers("Accept: text/plain", "Content-Type: application/json")
    @POST("unity/tokens?f=json")
    suspend fun getUnityToken(@Body rawBody: LoginPayload): UnityToken

    /**
     * Declared to return the body as a plain String instead of a model.
     */
    @GET("unity/util/serverversion")
    suspend fun getServerVersion(): String

    @GET("api/globalparameters")
    suspend fun getGlobalParameters(): UnityNodeAPIResponse<GlobalParameter>

    /**
     * Hits the same endpoint as getGlobalParameters, narrowed by the caller's text passed as the
     * filterBy query parameter.
     */
    @GET("api/globalparameters")
    suspend fun getGlobalParameter(
        @Query("filterBy") filter: String
    ): UnityNodeAPIResponse<GlobalParameter>

    /**
     * The platform argument fills the placeholder inside the query string. Returning HttpStatement
     * leaves it to the caller to execute the request and read the response.
     */
    @GET("unity/applications/configVersions?platform={platform}")
    suspend fun getApplicationVersions(@Path("platform") platform: Int): HttpStatement

    @GET("unity/util/info")
    suspend fun getConfigInfo(): ConfigInfo

    @GET("unity/useraccounts/@me")
    suspend fun getUser(): User

    /**
     * The fixed query asks for allowedDomainItemTypes and embeds persons, applications,
     * organisational units and groups in the same response.
     */
    @GET("api/useraccounts?attributes=allowedDomainItemTypes&include=persons,applications,organisationalUnits,groups")
    suspend fun getUserAccounts(): UnityNodeAPIResponse<UserAccount>

    @GET("api/usergroups?include=parent")
    suspend fun getUserGroups(): UnityNodeAPIResponse<UserGroup>

    /**
     * Unlike getApplicationVersions, this call fixes platform at 3. The include list pulls each
     * application's domain item types with their whole workflow tree (stages, actions, action
     * groups and forms) in one request.
     */
    @GET("api/useraccounts/@me/applications?platform=3&attributes=domainItemTypeIds,visibleClassificationsIds,icon&include=mapLayerSelections,visibleClassifications,domainItemTypes,icons,domainItemTypes.workflow,domainItemTypes.workflow.stageDefinitions,domainItemTypes.workflow.stageDefinitions.actions,domainItemTypes.workflow.stageDefinitions.actions.actionWorkflowGroups,domainItemTypes.workflow.stageDefinitions.actions.formDefinitions,domainItemTypes.relatedDomainItemTypes")
    suspend fun getApplications(): UnityNodeAPIResponse<Application>

    /**
     * Fetches one application by id without the include list that getApplications uses.
     */
    @GET("api/applications/{id}")
    suspend fun getApplication(@Path("id") id: Long): UnityNodeAPIResponse<Application>

    /**
     * Requests the same workflow tree that getApplications embeds, but for a single domain item
     * type.
     */
    @GET("api/domainitemtypes/{id}?include=workflow,workflow.stageDefinitions,workflow.stageDefinitions.actions,workflow.stageDefinitions.actions.actionWorkflowGroups,workflow.stageDefinitions.actions.formDefinitions,relatedDomainItemTypes")
    suspend fun getDomainItemType(@Path("id") id: Long): UnityNodeAPIResponse<DomainItemType>

    @GET("api/domainitemclassifications/{id}?include=defaultActions,roles&attributes=relatedClassifications,domainItemTypeIds")
    suspend fun getDomainItemClassification(@Path("id") id: Long): UnityNodeAPIResponse<DomainItemClassification>

    /**
     * The id string is sent unchanged as the id query parameter. It requests the same attributes
     * as getDomainItemClassification.
     */
    @GET("api/domainitemclassifications?include=defaultActions,roles&attributes=relatedClassifications,domainItemTypeIds")
    suspend fun getDomainItemClassificationByIds(
        @Query("id") id: String): UnityNodeAPIResponse<DomainItemClassification>

    /**
     * Lists classifications without the relatedClassifications and domainItemTypeIds attributes
     * that the id-based calls request.
     */
    @GET("api/domainitemclassifications?include=defaultActions,roles")
    suspend fun getDomainItemClassifications(): UnityNodeAPIResponse<DomainItemClassification>

    @GET("api/organisationalunits")
    suspend fun getOrganisationalUnits(): UnityNodeAPIResponse<OrganisationalUnit>

    /**
     * Unlike most api/ calls, the map service results come back as nullable models with no
     * UnityNodeAPIResponse wrapper.
     */
    @GET("unity/mapservices")
    suspend fun getMapServices(): List<MapService>?

    @GET("api/mapservices/{id}")
    suspend fun getMapServicesById(@Path("id") id: Long): MapService?

    @GET("api/mapservices/{id}/token")
    suspend fun getTokenForMapServicesById(@Path("id") id: String): GenericTokenInfo?

    @GET("api/maplayers?include=mapServices")
    suspend fun getMapLayersByIds(@Query("id") id: String): UnityNodeAPIResponse<MapLayer>

    /**
     * Embeds attribute display groups and map layers for the form definitions selected by id.
     */
    @GET("api/formdefinitions?include=attributeDisplayGroups,mapLayers")
    suspend fun getFormDefinition(@Query("id") id: String): UnityNodeAPIResponse<FormDefinition>

    /**
     * Selects by formDefinition and, unlike getAttributeDefinitionByIds, also asks for childIds.
     */
    @GET("api/attributedefinitions?attributes=childIds,dependentChanged,parseValueRegex,config&include=relationships,domainDefinitions,domainDefinitions.categoryValue")
    suspend fun getAttributeDefinitionByFormIds(
        @Query("formDefinition") formDefinitionIds: String): UnityNodeAPIResponse<AttributeDefinition>

    @GET("api/attributedefinitions?attributes=dependentChanged,parseValueRegex,config&include=relationships,domainDefinitions,domainDefinitions.categoryValue")
    suspend fun getAttributeDefinitionByIds(
        @Query("id") childAttributeIds: String): UnityNodeAPIResponse<AttributeDefinition>

    /**
     * A POST used to pull items. The sync flag and forms=true are fixed, platform fills its
     * placeholder, and the payload is sent as JSON.
     */
    @Headers("Content-Type: application/json")
    @POST("unity/domainitems?sync&forms=true&platform={platform}")
    suspend fun getDomainItems(
        @Path("platform") platform: Int,
        @Body payload: DomainItemPullRequestPayload
    ): DomainItemPullResponse
}
