/*
 * Implements UnityApi by turning each call into one HTTP request and returning the decoded result.
 * Every method fills in a request builder (verb, URL, optional query parameters, body and headers)
 * and passes it to the KtorfitConverterHelper together with the expected type info. The helper
 * runs the request on the shared HttpClient and converts the response to that type. The URL is
 * always the stored base URL joined by plain string concatenation with a relative path that has no
 * leading slash, so the base URL must end with "/" or the path is glued onto its last segment. The
 * class holds no mutable state, so calls need no particular order. Methods with a non-null return
 * type apply !! to the helper's result, so a null conversion throws NullPointerException; the
 * map-service methods return nullable types and pass a null through.
 */
package com.welvavex.unity.api

import androidx.compose.runtime.internal.StabilityInferred

import com.welvavex.kmp.oauth.GenericTokenInfo
import com.welvavex.unity.api.model.Application
import com.welvavex.unity.api.model.ConfigInfo
import com.welvavex.unity.api.model.DomainItemClassification
import com.welvavex.unity.api.model.DomainItemPullResponse
import com.welvavex.unity.api.model.DomainItemType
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

import de.jensklingenberg.ktorfit.internal.KtorfitConverterHelper

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.headers
import io.ktor.client.request.parameter
import io.ktor.client.request.setBody
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLPath
import io.ktor.http.takeFrom
import io.ktor.util.reflect.typeInfo

/**
 * The base URL, client and converter helper are fixed at construction and shared by every request
 * this class builds.
 */
@StabilityInferred(parameters = 0)
public class _UnityApiImpl(
  private val _baseUrl: String,
  private val _httpClient: HttpClient,
  private val _helper: KtorfitConverterHelper,
) : UnityApi {
  /**
   * Posts the login payload and decodes the reply as a UnityToken. The f=json query parameter is
   * part of the literal path, and the request declares a JSON body while sending Accept
   * text/plain.
   */
  public override suspend fun getUnityToken(rawBody: LoginPayload): UnityToken {
    return _helper.suspendRequest<UnityToken>(_httpClient,  {
      this.method=HttpMethod.parse("POST")
      this.url{
        takeFrom(_baseUrl + "unity/tokens?f=json")
      }
      // The payload is handed to the client as the request body, and the Content-Type header below
      // labels it as JSON.
      setBody(rawBody)
      headers{
        append("Accept","text/plain")
        append("Content-Type","application/json")
      }
    }, typeInfo<UnityToken>())!!
  }

  /**
   * The response is decoded straight to a String rather than to a model type, and a null result
   * throws through !!.
   */
  public override suspend fun getServerVersion(): String {
    return _helper.suspendRequest<String>(_httpClient,  {
      this.method=HttpMethod.parse("GET")
      this.url{
        takeFrom(_baseUrl + "unity/util/serverversion")
      }

    }, typeInfo<String>())!!
  }

  public override suspend fun getGlobalParameters(): UnityNodeAPIResponse<GlobalParameter> {
    return _helper.suspendRequest<UnityNodeAPIResponse<GlobalParameter>>(_httpClient,  {
      this.method=HttpMethod.parse("GET")
      this.url{
        takeFrom(_baseUrl + "api/globalparameters")
      }

    }, typeInfo<UnityNodeAPIResponse<GlobalParameter>>())!!
  }

  /**
   * Same endpoint as getGlobalParameters, with one extra query parameter that narrows the result
   * on the server side.
   */
  public override suspend fun getGlobalParameter(filter: String):
      UnityNodeAPIResponse<GlobalParameter> {
    return _helper.suspendRequest<UnityNodeAPIResponse<GlobalParameter>>(_httpClient,  {
      this.method=HttpMethod.parse("GET")
      this.url{
        takeFrom(_baseUrl + "api/globalparameters")
        // Because filter is declared non-null, this block runs on every call, so filterBy is
        // always added, even when filter is an empty string ("filterBy=").
        filter?.let{
          parameter("filterBy", it)
        }
      }

    }, typeInfo<UnityNodeAPIResponse<GlobalParameter>>())!!
  }

  /**
   * Returns the Ktor HttpStatement itself rather than a decoded model, so the caller handles the
   * response. The Int is converted to text and appended after "platform=", for example 2 gives
   * ".../configVersions?platform=2".
   */
  public override suspend fun getApplicationVersions(Platform: Int):
      io.ktor.client.statement.HttpStatement {
    return _helper.suspendRequest<io.ktor.client.statement.HttpStatement>(_httpClient,  {
      this.method=HttpMethod.parse("GET")
      this.url{
        takeFrom(_baseUrl + "unity/applications/configVersions?platform=" +
            Platform.toString().encodeURLPath())
      }

    }, typeInfo<io.ktor.client.statement.HttpStatement>())!!
  }

  public override suspend fun getConfigInfo(): ConfigInfo {
    return _helper.suspendRequest<ConfigInfo>(_httpClient,  {
      this.method=HttpMethod.parse("GET")
      this.url{
        takeFrom(_baseUrl + "unity/util/info")
      }

    }, typeInfo<ConfigInfo>())!!
  }

  public override suspend fun getUser(): User {
    return _helper.suspendRequest<User>(_httpClient,  {
      this.method=HttpMethod.parse("GET")
      this.url{
        takeFrom(_baseUrl + "unity/useraccounts/@me")
      }

    }, typeInfo<User>())!!
  }

  /**
   * The attributes and include lists in the query ask the server for allowed domain item types
   * plus the linked persons, applications, organisational units and groups in the same response.
   */
  public override suspend fun getUserAccounts(): UnityNodeAPIResponse<UserAccount> {
    return _helper.suspendRequest<UnityNodeAPIResponse<UserAccount>>(_httpClient,  {
      this.method=HttpMethod.parse("GET")
      this.url{
        takeFrom(_baseUrl +
            "api/useraccounts?attributes=allowedDomainItemTypes&include=persons,applications,organisationalUnits,groups")
      }

    }, typeInfo<UnityNodeAPIResponse<UserAccount>>())!!
  }

  public override suspend fun getUserGroups(): UnityNodeAPIResponse<UserGroup> {
    return _helper.suspendRequest<UnityNodeAPIResponse<UserGroup>>(_httpClient,  {
      this.method=HttpMethod.parse("GET")
      this.url{
        takeFrom(_baseUrl + "api/usergroups?include=parent")
      }

    }, typeInfo<UnityNodeAPIResponse<UserGroup>>())!!
  }

  /**
   * Unlike getApplicationVersions and getDomainItems, this request takes no platform argument;
   * platform=3 is fixed in the literal, along with the long include list of nested workflow, form
   * and icon data.
   */
  public override suspend fun getApplications(): UnityNodeAPIResponse<Application> {
    return _helper.suspendRequest<UnityNodeAPIResponse<Application>>(_httpClient,  {
      this.method=HttpMethod.parse("GET")
      this.url{
        takeFrom(_baseUrl + "api/useraccounts/@me/applications?platform=3&attributes=domainItemTypeIds,visibleClassificationsIds,icon&include=mapLayerSelections,visibleClassifications,domainItemTypes,icons,domainItemTypes.workflow,domainItemTypes.workflow.stageDefinitions,domainItemTypes.workflow.stageDefinitions.actions,domainItemTypes.workflow.stageDefinitions.actions.actionWorkflowGroups,domainItemTypes.workflow.stageDefinitions.actions.formDefinitions,domainItemTypes.relatedDomainItemTypes")
      }

    }, typeInfo<UnityNodeAPIResponse<Application>>())!!
  }

  /**
   * The id becomes a path segment, for example id 42 gives "api/applications/42"; a Long's digits
   * and minus sign pass through encodeURLPath unchanged.
   */
  public override suspend fun getApplication(id: Long): UnityNodeAPIResponse<Application> {
    return _helper.suspendRequest<UnityNodeAPIResponse<Application>>(_httpClient,  {
      this.method=HttpMethod.parse("GET")
      this.url{
        takeFrom(_baseUrl + "api/applications/" + id.toString().encodeURLPath())
      }

    }, typeInfo<UnityNodeAPIResponse<Application>>())!!
  }

  public override suspend fun getDomainItemType(id: Long): UnityNodeAPIResponse<DomainItemType> {
    return _helper.suspendRequest<UnityNodeAPIResponse<DomainItemType>>(_httpClient,  {
      this.method=HttpMethod.parse("GET")
      this.url{
        takeFrom(_baseUrl + "api/domainitemtypes/" + id.toString().encodeURLPath() +
            "?include=workflow,workflow.stageDefinitions,workflow.stageDefinitions.actions,workflow.stageDefinitions.actions.actionWorkflowGroups,workflow.stageDefinitions.actions.formDefinitions,relatedDomainItemTypes")
      }

    }, typeInfo<UnityNodeAPIResponse<DomainItemType>>())!!
  }

  /**
   * Fetches a single classification by path id, with the same include and attributes query used
   * for the id-list lookup below.
   */
  public override suspend fun getDomainItemClassification(id: Long):
      UnityNodeAPIResponse<DomainItemClassification> {
    return _helper.suspendRequest<UnityNodeAPIResponse<DomainItemClassification>>(_httpClient,  {
      this.method=HttpMethod.parse("GET")
      this.url{
        takeFrom(_baseUrl + "api/domainitemclassifications/" + id.toString().encodeURLPath() +
            "?include=defaultActions,roles&attributes=relatedClassifications,domainItemTypeIds")
      }

    }, typeInfo<UnityNodeAPIResponse<DomainItemClassification>>())!!
  }

  public override suspend fun getDomainItemClassificationByIds(id: String):
      UnityNodeAPIResponse<DomainItemClassification> {
    return _helper.suspendRequest<UnityNodeAPIResponse<DomainItemClassification>>(_httpClient,  {
      this.method=HttpMethod.parse("GET")
      this.url{
        takeFrom(_baseUrl +
            "api/domainitemclassifications?include=defaultActions,roles&attributes=relatedClassifications,domainItemTypeIds")
        // takeFrom has already parsed the literal query, so this appends id as one more parameter
        // next to include and attributes. A list such as "1,2" travels as a single id value, and
        // since id is non-null the parameter is always sent.
        id?.let{
          parameter("id", it)
        }
      }

    }, typeInfo<UnityNodeAPIResponse<DomainItemClassification>>())!!
  }

  public override suspend fun getDomainItemClassifications():
      UnityNodeAPIResponse<DomainItemClassification> {
    return _helper.suspendRequest<UnityNodeAPIResponse<DomainItemClassification>>(_httpClient,  {
      this.method=HttpMethod.parse("GET")
      this.url{
        takeFrom(_baseUrl + "api/domainitemclassifications?include=defaultActions,roles")
      }

    }, typeInfo<UnityNodeAPIResponse<DomainItemClassification>>())!!
  }

  public override suspend fun getOrganisationalUnits(): UnityNodeAPIResponse<OrganisationalUnit> {
    return _helper.suspendRequest<UnityNodeAPIResponse<OrganisationalUnit>>(_httpClient,  {
      this.method=HttpMethod.parse("GET")
      this.url{
        takeFrom(_baseUrl + "api/organisationalunits")
      }

    }, typeInfo<UnityNodeAPIResponse<OrganisationalUnit>>())!!
  }

  /**
   * No !! here, so a null from the helper reaches the caller as null instead of throwing.
   */
  public override suspend fun getMapServices(): List<MapService>? {
    return _helper.suspendRequest<List<MapService>?>(_httpClient,  {
      this.method=HttpMethod.parse("GET")
      this.url{
        takeFrom(_baseUrl + "unity/mapservices")
      }

    }, typeInfo<List<MapService>?>())
  }

  public override suspend fun getMapServicesById(id: Long): MapService? {
    return _helper.suspendRequest<MapService?>(_httpClient,  {
      this.method=HttpMethod.parse("GET")
      this.url{
        takeFrom(_baseUrl + "api/mapservices/" + id.toString().encodeURLPath())
      }

    }, typeInfo<MapService?>())
  }

  /**
   * The String id is path-encoded and placed between "mapservices/" and "/token", for example "7"
   * gives "api/mapservices/7/token"; the token info may come back null.
   */
  public override suspend fun getTokenForMapServicesById(id: String): GenericTokenInfo? {
    return _helper.suspendRequest<GenericTokenInfo?>(_httpClient,  {
      this.method=HttpMethod.parse("GET")
      this.url{
        takeFrom(_baseUrl + "api/mapservices/" + id.encodeURLPath() + "/token")
      }

    }, typeInfo<GenericTokenInfo?>())
  }

  public override suspend fun getMapLayersByIds(id: String): UnityNodeAPIResponse<MapLayer> {
    return _helper.suspendRequest<UnityNodeAPIResponse<MapLayer>>(_httpClient,  {
      this.method=HttpMethod.parse("GET")
      this.url{
        takeFrom(_baseUrl + "api/maplayers?include=mapServices")
        // As in getDomainItemClassificationByIds, id is appended after the existing
        // include=mapServices query parameter and is always present.
        id?.let{
          parameter("id", it)
        }
      }

    }, typeInfo<UnityNodeAPIResponse<MapLayer>>())!!
  }

  /**
   * The only request besides the login that has a body. It posts the pull payload as JSON to a URL
   * whose query holds a valueless sync flag, forms=true and the given platform. It sets no Accept
   * header.
   */
  public override suspend fun getDomainItems(platform: Int,
      payload: DomainItemPullRequestPayload): DomainItemPullResponse {
    return _helper.suspendRequest<DomainItemPullResponse>(_httpClient,  {
      this.method=HttpMethod.parse("POST")
      this.url{
        takeFrom(_baseUrl + "unity/domainitems?sync&forms=true&platform=" +
            platform.toString().encodeURLPath())
      }
      setBody(payload)
      headers{
        append("Content-Type","application/json")
      }
    }, typeInfo<DomainItemPullResponse>())!!
  }
}
