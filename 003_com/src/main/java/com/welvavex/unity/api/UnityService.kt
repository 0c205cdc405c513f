package com.welvavex.unity.api

import androidx.compose.runtime.internal.StabilityInferred

import com.welvavex.data.MappingOf
import com.welvavex.data.sync.unitysync.UnityApiConfiguration
import com.welvavex.di.ServiceMappingKey
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.oauth.GenericTokenInfo
import com.welvavex.kmp.util.info
import com.welvavex.unity.api.model.Application
import com.welvavex.unity.api.model.ConfigInfo
import com.welvavex.unity.api.model.DomainItemClassification
import com.welvavex.unity.api.model.DomainItemPullResponse
import com.welvavex.unity.api.model.DomainItemType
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

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.statement.HttpStatement

@StabilityInferred(parameters = 0)
class UnityService(
  credentialsService: CredentialsServiceInterface? = null
) : UnityServiceInterface {

  /**
   * Every client below is keyed on the same base URL, tenant, username and session id, and the
   * five key expressions must stay identical so the token service, the token-holding util and the
   * clients built on it agree on one session. With no credentials service the session id part is
   * an empty string.
   */
  private val unityTokenService: UnityTokenService by MappingOf({
    ServiceMappingKey(baseUrl, credentials.tenant, credentials.username, credentialsService?.sessionId ?: "")
  }) { key ->
    UnityTokenService(key.baseUrl, ::credentials)
  }
  private val unityApiUtil: UnityApiUtil by MappingOf({
    ServiceMappingKey(baseUrl, credentials.tenant, credentials.username, credentialsService?.sessionId ?: "")
  }) {
    // The repository is initialised with this service, which gives it access to the service's
    // credentials and token calls.
    UnityApiUtil(TokenRepository().initRepository(this))
  }
  private val ktorfit: Ktorfit by MappingOf({
    ServiceMappingKey(baseUrl, credentials.tenant, credentials.username, credentialsService?.sessionId ?: "")
  }) { key ->
    ktorfit {
      baseUrl(key.baseUrl)
      // Reading unityApiUtil here ties this client to the util resolved for the current key, so
      // the ktorfit instance and the token it sends come from the same session.
      httpClient(unityApiUtil.authorisedKtorClient)
    }
  }
  private val ktorfitNested: Ktorfit by MappingOf({
    ServiceMappingKey(baseUrl, credentials.tenant, credentials.username, credentialsService?.sessionId ?: "")
  }) { key ->
    ktorfit {
      baseUrl(key.baseUrl)
      // Same key and same util as ktorfit, but the nested client is used, which only
      // getDomainItemType relies on.
      httpClient(unityApiUtil.authorisedNestedKtorClient)
    }
  }
  private val ktorfitForTokenExchange: Ktorfit by MappingOf({
    ServiceMappingKey(baseUrl, credentials.tenant, credentials.username, credentialsService?.sessionId ?: "")
  }) { key ->
    ktorfit {
      baseUrl(key.baseUrl)
      // This util is built here with the credentials service rather than shared with unityApiUtil,
      // so the token exchange client does not depend on the token repository, and clearToken does
      // not reach it.
      val unityApiUtilForTokenExchange = UnityApiUtil(
        credentialsService = credentialsService
      )
      httpClient(unityApiUtilForTokenExchange.authorisedKtorClientForTokenExchange)
    }
  }

  /**
   * The base URL for the Unity API.
   *
   * This value is retrieved from [UnityApiConfiguration.baseURL] and is used to construct
   * API endpoints for all Unity service requests.
   *
   * @return The base URL string for the Unity API.
   */
  private val baseUrl: String
    get() = UnityApiConfiguration.baseURL

  /**
   * The authentication credentials used for Unity API requests.
   *
   * This is sourced from [UnityApiConfiguration.loginPayload] and includes the tenant
   * and username information.
   *
   * @return A [LoginPayload] containing the credentials for authenticating with the Unity API.
   */
  internal val credentials: LoginPayload
    get() = UnityApiConfiguration.loginPayload

  /**
   * Ktorfit-based HTTP client for Unity API calls.
   *
   * This client is used for most Unity API requests and uses the base URL and the
   * authorised `httpClient`.
   *
   * @return An instance of [UnityApi] for standard Unity API operations.
   */
  private val api: UnityApi get() = ktorfit.createUnityApi()

  /**
   * Ktorfit-based HTTP client backed by the authorised nested HTTP client.
   *
   * This client is used for `domainItemTypes` requests.
   *
   * @return An instance of [UnityApi] for `domainItemTypes` operations.
   */
  private val apiNested: UnityApi get() = ktorfitNested.createUnityApi()

  /**
   * Ktorfit-based HTTP client used specifically for OAuth token exchange.
   *
   * @return An instance of [UnityOAuthAPI] for handling OAuth token operations.
   */
  private val unityOAuthAPI: UnityOAuthAPI get() = ktorfitForTokenExchange.createUnityOAuthAPI()

  /**
   * Retrieves a Unity token using stored credentials.
   *
   * This suspending function fetches a valid Unity token through the Unity token service.
   * The token is used to authorise subsequent API calls within the Unity ecosystem.
   *
   * @return A [UnityToken] containing the authentication token used for Unity API access.
   * @throws ClientRequestException if the token request is rejected by the server.
   */
  override suspend fun getToken(): UnityToken {
    // Only client errors are logged before being rethrown; any other failure propagates without a
    // log entry.
    return try {
      unityTokenService.getToken()
    } catch (e: ClientRequestException) {
      info("Error requesting Unity token", e)
      throw e
    }
  }

  /**
   * Retrieves the current version of the Unity server.
   *
   * This suspending function calls the Unity API to get the server version string,
   * trimmed and with surrounding double quotes removed. If the request is rejected
   * with a client error, this method will return an empty string.
   *
   * @return A [String] representing the Unity server version, or an empty string if the request fails.
   */
  override suspend fun getServerVersion(): String {
    return try {
      // Trimming happens before the quote check, so `  "1.2.3"  ` becomes `1.2.3`. The inner text
      // is not trimmed again, so `" 1.2 "` keeps its spaces. A lone `"` has length 1 and is
      // returned unchanged.
      api.getServerVersion().trim().let { version ->
        if (version.length >= 2 && version[0] == '"' && version[version.length - 1] == '"') {
          version.substring(
            startIndex = 1,
            endIndex = version.length - 1
          )
        } else version
      }
    } catch (e: ClientRequestException) {
      ""
    }
  }

  /**
   * Retrieves the list of application versions available for the given platform.
   *
   * The [HttpStatement] returned by the Unity API is executed manually and its response
   * body is read into a structured format.
   *
   * @param platform The platform identifier as defined by the Unity API.
   * @return A map where each entry maps an application ID (Key: [Long]) to its version code (Value: [Long]).
   * @throws io.ktor.client.plugins.ResponseException if the request fails or the response cannot be processed.
   */
  override suspend fun getApplicationVersions(platform: Int): Map<Long, Long> {
    // With Ktor's execute block the response is only valid inside the block, so the body must be
    // read here rather than after execute returns.
    return api.getApplicationVersions(platform = platform).execute { response ->
      response.body<Map<Long, Long>>()
    }
  }

  /**
   * Retrieves configuration information from the Unity server.
   *
   * @return A [ConfigInfo] object containing Unity server configuration data.
   * @throws io.ktor.client.plugins.ResponseException if the request fails or the response is invalid.
   */
  override suspend fun getConfigInfo(): ConfigInfo {
    return api.getConfigInfo()
  }

  /**
   * Retrieves the list of global parameters defined on the Unity server.
   *
   * This suspending function fetches the entire list of parameters from the Unity API.
   *
   * @return A [List] of [GlobalParameter] objects, or `null` if no parameters are returned.
   * @throws io.ktor.client.plugins.ResponseException if the request fails or the response is invalid.
   */
  override suspend fun getGlobalParameters(): List<GlobalParameter>? {
    // Null if either the response or its data list is null, so callers cannot tell those two cases
    // apart.
    return api.getGlobalParameters()?.data
  }

  /**
   * Retrieves a specific global parameter by name.
   *
   * This suspending function queries the Unity API for a global parameter
   * that matches the provided [name]. It returns the first matching result, if any.
   *
   * @param name The name of the global parameter to retrieve.
   * @return The matching [GlobalParameter], or `null` if not found.
   * @throws io.ktor.client.plugins.ResponseException if the request fails or the response is invalid.
   */
  override suspend fun getGlobalParameter(name: String): GlobalParameter? {
    // The filter is sent as `name:<name>`, for example `name:units`. Only the first match is
    // returned, and both an empty and a missing data list give null.
    return api.getGlobalParameter(filter = "name:$name").data?.firstOrNull()
  }

  /**
   * Retrieves the currently authenticated user.
   *
   * This suspending function attempts to fetch the user associated with the current session.
   * If the request is rejected with a client error, this function returns `null`.
   *
   * @return A [User] if successfully retrieved, or `null` on failure.
   */
  override suspend fun getUser(): User? {
    return try {
      // Only client errors become null; other failures propagate to the caller.
      api.getUser()
    } catch (e: ClientRequestException) {
      null
    }
  }

  /**
   * Retrieves Unity map layers by a comma-delimited string of layer IDs.
   *
   * @param ids A comma-separated list of map layer IDs to retrieve.
   * @return A [UnityNodeAPIResponse] containing the requested [MapLayer]s.
   * @throws io.ktor.client.plugins.ResponseException if the request fails or response deserialization fails.
   */
  override suspend fun getMapLayersByIds(ids: String): UnityNodeAPIResponse<MapLayer> =
    api.getMapLayersByIds(ids)

  /**
   * Retrieves all user accounts from the Unity system.
   *
   * @return A [UnityNodeAPIResponse] containing a list of [UserAccount] objects.
   * @throws io.ktor.client.plugins.ResponseException if the request fails or the response
   * is invalid or cannot be deserialized.
   */
  override suspend fun getUserAccounts(): UnityNodeAPIResponse<UserAccount> = api.getUserAccounts()

  /**
   * Retrieves all user groups from the Unity system.
   *
   * @return A [UnityNodeAPIResponse] containing a list of [UserGroup] objects.
   * @throws io.ktor.client.plugins.ResponseException if the request fails or the response
   * cannot be parsed or validated.
   */
  override suspend fun getUserGroups(): UnityNodeAPIResponse<UserGroup> = api.getUserGroups()

  /**
   * Retrieves a list of applications from the Unity system.
   *
   * @return A [UnityNodeAPIResponse] containing a list of [Application] models.
   * @throws io.ktor.client.plugins.ResponseException if the request fails or the response
   * is malformed or cannot be deserialized.
   */
  override suspend fun getApplications(): UnityNodeAPIResponse<Application> = api.getApplications()

  /**
   * Retrieves application details by ID.
   *
   * This suspending function calls the Unity API to fetch detailed information
   * about a specific application using the provided [id]. The first application
   * in the response body is returned.
   *
   * @param id The ID of the application to retrieve.
   * @return An [Application] matching the provided ID.
   * @throws NullPointerException if the response contains no data.
   * @throws NoSuchElementException if the response data is empty.
   * @throws io.ktor.client.plugins.ResponseException if the request fails or the response is invalid.
   */
  override suspend fun getApplication(id: Long): Application {
    // Several matches return only the first. A null data list throws NullPointerException and an
    // empty one throws NoSuchElementException.
    return api.getApplication(id = id).data!!.first()
  }

  /**
   * Retrieves all available domain item classifications from the Unity system.
   *
   * @return A [UnityNodeAPIResponse] containing a list of [DomainItemClassification] models.
   * @throws io.ktor.client.plugins.ResponseException if the request fails or the response is invalid.
   */
  override suspend fun getDomainItemClassifications(): UnityNodeAPIResponse<DomainItemClassification> =
    api.getDomainItemClassifications()

  /**
   * Retrieves domain item classifications by one or more comma-delimited IDs.
   *
   * @param ids A comma-separated string of domain item classification IDs to retrieve.
   * @return A [UnityNodeAPIResponse] containing a list of [DomainItemClassification] models.
   * @throws io.ktor.client.plugins.ResponseException if the request fails or the response
   * is malformed or cannot be deserialized.
   */
  override suspend fun getDomainItemClassificationByIds(ids: String): UnityNodeAPIResponse<DomainItemClassification> =
    api.getDomainItemClassificationByIds(ids)

  /**
   * Retrieves a [UnityNodeAPIResponse] containing a list of [DomainItemType]s for the
   * specified ID, using the nested API client.
   *
   * @param id The ID used to fetch domain item types.
   * @return A [UnityNodeAPIResponse] containing the list of [DomainItemType]s.
   * @throws io.ktor.client.plugins.ResponseException if the request fails or the response is invalid.
   */
  override suspend fun getDomainItemType(id: Long): UnityNodeAPIResponse<DomainItemType> {
    // Uses apiNested rather than api, so the call goes through the nested authorised client.
    return apiNested.getDomainItemType(id = id)
  }

  /**
   * Exchanges an OAuth token with the Unity API to retrieve a new Unity token.
   *
   * This suspending function issues a token request with the specified identity
   * provider ([idp]) and tenant ([tenant]).
   *
   * @param tenant The name of the tenant associated with the identity provider.
   * @param idp The identity provider identifier.
   * @return A [UnityToken] object containing the new token and its metadata.
   * @throws io.ktor.client.plugins.ResponseException if the request fails or the response
   * is invalid or cannot be deserialized.
   */
  override suspend fun getTokenWithOAuthToken(tenant: String, idp: String): UnityToken {
    // The body is built by plain interpolation. Tenant `t1` and idp `x` give `tenant=t1&idp=x`.
    return unityOAuthAPI.getUnityTokenWithOAuthToken("tenant=$tenant&idp=$idp")
  }

  /**
   * Gets a token for the given map service ID
   * @param id The ID value of the map service to return a token for.
   * @return The token response in a [Result] wrapper; a failure is rethrown
   */
  override suspend fun getTokenForMapService(id: String): Result<GenericTokenInfo>{
    // Because onFailure rethrows, the returned Result is always a success and every exception,
    // including cancellation, reaches the caller unchanged.
    return kotlin.runCatching {
      api.getTokenForMapServicesById(id = id)
    }.onFailure { throw it }
  }

  /**
   * Gets domain items for the given [platform] using the specified [payload].
   *
   * @param platform The platform identifier passed to the Unity API
   * @param payload The [DomainItemPullRequestPayload] describing the domain items to retrieve
   * @return The response in a [Result] wrapper; a failure is rethrown
   */
  override suspend fun getDomainItems(
    platform: Int,
    payload: DomainItemPullRequestPayload
  ): Result<DomainItemPullResponse> {
    // As with getTokenForMapService, the Result never carries a failure, so callers cannot rely on
    // Result failure handling to catch request errors.
    return runCatching {
      api.getDomainItems(platform, payload)
    }.onFailure { throw it }
  }

  /**
   * Returns a [UnityNodeAPIResponse] of [OrganisationalUnit]
   *
   * @return A [UnityNodeAPIResponse] of [OrganisationalUnit] in a [Result] wrapper; a failure
   * is rethrown
   */
  override suspend fun getOrganisationalUnits(): Result<UnityNodeAPIResponse<OrganisationalUnit>> {
    // A failure is rethrown, so a returned Result always holds the response.
    return runCatching { api.getOrganisationalUnits() }.onFailure { throw it }
  }

  /**
   * Clears the current Unity token.
   *
   * This function delegates to [unityApiUtil] to clear any cached Unity token.
   */
  override fun clearToken() {
    // Clears only the token held by the util for the current key. A util built for an earlier key,
    // or the token exchange client, is unaffected.
    unityApiUtil.clearToken()
  }
}
