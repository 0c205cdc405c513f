/*
 * Sends each UnityApi call as one HTTP request to the server's "unity/" and "api/" endpoints and
 * returns the converted response. Every method takes the same path. It builds a request-builder
 * lambda that sets the verb, joins _ktorfit.baseUrl with a fixed path and query, and adds any
 * body, extra query parameters and headers. It then describes the expected return type as TypeData
 * and passes both to the shared _helper, which runs the request and converts the response. The
 * only state is the Ktorfit instance and the helper built from it, and nothing here needs calls in
 * a set order.
 */
package com.welvavex.unity.api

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

import de.jensklingenberg.ktorfit.Ktorfit
import de.jensklingenberg.ktorfit.converter.TypeData
import de.jensklingenberg.ktorfit.internal.KtorfitConverterHelper

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.headers
import io.ktor.client.request.parameter
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLPath
import io.ktor.http.takeFrom
import io.ktor.util.reflect.typeInfo

/**
 * Each override gets its base address from the Ktorfit passed in. Because paths are joined by
 * plain string concatenation, that baseUrl must end in a slash, or the first path segment fuses
 * onto the host or last segment.
 */
@Suppress("UNCHECKED_CAST", "RedundantVisibilityModifier", "UNUSED_PARAMETER", "RemoveRedundantBackticks", "ConvertSecondaryConstructorToPrimary", "RedundantSuppression", "ConvertToStringTemplate")
class _UnityApiImpl(private val _ktorfit: Ktorfit) : UnityApi {
	/**
	 * One helper per instance, bound to the same Ktorfit. It runs every request built below and
	 * applies that Ktorfit's response converters to the type each method asks for.
	 */
	private val _helper: KtorfitConverterHelper = KtorfitConverterHelper(_ktorfit)

	/**
	 * The login payload becomes the POST body. The Accept and Content-Type headers below are
	 * appended explicitly rather than inferred from the body type.
	 */
	public override suspend fun getUnityToken(rawBody: LoginPayload): UnityToken {
		val _ext: HttpRequestBuilder.() -> Unit = {
			method = HttpMethod.parse("POST")
			url {
				takeFrom(_ktorfit.baseUrl + "unity/tokens?f=json")
			}
			setBody(rawBody)
			headers {
				append("Accept", "text/plain")
				append("Content-Type", "application/json")
			}
		}
		
		// typeInfo keeps the full generic type, so the helper knows to decode into UnityToken. The
		// nested UnityNodeAPIResponse<T> types in later methods are kept the same way.
		val _typeData = TypeData.createTypeData(typeInfo = typeInfo<UnityToken>())
		// The !! turns a null result from the helper into a NullPointerException. Every method
		// with a non-null return type below repeats this, so callers should expect that exception
		// as well as network errors.
		return _helper.suspendRequest(_typeData, _ext)!!
	}

	public override suspend fun getServerVersion(): String {
		val _ext: HttpRequestBuilder.() -> Unit = {
			method = HttpMethod.parse("GET")
			url {
				takeFrom(_ktorfit.baseUrl + "unity/util/serverversion")
			}
		}
		
		val _typeData = TypeData.createTypeData(typeInfo = typeInfo<String>())
		return _helper.suspendRequest(_typeData, _ext)!!
	}

	public override suspend fun getGlobalParameters(): UnityNodeAPIResponse<GlobalParameter> {
		val _ext: HttpRequestBuilder.() -> Unit = {
			method = HttpMethod.parse("GET")
			url {
				takeFrom(_ktorfit.baseUrl + "api/globalparameters")
			}
		}
		
		val _typeData = TypeData.createTypeData(typeInfo = typeInfo<UnityNodeAPIResponse<GlobalParameter>>())
		return _helper.suspendRequest(_typeData, _ext)!!
	}

	public override suspend fun getGlobalParameter(filter: String): UnityNodeAPIResponse<GlobalParameter> {
		val _ext: HttpRequestBuilder.() -> Unit = {
			method = HttpMethod.parse("GET")
			url {
				takeFrom(_ktorfit.baseUrl + "api/globalparameters")
				// The filter is added as the filterBy query parameter on the same path that
				// getGlobalParameters uses without a filter.
				if (filter != null) parameter("filterBy", filter)
			}
		}
		
		val _typeData = TypeData.createTypeData(typeInfo = typeInfo<UnityNodeAPIResponse<GlobalParameter>>())
		return _helper.suspendRequest(_typeData, _ext)!!
	}

	public override suspend fun getApplicationVersions(Platform: Int): HttpStatement {
		val _ext: HttpRequestBuilder.() -> Unit = {
			method = HttpMethod.parse("GET")
			url {
				// The platform number goes straight into the query string. For an Int such as 3,
				// toString gives digits that encodeURLPath leaves unchanged.
				takeFrom(_ktorfit.baseUrl + "unity/applications/configVersions?platform=" + Platform.toString().encodeURLPath())
			}
		}
		
		// Asking for HttpStatement instead of a model means no body is decoded here, so the caller
		// reads the response itself.
		val _typeData = TypeData.createTypeData(typeInfo = typeInfo<HttpStatement>())
		return _helper.suspendRequest(_typeData, _ext)!!
	}

	public override suspend fun getConfigInfo(): ConfigInfo {
		val _ext: HttpRequestBuilder.() -> Unit = {
			method = HttpMethod.parse("GET")
			url {
				takeFrom(_ktorfit.baseUrl + "unity/util/info")
			}
		}
		
		val _typeData = TypeData.createTypeData(typeInfo = typeInfo<ConfigInfo>())
		return _helper.suspendRequest(_typeData, _ext)!!
	}

	public override suspend fun getUser(): User {
		val _ext: HttpRequestBuilder.() -> Unit = {
			method = HttpMethod.parse("GET")
			url {
				takeFrom(_ktorfit.baseUrl + "unity/useraccounts/@me")
			}
		}
		
		val _typeData = TypeData.createTypeData(typeInfo = typeInfo<User>())
		return _helper.suspendRequest(_typeData, _ext)!!
	}

	public override suspend fun getUserAccounts(): UnityNodeAPIResponse<UserAccount> {
		val _ext: HttpRequestBuilder.() -> Unit = {
			method = HttpMethod.parse("GET")
			url {
				// The attributes and include lists are fixed, so every call requests linked
				// persons, applications, organisational units and groups in one response.
				takeFrom(_ktorfit.baseUrl + "api/useraccounts?attributes=allowedDomainItemTypes&include=persons,applications,organisationalUnits,groups")
			}
		}
		
		val _typeData = TypeData.createTypeData(typeInfo = typeInfo<UnityNodeAPIResponse<UserAccount>>())
		return _helper.suspendRequest(_typeData, _ext)!!
	}

	public override suspend fun getUserGroups(): UnityNodeAPIResponse<UserGroup> {
		val _ext: HttpRequestBuilder.() -> Unit = {
			method = HttpMethod.parse("GET")
			url {
				takeFrom(_ktorfit.baseUrl + "api/usergroups?include=parent")
			}
		}
		
		val _typeData = TypeData.createTypeData(typeInfo = typeInfo<UnityNodeAPIResponse<UserGroup>>())
		return _helper.suspendRequest(_typeData, _ext)!!
	}

	public override suspend fun getApplications(): UnityNodeAPIResponse<Application> {
		val _ext: HttpRequestBuilder.() -> Unit = {
			method = HttpMethod.parse("GET")
			url {
				// The platform is fixed in this query, unlike getApplicationVersions and
				// getDomainItems, which take it as an argument. The long include list pulls each
				// domain item type's workflow, stage definitions, actions, action groups and forms
				// in one request.
				takeFrom(_ktorfit.baseUrl + "api/useraccounts/@me/applications?platform=3&attributes=domainItemTypeIds,visibleClassificationsIds,icon&include=mapLayerSelections,visibleClassifications,domainItemTypes,icons,domainItemTypes.workflow,domainItemTypes.workflow.stageDefinitions,domainItemTypes.workflow.stageDefinitions.actions,domainItemTypes.workflow.stageDefinitions.actions.actionWorkflowGroups,domainItemTypes.workflow.stageDefinitions.actions.formDefinitions,domainItemTypes.relatedDomainItemTypes")
			}
		}
		
		val _typeData = TypeData.createTypeData(typeInfo = typeInfo<UnityNodeAPIResponse<Application>>())
		return _helper.suspendRequest(_typeData, _ext)!!
	}

	public override suspend fun getApplication(id: Long): UnityNodeAPIResponse<Application> {
		val _ext: HttpRequestBuilder.() -> Unit = {
			method = HttpMethod.parse("GET")
			url {
				// The id is inserted as a path segment. A Long always prints as digits and an
				// optional minus sign, so encoding changes nothing.
				takeFrom(_ktorfit.baseUrl + "api/applications/" + id.toString().encodeURLPath())
			}
		}
		
		val _typeData = TypeData.createTypeData(typeInfo = typeInfo<UnityNodeAPIResponse<Application>>())
		return _helper.suspendRequest(_typeData, _ext)!!
	}

	public override suspend fun getDomainItemType(id: Long): UnityNodeAPIResponse<DomainItemType> {
		val _ext: HttpRequestBuilder.() -> Unit = {
			method = HttpMethod.parse("GET")
			url {
				// This include list is the same as the domainItemTypes part of getApplications,
				// minus its prefix, so a single type returns with the same linked data.
				takeFrom(_ktorfit.baseUrl + "api/domainitemtypes/" + id.toString().encodeURLPath() + "?include=workflow,workflow.stageDefinitions,workflow.stageDefinitions.actions,workflow.stageDefinitions.actions.actionWorkflowGroups,workflow.stageDefinitions.actions.formDefinitions,relatedDomainItemTypes")
			}
		}
		
		val _typeData = TypeData.createTypeData(typeInfo = typeInfo<UnityNodeAPIResponse<DomainItemType>>())
		return _helper.suspendRequest(_typeData, _ext)!!
	}

	public override suspend fun getDomainItemClassification(id: Long): UnityNodeAPIResponse<DomainItemClassification> {
		val _ext: HttpRequestBuilder.() -> Unit = {
			method = HttpMethod.parse("GET")
			url {
				takeFrom(_ktorfit.baseUrl + "api/domainitemclassifications/" + id.toString().encodeURLPath() + "?include=defaultActions,roles&attributes=relatedClassifications,domainItemTypeIds")
			}
		}
		
		val _typeData = TypeData.createTypeData(typeInfo = typeInfo<UnityNodeAPIResponse<DomainItemClassification>>())
		return _helper.suspendRequest(_typeData, _ext)!!
	}

	public override suspend fun getDomainItemClassificationByIds(id: String): UnityNodeAPIResponse<DomainItemClassification> {
		val _ext: HttpRequestBuilder.() -> Unit = {
			method = HttpMethod.parse("GET")
			url {
				takeFrom(_ktorfit.baseUrl + "api/domainitemclassifications?include=defaultActions,roles&attributes=relatedClassifications,domainItemTypeIds")
				// The id string is added as an "id" query parameter next to the include and
				// attributes already in the path. If a caller passes "5,7", it is sent
				// percent-encoded as one value.
				if (id != null) parameter("id", id)
			}
		}
		
		val _typeData = TypeData.createTypeData(typeInfo = typeInfo<UnityNodeAPIResponse<DomainItemClassification>>())
		return _helper.suspendRequest(_typeData, _ext)!!
	}

	public override suspend fun getDomainItemClassifications(): UnityNodeAPIResponse<DomainItemClassification> {
		val _ext: HttpRequestBuilder.() -> Unit = {
			method = HttpMethod.parse("GET")
			url {
				takeFrom(_ktorfit.baseUrl + "api/domainitemclassifications?include=defaultActions,roles")
			}
		}
		
		val _typeData = TypeData.createTypeData(typeInfo = typeInfo<UnityNodeAPIResponse<DomainItemClassification>>())
		return _helper.suspendRequest(_typeData, _ext)!!
	}

	public override suspend fun getOrganisationalUnits(): UnityNodeAPIResponse<OrganisationalUnit> {
		val _ext: HttpRequestBuilder.() -> Unit = {
			method = HttpMethod.parse("GET")
			url {
				takeFrom(_ktorfit.baseUrl + "api/organisationalunits")
			}
		}
		
		val _typeData = TypeData.createTypeData(typeInfo = typeInfo<UnityNodeAPIResponse<OrganisationalUnit>>())
		return _helper.suspendRequest(_typeData, _ext)!!
	}

	/**
	 * Returns null rather than throwing when the helper yields no value, because this method and
	 * the next two pass the result through without !!.
	 */
	public override suspend fun getMapServices(): List<MapService>? {
		val _ext: HttpRequestBuilder.() -> Unit = {
			method = HttpMethod.parse("GET")
			url {
				takeFrom(_ktorfit.baseUrl + "unity/mapservices")
			}
		}
		
		val _typeData = TypeData.createTypeData(typeInfo = typeInfo<List<MapService>?>())
		return _helper.suspendRequest(_typeData, _ext)
	}

	public override suspend fun getMapServicesById(id: Long): MapService? {
		val _ext: HttpRequestBuilder.() -> Unit = {
			method = HttpMethod.parse("GET")
			url {
				takeFrom(_ktorfit.baseUrl + "api/mapservices/" + id.toString().encodeURLPath())
			}
		}
		
		val _typeData = TypeData.createTypeData(typeInfo = typeInfo<MapService?>())
		return _helper.suspendRequest(_typeData, _ext)
	}

	public override suspend fun getTokenForMapServicesById(id: String): GenericTokenInfo? {
		val _ext: HttpRequestBuilder.() -> Unit = {
			method = HttpMethod.parse("GET")
			url {
				// Unlike the numeric ids elsewhere, this id is a free String, so encodeURLPath
				// escapes characters that are not valid in a path before "/token" is appended.
				takeFrom(_ktorfit.baseUrl + "api/mapservices/" + id.encodeURLPath() + "/token")
			}
		}
		
		val _typeData = TypeData.createTypeData(typeInfo = typeInfo<GenericTokenInfo?>())
		return _helper.suspendRequest(_typeData, _ext)
	}

	public override suspend fun getMapLayersByIds(id: String): UnityNodeAPIResponse<MapLayer> {
		val _ext: HttpRequestBuilder.() -> Unit = {
			method = HttpMethod.parse("GET")
			url {
				takeFrom(_ktorfit.baseUrl + "api/maplayers?include=mapServices")
				// Works like getDomainItemClassificationByIds: the id string becomes an "id"
				// parameter alongside include=mapServices.
				if (id != null) parameter("id", id)
			}
		}
		
		val _typeData = TypeData.createTypeData(typeInfo = typeInfo<UnityNodeAPIResponse<MapLayer>>())
		return _helper.suspendRequest(_typeData, _ext)!!
	}

	public override suspend fun getDomainItems(platform: Int, payload: DomainItemPullRequestPayload): DomainItemPullResponse {
		val _ext: HttpRequestBuilder.() -> Unit = {
			method = HttpMethod.parse("POST")
			url {
				// "sync" is sent as a query key with no value, followed by forms=true and the
				// given platform.
				takeFrom(_ktorfit.baseUrl + "unity/domainitems?sync&forms=true&platform=" + platform.toString().encodeURLPath())
			}
			setBody(payload)
			headers {
				// Only Content-Type is set for this POST, with no Accept header, unlike
				// getUnityToken. The payload is serialised according to the client's
				// configuration.
				append("Content-Type", "application/json")
			}
		}
		
		val _typeData = TypeData.createTypeData(typeInfo = typeInfo<DomainItemPullResponse>())
		return _helper.suspendRequest(_typeData, _ext)!!
	}
}
