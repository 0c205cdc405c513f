/*
 * Wraps the Unity REST endpoints behind UnityServiceInterface, turning each call into a request on
 * a Ktorfit-generated API. Base URL and login payload are read from UnityApiConfiguration on every
 * access. Each client is built through MappingOf with a key made of base URL, tenant, username and
 * session id. Most calls use the authorised client, the domain item type lookup uses the nested
 * client, and the OAuth token exchange has its own client. Tokens are fetched through the token
 * service and cleared through the shared UnityApiUtil.
 */
package com.welvavex.unity.api

import com.welvavex.data.MappingOf
import com.welvavex.data.sync.unitysync.UnityApiConfiguration
import com.welvavex.di.ServiceMappingKey
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.oauth.GenericTokenInfo
import com.welvavex.kmp.util.info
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
import com.welvavex.unity.api.util.LoginPayload
import com.welvavex.unity.api.util.TokenRepository
import com.welvavex.unity.api.util.UnityTokenService
import de.jensklingenberg.ktorfit.Ktorfit
import de.jensklingenberg.ktorfit.ktorfit
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.Json

/**
 * This is the main service for making calls to the Unity Authentication Service and Unity Services
 */
internal class UnityService(
    credentialsService: CredentialsServiceInterface? = null
) : UnityServiceInterface {
    /**
     * A getter, so each read reflects the current UnityApiConfiguration login payload rather than
     * a value captured at construction.
     */
    private val credentials: LoginPayload
        get() = UnityApiConfiguration.loginPayload

    private val baseUrl: String
        get() = UnityApiConfiguration.baseURL

    /**
     * Keyed on base URL, tenant, username and session id, with an empty string as session id when
     * no credentials service was given. The factory passes a property reference, so the token
     * service reads the login payload when it uses it, not when it is built.
     */
    private val tokenService: UnityTokenService by MappingOf({
        ServiceMappingKey(
            baseUrl,
            credentials.tenant,
            credentials.username,
            credentialsService?.sessionId ?: ""
        )
    }){
        UnityTokenService(it.baseUrl, this::credentials)
    }

    /**
     * The token repository is handed this service, and the resulting util supplies both authorised
     * HTTP clients used by the Ktorfit instances below.
     */
    private val unityApiUtil by MappingOf({
        ServiceMappingKey(
            baseUrl,
            credentials.tenant,
            credentials.username,
            credentialsService?.sessionId ?: ""
        )
    }) { UnityApiUtil(TokenRepository().initRepository(this@UnityService)) }

    private val ktorfit: Ktorfit by MappingOf({
        ServiceMappingKey(
            baseUrl,
            credentials.tenant,
            credentials.username,
            credentialsService?.sessionId ?: ""
        )
    }) {
        // Reading unityApiUtil here means building this client also evaluates the unityApiUtil
        // delegate.
        ktorfit {
            baseUrl(it.baseUrl)
            httpClient(unityApiUtil.authorisedKtorClient)
        }
    }

    private val ktorfitNested: Ktorfit by MappingOf({
        ServiceMappingKey(
            baseUrl,
            credentials.tenant,
            credentials.username,
            credentialsService?.sessionId ?: ""
        )
    }) {
        ktorfit {
            baseUrl(it.baseUrl)
            httpClient(unityApiUtil.authorisedNestedKtorClient)
        }
    }

    /**
     * Unlike the other clients, this one builds its own UnityApiUtil from the credentials service
     * instead of using the shared, token-repository-backed one.
     */
    private val ktorfitForTokenExchange by MappingOf({
        ServiceMappingKey(
            baseUrl,
            credentials.tenant,
            credentials.username,
            credentialsService?.sessionId ?: ""
        )
    }) {
        ktorfit {
            baseUrl(it.baseUrl)
            val unityApiUtilForTokenExchange = UnityApiUtil(credentialsService = credentialsService)
            httpClient(unityApiUtilForTokenExchange.authorisedKtorClientForTokenExchange)
        }
    }

    /**
     * A getter, so every call creates a new UnityApi from the delegated Ktorfit instance.
     */
    private val api: UnityApi
        get() = ktorfit.createUnityApi()

    private val apiNested: UnityApi
        get() = ktorfitNested.createUnityApi()

    private val unityOAuthAPI: UnityOAuthAPI
        get() = ktorfitForTokenExchange.createUnityOAuthAPI()

    /**
     * Fetch token
     */
    override suspend fun getToken(): UnityToken {
        // Logs a ClientRequestException and rethrows it unchanged; other exceptions pass through
        // without logging.
        return try {
            tokenService.getToken()
        } catch (e: ClientRequestException) {
            info(message = "Error requesting Unity token", throwable = e)
            throw e
        }
    }

    override suspend fun getServerVersion(): String {
        val response = try {
            api.getServerVersion()
        } catch (e: ClientRequestException) {
            // A ClientRequestException yields an empty version string instead of an error.
            return ""
        }
        // Trims spaces and control characters first; then, for example, 1.2.3 wrapped in quotes
        // and followed by a newline becomes 1.2.3. The length check leaves a single lone quote
        // untouched.
        var serverVersion = response.trim { it <= ' ' }
        // Strip the quotes around a version returned as a JSON string
        if (serverVersion.length >= 2 && serverVersion[0] == '"' && serverVersion[serverVersion.length - 1] == '"') {
            serverVersion = serverVersion.substring(1, serverVersion.length - 1)
        }
        return serverVersion
    }

    override suspend fun getApplicationVersions(platform: Int): Map<Long, Long> =
        api.getApplicationVersions(platform).execute {
            // Decodes the raw body as a JSON object with Long keys and values, e.g. {"3":17}
            // becomes a map of 3 to 17.
            Json.decodeFromString<Map<Long, Long>>(it.bodyAsText())
        }

    override suspend fun getConfigInfo(): ConfigInfo = api.getConfigInfo()

    override suspend fun getGlobalParameters(): List<GlobalParameter>? {
        val result = api.getGlobalParameters()
        // Null when the response itself or its data is null.
        return result?.data
    }

    override suspend fun getGlobalParameter(name: String): GlobalParameter? {
        // The filter is sent as "name:" followed by the name. The first match is returned, or null
        // when data is null or empty.
        val result = api.getGlobalParameter("name:$name").data
        return result?.firstOrNull()
    }

    override suspend fun getUser(): User? {
        return try {
            // Returns null instead of throwing on a ClientRequestException.
            api.getUser()
        } catch (e: ClientRequestException) {
            null
        }
    }

    override suspend fun getMapLayersByIds(ids: String): UnityNodeAPIResponse<MapLayer> =
        api.getMapLayersByIds(ids)

    override suspend fun getUserAccounts(): UnityNodeAPIResponse<UserAccount> =
        api.getUserAccounts()

    override suspend fun getUserGroups(): UnityNodeAPIResponse<UserGroup> = api.getUserGroups()

    override suspend fun getApplications(): UnityNodeAPIResponse<Application> =
        api.getApplications()

    /**
     * Expects at least one item: null data throws NullPointerException and empty data throws
     * NoSuchElementException.
     */
    override suspend fun getApplication(id: Long): Application =
        api.getApplication(id).data!!.first()

    override suspend fun getDomainItemClassifications(): UnityNodeAPIResponse<DomainItemClassification> =
        api.getDomainItemClassifications()

    override suspend fun getDomainItemClassificationByIds(ids: String): UnityNodeAPIResponse<DomainItemClassification> =
        api.getDomainItemClassificationByIds(ids)

    /**
     * Uses the nested client rather than the default authorised one.
     */
    override suspend fun getDomainItemType(id: Long): UnityNodeAPIResponse<DomainItemType> =
        apiNested.getDomainItemType(id)

    /**
     * onFailure rethrows any failure, so a returned Result is always a success and callers see
     * errors as exceptions. The runCatching calls below behave the same way.
     */
    override suspend fun getFormDefinitions(ids: String): Result<UnityNodeAPIResponse<FormDefinition>> = runCatching{
        api.getFormDefinition(ids)
    }.onFailure { throw it }

    override suspend fun getAttributeDefinitionsByFormIds(formDefinitionIds: String): Result<UnityNodeAPIResponse<AttributeDefinition>> = runCatching {
        api.getAttributeDefinitionByFormIds(formDefinitionIds)
    }.onFailure { throw it }

    override suspend fun getAttributeDefinitionByIds(ids: String): Result<UnityNodeAPIResponse<AttributeDefinition>> = runCatching {
        api.getAttributeDefinitionByIds(ids)
    }.onFailure { throw it }

    /**
     * Tenant and identity provider are sent as one string, e.g. tenant a and idp b give
     * tenant=a&idp=b.
     */
    override suspend fun getTokenWithOAuthToken(tenant: String, idp: String): UnityToken =
        unityOAuthAPI.getUnityTokenWithOAuthToken("tenant=$tenant&idp=$idp")

    override suspend fun getTokenForMapService(id: String): Result<GenericTokenInfo?> = runCatching{
        api.getTokenForMapServicesById(id)
    }.onFailure { throw it }

    override suspend fun getDomainItems(
        platform: Int,
        payload: DomainItemPullRequestPayload
    ): Result<DomainItemPullResponse> = runCatching {
       api.getDomainItems(
            platform,
            payload
        )
    }.onFailure { throw it }

    override suspend fun getOrganisationalUnits(): Result<UnityNodeAPIResponse<OrganisationalUnit>> = runCatching { api.getOrganisationalUnits() }.onFailure { throw it }

    override fun clearToken() {
        // Clears through the shared UnityApiUtil behind the authorised clients, not through
        // tokenService.
        unityApiUtil.clearToken()
    }
}
