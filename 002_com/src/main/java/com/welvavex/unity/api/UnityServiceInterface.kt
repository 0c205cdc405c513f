/*
 * Declares the Unity Node API client operations: getting and clearing tokens, server and
 * configuration lookups, users, groups, applications, map layers, domain item metadata and domain
 * item pulls. Return shapes differ by call: some return plain values, some nullable values, some
 * UnityNodeAPIResponse wrappers and some Result wrappers. Only clearToken is not a suspend
 * function.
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
import com.welvavex.unity.api.model.OrganisationalUnit
import com.welvavex.unity.api.model.UnityNodeAPIResponse
import com.welvavex.unity.api.model.UnityToken
import com.welvavex.unity.api.model.User
import com.welvavex.unity.api.model.UserAccount
import com.welvavex.unity.api.model.UserGroup
import com.welvavex.unity.api.util.DomainItemPullRequestPayload

/**
 * Interface for accessing the Unity Node API.
 */
interface UnityServiceInterface {

    suspend fun getToken(): UnityToken

    suspend fun getServerVersion(): String

    /**
     * Platform is passed as a plain Int, the same type that getDomainItems takes.
     */
    suspend fun getApplicationVersions(platform: Int): Map<Long, Long>

    suspend fun getConfigInfo():ConfigInfo

    /**
     * The list is nullable, so callers must handle null separately from an empty list;
     * getGlobalParameter looks up a single entry by name.
     */
    suspend fun getGlobalParameters(): List<GlobalParameter>?

    suspend fun getGlobalParameter(name: String): GlobalParameter?

    suspend fun getUser(): User?

    suspend fun getMapLayersByIds(ids: String): UnityNodeAPIResponse<MapLayer>

    /**
     * These list calls take no filter arguments.
     */
    suspend fun getUserAccounts(): UnityNodeAPIResponse<UserAccount>

    suspend fun getUserGroups(): UnityNodeAPIResponse<UserGroup>

    suspend fun getApplications(): UnityNodeAPIResponse<Application>

    suspend fun getApplication(id: Long): Application?

    suspend fun getDomainItemClassifications(): UnityNodeAPIResponse<DomainItemClassification>

    /**
     * Ids arrive as one String rather than a list, as in getMapLayersByIds, getFormDefinitions and
     * getAttributeDefinitionByIds.
     */
    suspend fun getDomainItemClassificationByIds(ids:String): UnityNodeAPIResponse<DomainItemClassification>

    /**
     * Takes a single Long id but returns a UnityNodeAPIResponse wrapper, not a single
     * DomainItemType.
     */
    suspend fun getDomainItemType(id:Long): UnityNodeAPIResponse<DomainItemType>

    /**
     * From here on several calls wrap their answer in Result, so callers unwrap it through its
     * success or failure branch.
     */
    suspend fun getFormDefinitions(ids: String): Result<UnityNodeAPIResponse<FormDefinition>>

    suspend fun getAttributeDefinitionsByFormIds(formDefinitionIds: String): Result<UnityNodeAPIResponse<AttributeDefinition>>

    suspend fun getAttributeDefinitionByIds(ids: String): Result<UnityNodeAPIResponse<AttributeDefinition>>

    /**
     * Clears the token.
     */
    fun clearToken()

    /**
     * Unlike getToken, this takes a tenant and an identity provider name to obtain the UnityToken.
     */
    suspend fun getTokenWithOAuthToken(tenant: String, idp: String): UnityToken

    suspend fun getTokenForMapService(id: String): Result<GenericTokenInfo?>

    /**
     * Pairs the Int platform code with a DomainItemPullRequestPayload.
     */
    suspend fun getDomainItems(platform: Int, payload: DomainItemPullRequestPayload): Result<DomainItemPullResponse>

    /**
     * A successful Result may still hold a null response, as in getTokenForMapService, so callers
     * check both levels.
     */
    suspend fun getOrganisationalUnits(): Result<UnityNodeAPIResponse<OrganisationalUnit>?>
}
