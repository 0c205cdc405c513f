/*
 * Implements the UnityApi interface by turning each call into one HTTP request sent through the
 * converter helper of a Ktorfit instance. Every method follows the same path: a builder lambda
 * sets the HTTP method, an absolute URL made from the Ktorfit base URL plus a fixed path and
 * query, and any extra query parameter, body or headers. A TypeData then records the full generic
 * result type, and the helper runs the request as a suspending call and converts the response to
 * that type. The only state shared between calls is the Ktorfit instance and the helper built from
 * it, and this class imposes no call order.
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

@Suppress(
    "NAME_SHADOWING", "UNCHECKED_CAST", "CANNOT_CHECK_FOR_ERASED", "REDUNDANT_PROJECTION",
    "PLATFORM_CLASS_MAPPED_TO_KOTLIN", "UNUSED_ANONYMOUS_PARAMETER", "REDUNDANT_ELSE_IN_WHEN",
)
/**
 * The constructor only receives the Ktorfit instance whose baseUrl and converters every call uses.
 * Each URL is built by plain string concatenation, so baseUrl has to end with a slash: a base
 * ending in "/" followed by "unity/util/info" gives ".../unity/util/info", while a base without it
 * would merge the last base segment with "unity".
 */
class _UnityApiImpl(
    private val _ktorfit: Ktorfit,
) : UnityApi {
    /**
     * Built once from _ktorfit and reused by every method; suspendRequest applies the builder
     * lambda, sends the request and converts the response using the TypeData it is given.
     */
    private val _helper: KtorfitConverterHelper = KtorfitConverterHelper(_ktorfit)

    /**
     * Sends the login payload as the POST body and converts the reply to a UnityToken.
     */
    override suspend fun getUnityToken(rawBody: LoginPayload): UnityToken {
        // The lambda is only stored here; it runs on the HttpRequestBuilder when the helper builds
        // the request, so nothing is sent until suspendRequest is called.
        val _ext: HttpRequestBuilder.() -> Unit = {
            this.method = HttpMethod.parse("POST")
            url {
                // takeFrom parses the whole string, so the fixed "f=json" query becomes part of
                // the URL along with the path.
                takeFrom(_ktorfit.baseUrl + "unity/tokens?f=json")
            }
            setBody(rawBody)
            headers {
                append("Accept", "text/plain")
                append("Content-Type", "application/json")
            }
        }
        // typeInfo is reified, so the complete type, including any generic arguments, reaches the
        // converter that decodes the response.
        val _typeData: TypeData = TypeData.createTypeData(
            typeInfo = typeInfo<UnityToken>(),
        )
        // The non-null assertion turns a null conversion result into a NullPointerException, so
        // callers either get a UnityToken or an exception.
        return _helper.suspendRequest<UnityToken>(_typeData, _ext)!!
    }

    /**
     * Returns the server version decoded as a String, with no query parameters or headers added.
     */
    override suspend fun getServerVersion(): String {
        val _ext: HttpRequestBuilder.() -> Unit = {
            this.method = HttpMethod.parse("GET")
            url {
                takeFrom(_ktorfit.baseUrl + "unity/util/serverversion")
            }
        }
        val _typeData: TypeData = TypeData.createTypeData(
            typeInfo = typeInfo<String>(),
        )
        return _helper.suspendRequest<String>(_typeData, _ext)!!
    }

    /**
     * Fetches all global parameters; getGlobalParameter below uses the same path but narrows it
     * with filterBy.
     */
    override suspend fun getGlobalParameters(): UnityNodeAPIResponse<GlobalParameter> {
        val _ext: HttpRequestBuilder.() -> Unit = {
            this.method = HttpMethod.parse("GET")
            url {
                takeFrom(_ktorfit.baseUrl + "api/globalparameters")
            }
        }
        val _typeData: TypeData = TypeData.createTypeData(
            typeInfo = typeInfo<UnityNodeAPIResponse<GlobalParameter>>(),
        )
        return _helper.suspendRequest<UnityNodeAPIResponse<GlobalParameter>>(_typeData, _ext)!!
    }

    /**
     * The filter text is passed as the filterBy query parameter without further processing here.
     */
    override suspend fun getGlobalParameter(filter: String): UnityNodeAPIResponse<GlobalParameter> {
        val _ext: HttpRequestBuilder.() -> Unit = {
            this.method = HttpMethod.parse("GET")
            url {
                takeFrom(_ktorfit.baseUrl + "api/globalparameters")
                // parameter runs after takeFrom has parsed the base URL, so filterBy is added to
                // that URL's query rather than replacing it, and Ktor encodes its value when the
                // URL is rendered.
                if (filter != null) {
                    parameter("filterBy", filter)
                }
            }
        }
        val _typeData: TypeData = TypeData.createTypeData(
            typeInfo = typeInfo<UnityNodeAPIResponse<GlobalParameter>>(),
        )
        return _helper.suspendRequest<UnityNodeAPIResponse<GlobalParameter>>(_typeData, _ext)!!
    }

    /**
     * The platform value goes into the query, and the result is typed as a raw HttpStatement
     * rather than a decoded model, so reading the response is left to the caller.
     */
    override suspend fun getApplicationVersions(Platform: Int): HttpStatement {
        val _ext: HttpRequestBuilder.() -> Unit = {
            this.method = HttpMethod.parse("GET")
            url {
                // For an Int, toString yields only digits and possibly a minus sign, which
                // encodeURLPath leaves unchanged; Platform 3 gives "configVersions?platform=3".
                takeFrom(_ktorfit.baseUrl + "unity/applications/configVersions?platform=" + Platform.toString().encodeURLPath())
            }
        }
        val _typeData: TypeData = TypeData.createTypeData(
            typeInfo = typeInfo<HttpStatement>(),
        )
        return _helper.suspendRequest<HttpStatement>(_typeData, _ext)!!
    }

    override suspend fun getConfigInfo(): ConfigInfo {
        val _ext: HttpRequestBuilder.() -> Unit = {
            this.method = HttpMethod.parse("GET")
            url {
                takeFrom(_ktorfit.baseUrl + "unity/util/info")
            }
        }
        val _typeData: TypeData = TypeData.createTypeData(
            typeInfo = typeInfo<ConfigInfo>(),
        )
        return _helper.suspendRequest<ConfigInfo>(_typeData, _ext)!!
    }

    override suspend fun getUser(): User {
        val _ext: HttpRequestBuilder.() -> Unit = {
            this.method = HttpMethod.parse("GET")
            url {
                takeFrom(_ktorfit.baseUrl + "unity/useraccounts/@me")
            }
        }
        val _typeData: TypeData = TypeData.createTypeData(
            typeInfo = typeInfo<User>(),
        )
        return _helper.suspendRequest<User>(_typeData, _ext)!!
    }

    override suspend fun getUserAccounts(): UnityNodeAPIResponse<UserAccount> {
        val _ext: HttpRequestBuilder.() -> Unit = {
            this.method = HttpMethod.parse("GET")
            url {
                // The fixed attributes and include lists decide which related records come back
                // with each account; editing this string changes the response shape the
                // UserAccount model must decode.
                takeFrom(_ktorfit.baseUrl + "api/useraccounts?attributes=allowedDomainItemTypes&include=persons,applications,organisationalUnits,groups")
            }
        }
        val _typeData: TypeData = TypeData.createTypeData(
            typeInfo = typeInfo<UnityNodeAPIResponse<UserAccount>>(),
        )
        return _helper.suspendRequest<UnityNodeAPIResponse<UserAccount>>(_typeData, _ext)!!
    }

    override suspend fun getUserGroups(): UnityNodeAPIResponse<UserGroup> {
        val _ext: HttpRequestBuilder.() -> Unit = {
            this.method = HttpMethod.parse("GET")
            url {
                // include=parent asks for each group's parent alongside the groups themselves.
                takeFrom(_ktorfit.baseUrl + "api/usergroups?include=parent")
            }
        }
        val _typeData: TypeData = TypeData.createTypeData(
            typeInfo = typeInfo<UnityNodeAPIResponse<UserGroup>>(),
        )
        return _helper.suspendRequest<UnityNodeAPIResponse<UserGroup>>(_typeData, _ext)!!
    }

    override suspend fun getApplications(): UnityNodeAPIResponse<Application> {
        val _ext: HttpRequestBuilder.() -> Unit = {
            this.method = HttpMethod.parse("GET")
            url {
                // The platform is fixed at 3 in this string, unlike getDomainItems, where the
                // caller supplies it; the long include list pulls workflows, stage definitions,
                // actions and form definitions in one response.
                takeFrom(_ktorfit.baseUrl + "api/useraccounts/@me/applications?platform=3&attributes=domainItemTypeIds,visibleClassificationsIds,icon&include=mapLayerSelections,visibleClassifications,domainItemTypes,icons,domainItemTypes.workflow,domainItemTypes.workflow.stageDefinitions,domainItemTypes.workflow.stageDefinitions.actions,domainItemTypes.workflow.stageDefinitions.actions.actionWorkflowGroups,domainItemTypes.workflow.stageDefinitions.actions.formDefinitions,domainItemTypes.relatedDomainItemTypes")
            }
        }
        val _typeData: TypeData = TypeData.createTypeData(
            typeInfo = typeInfo<UnityNodeAPIResponse<Application>>(),
        )
        return _helper.suspendRequest<UnityNodeAPIResponse<Application>>(_typeData, _ext)!!
    }

    override suspend fun getApplication(id: Long): UnityNodeAPIResponse<Application> {
        val _ext: HttpRequestBuilder.() -> Unit = {
            this.method = HttpMethod.parse("GET")
            url {
                // A Long id becomes its decimal string, which encodeURLPath leaves unchanged; id
                // 42 gives "api/applications/42".
                takeFrom(_ktorfit.baseUrl + "api/applications/" + id.toString().encodeURLPath())
            }
        }
        val _typeData: TypeData = TypeData.createTypeData(
            typeInfo = typeInfo<UnityNodeAPIResponse<Application>>(),
        )
        return _helper.suspendRequest<UnityNodeAPIResponse<Application>>(_typeData, _ext)!!
    }

    override suspend fun getDomainItemType(id: Long): UnityNodeAPIResponse<DomainItemType> {
        val _ext: HttpRequestBuilder.() -> Unit = {
            this.method = HttpMethod.parse("GET")
            url {
                // The id sits between the path and the fixed "?include=..." suffix, so the query
                // starts right after the encoded id.
                takeFrom(_ktorfit.baseUrl + "api/domainitemtypes/" + id.toString().encodeURLPath() + "?include=workflow,workflow.stageDefinitions,workflow.stageDefinitions.actions,workflow.stageDefinitions.actions.actionWorkflowGroups,workflow.stageDefinitions.actions.formDefinitions,relatedDomainItemTypes")
            }
        }
        val _typeData: TypeData = TypeData.createTypeData(
            typeInfo = typeInfo<UnityNodeAPIResponse<DomainItemType>>(),
        )
        return _helper.suspendRequest<UnityNodeAPIResponse<DomainItemType>>(_typeData, _ext)!!
    }

    override suspend fun getDomainItemClassification(id: Long): UnityNodeAPIResponse<DomainItemClassification> {
        val _ext: HttpRequestBuilder.() -> Unit = {
            this.method = HttpMethod.parse("GET")
            url {
                // Asks for defaultActions and roles as includes, plus relatedClassifications and
                // domainItemTypeIds as attributes, for one classification.
                takeFrom(_ktorfit.baseUrl + "api/domainitemclassifications/" + id.toString().encodeURLPath() + "?include=defaultActions,roles&attributes=relatedClassifications,domainItemTypeIds")
            }
        }
        val _typeData: TypeData = TypeData.createTypeData(
            typeInfo = typeInfo<UnityNodeAPIResponse<DomainItemClassification>>(),
        )
        return _helper.suspendRequest<UnityNodeAPIResponse<DomainItemClassification>>(_typeData, _ext)!!
    }

    override suspend fun getDomainItemClassificationByIds(id: String): UnityNodeAPIResponse<DomainItemClassification> {
        val _ext: HttpRequestBuilder.() -> Unit = {
            this.method = HttpMethod.parse("GET")
            url {
                // The same include and attributes as the single-id call, but the ids arrive
                // through the query instead of the path.
                takeFrom(_ktorfit.baseUrl + "api/domainitemclassifications?include=defaultActions,roles&attributes=relatedClassifications,domainItemTypeIds")
                if (id != null) {
                    // The whole string goes in as one id value after the fixed query; it is not
                    // split or reformatted here.
                    parameter("id", id)
                }
            }
        }
        val _typeData: TypeData = TypeData.createTypeData(
            typeInfo = typeInfo<UnityNodeAPIResponse<DomainItemClassification>>(),
        )
        return _helper.suspendRequest<UnityNodeAPIResponse<DomainItemClassification>>(_typeData, _ext)!!
    }

    override suspend fun getDomainItemClassifications(): UnityNodeAPIResponse<DomainItemClassification> {
        val _ext: HttpRequestBuilder.() -> Unit = {
            this.method = HttpMethod.parse("GET")
            url {
                // Requests every classification with defaultActions and roles, but without the
                // attributes parameter that the two lookups above send.
                takeFrom(_ktorfit.baseUrl + "api/domainitemclassifications?include=defaultActions,roles")
            }
        }
        val _typeData: TypeData = TypeData.createTypeData(
            typeInfo = typeInfo<UnityNodeAPIResponse<DomainItemClassification>>(),
        )
        return _helper.suspendRequest<UnityNodeAPIResponse<DomainItemClassification>>(_typeData, _ext)!!
    }

    override suspend fun getOrganisationalUnits(): UnityNodeAPIResponse<OrganisationalUnit> {
        val _ext: HttpRequestBuilder.() -> Unit = {
            this.method = HttpMethod.parse("GET")
            url {
                takeFrom(_ktorfit.baseUrl + "api/organisationalunits")
            }
        }
        val _typeData: TypeData = TypeData.createTypeData(
            typeInfo = typeInfo<UnityNodeAPIResponse<OrganisationalUnit>>(),
        )
        return _helper.suspendRequest<UnityNodeAPIResponse<OrganisationalUnit>>(_typeData, _ext)!!
    }

    /**
     * Unlike most methods, there is no non-null assertion, so a null conversion result reaches the
     * caller as null.
     */
    override suspend fun getMapServices(): List<MapService>? {
        val _ext: HttpRequestBuilder.() -> Unit = {
            this.method = HttpMethod.parse("GET")
            url {
                takeFrom(_ktorfit.baseUrl + "unity/mapservices")
            }
        }
        val _typeData: TypeData = TypeData.createTypeData(
            typeInfo = typeInfo<List<MapService>?>(),
        )
        return _helper.suspendRequest<List<MapService>?>(_typeData, _ext)
    }

    /**
     * Returns a nullable MapService, passed through from the helper unchanged.
     */
    override suspend fun getMapServicesById(id: Long): MapService? {
        val _ext: HttpRequestBuilder.() -> Unit = {
            this.method = HttpMethod.parse("GET")
            url {
                takeFrom(_ktorfit.baseUrl + "api/mapservices/" + id.toString().encodeURLPath())
            }
        }
        val _typeData: TypeData = TypeData.createTypeData(
            typeInfo = typeInfo<MapService?>(),
        )
        return _helper.suspendRequest<MapService?>(_typeData, _ext)
    }

    /**
     * encodeURLPath escapes characters that are not allowed in a path, so "a b" becomes "a%20b",
     * but it keeps "/", so an id containing a slash would add path segments before "/token".
     */
    override suspend fun getTokenForMapServicesById(id: String): GenericTokenInfo? {
        val _ext: HttpRequestBuilder.() -> Unit = {
            this.method = HttpMethod.parse("GET")
            url {
                takeFrom(_ktorfit.baseUrl + "api/mapservices/" + id.encodeURLPath() + "/token")
            }
        }
        val _typeData: TypeData = TypeData.createTypeData(
            typeInfo = typeInfo<GenericTokenInfo?>(),
        )
        return _helper.suspendRequest<GenericTokenInfo?>(_typeData, _ext)
    }

    /**
     * Loads the map layers named by id, with their map services included.
     */
    override suspend fun getMapLayersByIds(id: String): UnityNodeAPIResponse<MapLayer> {
        val _ext: HttpRequestBuilder.() -> Unit = {
            this.method = HttpMethod.parse("GET")
            url {
                takeFrom(_ktorfit.baseUrl + "api/maplayers?include=mapServices")
                // The id string is added as a single id query parameter after the fixed include
                // parameter.
                if (id != null) {
                    parameter("id", id)
                }
            }
        }
        val _typeData: TypeData = TypeData.createTypeData(
            typeInfo = typeInfo<UnityNodeAPIResponse<MapLayer>>(),
        )
        return _helper.suspendRequest<UnityNodeAPIResponse<MapLayer>>(_typeData, _ext)!!
    }

    override suspend fun getFormDefinition(id: String): UnityNodeAPIResponse<FormDefinition> {
        val _ext: HttpRequestBuilder.() -> Unit = {
            this.method = HttpMethod.parse("GET")
            url {
                // Form definitions come with their attribute display groups and map layers; ids
                // are passed the same way as for map layers.
                takeFrom(_ktorfit.baseUrl + "api/formdefinitions?include=attributeDisplayGroups,mapLayers")
                if (id != null) {
                    parameter("id", id)
                }
            }
        }
        val _typeData: TypeData = TypeData.createTypeData(
            typeInfo = typeInfo<UnityNodeAPIResponse<FormDefinition>>(),
        )
        return _helper.suspendRequest<UnityNodeAPIResponse<FormDefinition>>(_typeData, _ext)!!
    }

    override suspend fun getAttributeDefinitionByFormIds(formDefinitionIds: String): UnityNodeAPIResponse<AttributeDefinition> {
        val _ext: HttpRequestBuilder.() -> Unit = {
            this.method = HttpMethod.parse("GET")
            url {
                // Filters by form definition rather than by attribute id, and asks for the
                // childIds attribute that getAttributeDefinitionByIds leaves out.
                takeFrom(_ktorfit.baseUrl + "api/attributedefinitions?attributes=childIds,dependentChanged,parseValueRegex,config&include=relationships,domainDefinitions,domainDefinitions.categoryValue")
                if (formDefinitionIds != null) {
                    // The value goes in a query parameter named formDefinition, not id, so the two
                    // attribute-definition calls filter on different fields.
                    parameter("formDefinition", formDefinitionIds)
                }
            }
        }
        val _typeData: TypeData = TypeData.createTypeData(
            typeInfo = typeInfo<UnityNodeAPIResponse<AttributeDefinition>>(),
        )
        return _helper.suspendRequest<UnityNodeAPIResponse<AttributeDefinition>>(_typeData, _ext)!!
    }

    override suspend fun getAttributeDefinitionByIds(childAttributeIds: String): UnityNodeAPIResponse<AttributeDefinition> {
        val _ext: HttpRequestBuilder.() -> Unit = {
            this.method = HttpMethod.parse("GET")
            url {
                // The attributes list has no childIds, so child definitions fetched here come
                // without their own child ids.
                takeFrom(_ktorfit.baseUrl + "api/attributedefinitions?attributes=dependentChanged,parseValueRegex,config&include=relationships,domainDefinitions,domainDefinitions.categoryValue")
                if (childAttributeIds != null) {
                    // The child ids string is sent as one id parameter value.
                    parameter("id", childAttributeIds)
                }
            }
        }
        val _typeData: TypeData = TypeData.createTypeData(
            typeInfo = typeInfo<UnityNodeAPIResponse<AttributeDefinition>>(),
        )
        return _helper.suspendRequest<UnityNodeAPIResponse<AttributeDefinition>>(_typeData, _ext)!!
    }

    /**
     * Posts the pull request payload and converts the reply to a DomainItemPullResponse; platform
     * is the only value placed in the URL.
     */
    override suspend fun getDomainItems(
        platform: Int,
        payload: DomainItemPullRequestPayload,
    ): DomainItemPullResponse {
        val _ext: HttpRequestBuilder.() -> Unit = {
            this.method = HttpMethod.parse("POST")
            url {
                // "sync" is a query flag with no value, and the platform number is appended last;
                // platform 2 gives "...&forms=true&platform=2".
                takeFrom(_ktorfit.baseUrl + "unity/domainitems?sync&forms=true&platform=" + platform.toString().encodeURLPath())
            }
            setBody(payload)
            headers {
                // Only Content-Type is set here, whereas getUnityToken also sets an Accept header.
                append("Content-Type", "application/json")
            }
        }
        val _typeData: TypeData = TypeData.createTypeData(
            typeInfo = typeInfo<DomainItemPullResponse>(),
        )
        // As with the other non-nullable results, a null conversion result throws instead of being
        // returned.
        return _helper.suspendRequest<DomainItemPullResponse>(_typeData, _ext)!!
    }
}
