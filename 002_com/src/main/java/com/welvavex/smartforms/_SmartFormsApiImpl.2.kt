/*
 * Implements SmartFormsApi as HTTP calls made through Ktorfit, covering form definitions, their
 * domains and associations, attribute definitions, forms and attachments. Each method builds a
 * lambda that sets the HTTP method, a URL made of the Ktorfit base URL plus a fixed path, and any
 * query parameters, JSON body or header. It also builds a TypeData that describes the expected
 * result, and passes both to the shared KtorfitConverterHelper, whose suspendRequest sends the
 * request and converts the response. The only state is the Ktorfit instance and that helper, so
 * the methods do not depend on each other or on the order in which they are called.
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
import com.welvavex.unity.api.model.PostFormRequest
import com.welvavex.unity.api.model.PostFormResponse
import com.welvavex.unity.api.model.UnityNodeAPIResponse

import de.jensklingenberg.ktorfit.Ktorfit
import de.jensklingenberg.ktorfit.converter.TypeData
import de.jensklingenberg.ktorfit.internal.KtorfitConverterHelper

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.headers
import io.ktor.client.request.parameter
import io.ktor.client.request.setBody
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLPath
import io.ktor.http.takeFrom
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.ByteReadChannel

@Suppress(
    "VARIABLE_IN_SINGLETON_WITHOUT_THREAD_LOCAL",
    "REDUNDANT_PROJECTION",
    "FINAL_UPPER_BOUND",
    "USELESS_CAST"
)
/**
 * Takes an already configured Ktorfit instance; its baseUrl is the prefix for every relative path
 * below, and the same instance backs the converter helper.
 */
public class _SmartFormsApiImpl(
    private val _ktorfit: Ktorfit
) : SmartFormsApi {
    /**
     * One helper is shared by every method: suspendRequest runs the given request lambda and
     * converts the body into the type described by the TypeData. Its result is nullable, which is
     * why most methods here apply !!.
     */
    private val _helper: KtorfitConverterHelper = KtorfitConverterHelper(_ktorfit)

    public override suspend fun getFormDefinitions(): UnityNodeAPIResponse<FormDefinitionResponse> {
        // The lambda only configures an HttpRequestBuilder; nothing is sent until the helper
        // applies it inside suspendRequest.
        val _ext: HttpRequestBuilder.() -> Unit = {
            	this.method = HttpMethod.parse("GET")	
              url {
                  // The base URL and path are joined by plain string concatenation, and no path
                  // here starts with a slash, so the base URL must end in one: a base ending in
                  // "/" plus "api/v1/formdefinitions" gives a valid path, while a base without the
                  // slash would run its last segment into "api".
                  takeFrom(_ktorfit.baseUrl + "api/v1/formdefinitions")
              }
        }
        // TypeData keeps the full generic type UnityNodeAPIResponse<FormDefinitionResponse>, not
        // just the outer class, so the converter can decode the nested payload type.
        val _typeData = TypeData.createTypeData(
            typeInfo = typeInfo<UnityNodeAPIResponse<FormDefinitionResponse>>(),
        )
        // If the helper returns null, !! throws a NullPointerException, so the caller gets either
        // a response object or an exception.
        return _helper.suspendRequest<UnityNodeAPIResponse<FormDefinitionResponse>>(_typeData, _ext)!!
    }

    public override suspend fun getFormDefinitionByIds(id: String): UnityNodeAPIResponse<FormDefinitionResponse> {
        val _ext: HttpRequestBuilder.() -> Unit = {
            this.method = HttpMethod.parse("GET")
              url {
                  takeFrom(_ktorfit.baseUrl + "api/v1/formdefinitions?include=attributeDisplayGroups,geometryType")
                  // takeFrom has already put the fixed include query from the string into the URL
                  // parameters, and parameter appends id after it. For id "42" the query becomes
                  // include=attributeDisplayGroups,geometryType&id=42.
                  parameter("id", id)
              }
        }
        val _typeData = TypeData.createTypeData(
            typeInfo = typeInfo<UnityNodeAPIResponse<FormDefinitionResponse>>(),
        )
        return _helper.suspendRequest<UnityNodeAPIResponse<FormDefinitionResponse>>(_typeData, _ext)!!
    }

    public override suspend fun getFormDefinitionConfigVersions(): UnityNodeAPIResponse<FormDefinitionResponse> {
        val _ext: HttpRequestBuilder.() -> Unit = {
            this.method = HttpMethod.parse("GET")
            url {
                // All of the query is fixed in the string, so this call takes no arguments and
                // always asks for the attributes id and configVersion.
                takeFrom(_ktorfit.baseUrl + "api/v1/formdefinitions?attributes=id,configVersion&exactAttributes=true")
            }
        }
        val _typeData = TypeData.createTypeData(
            typeInfo = typeInfo<UnityNodeAPIResponse<FormDefinitionResponse>>(),
        )
        return _helper.suspendRequest<UnityNodeAPIResponse<FormDefinitionResponse>>(_typeData, _ext)!!
    }

    public override suspend fun getFormDefinitionDomainsByIds(
        id: String,
    ): UnityNodeAPIResponse<DomainDefinition> {
        val _ext: HttpRequestBuilder.() -> Unit = {
            this.method = HttpMethod.parse("GET")
              url {
                  // encodeURLPath escapes the id before it goes between "formdefinitions/" and
                  // "/domains"; for example, "a b" becomes "a%20b", so a space cannot break the
                  // path.
                  takeFrom(_ktorfit.baseUrl + "api/v1/formdefinitions/${id.encodeURLPath()}/domains")
              }
        }
        val _typeData = TypeData.createTypeData(
            typeInfo = typeInfo<UnityNodeAPIResponse<DomainDefinition>>(),
        )
        return _helper.suspendRequest<UnityNodeAPIResponse<DomainDefinition>>(_typeData, _ext)!!
    }

    public override suspend fun getFormDefinitionAssociations():
            UnityNodeAPIResponse<FormDefinitionAssociations> {
        val _ext: HttpRequestBuilder.() -> Unit = {
            this.method = HttpMethod.parse("GET")
              url {
                  takeFrom(_ktorfit.baseUrl + "api/v1/formdefinitionassociations")
              }
        }
        val _typeData = TypeData.createTypeData(
            typeInfo = typeInfo<UnityNodeAPIResponse<FormDefinitionAssociations>>(),
        )
        return _helper.suspendRequest<UnityNodeAPIResponse<FormDefinitionAssociations>>(_typeData,
            _ext)!!
    }

    /**
     * Uses the same path family as getFormDefinitionAssociations, but sends a POST to "/search"
     * and puts the ids in the body rather than in the query string.
     */
    public override suspend fun searchFormDefinitionAssociations(
        resourceIds: List<String>,
    ): UnityNodeAPIResponse<FormDefinitionAssociations> {
        val _ext: HttpRequestBuilder.() -> Unit = {
            this.method = HttpMethod.parse("POST")
              url {
                  takeFrom(_ktorfit.baseUrl + "api/v1/formdefinitionassociations/search")
              }
            setBody(resourceIds)
            	this.headers {
                	// The JSON Content-Type is appended by hand on each request that has a body.
                	// The resourceIds list is passed to setBody even when it is empty.
                	this.append("Content-Type", "application/json")
                }
        }
        val _typeData = TypeData.createTypeData(
            typeInfo = typeInfo<UnityNodeAPIResponse<FormDefinitionAssociations>>(),
        )
        return _helper.suspendRequest<UnityNodeAPIResponse<FormDefinitionAssociations>>(_typeData,
            _ext)!!
    }


    public override suspend fun getFormDefinitionAssociationsById(
        resourceId: String,
    ): UnityNodeAPIResponse<FormDefinitionAssociations> {
        val _ext: HttpRequestBuilder.() -> Unit = {
            this.method = HttpMethod.parse("GET")
              url {
                  // The single resourceId, escaped, becomes the last path segment. The GET with no
                  // id above returns the full association list, whereas this call narrows it by
                  // path.
                  takeFrom(_ktorfit.baseUrl + "api/v1/formdefinitionassociations/${resourceId.encodeURLPath()}")
              }
        }
        val _typeData = TypeData.createTypeData(
            typeInfo = typeInfo<UnityNodeAPIResponse<FormDefinitionAssociations>>(),
        )
        return _helper.suspendRequest<UnityNodeAPIResponse<FormDefinitionAssociations>>(_typeData,
            _ext)!!
    }
    /**
     * Sends a POST to the same path that getFormDefinitionAssociations reads with GET. The request
     * object is the JSON body, and the response comes back wrapped in UnityNodeAPIResponse.
     */
    public override suspend fun postFormDefinitionAssociations(request: FormDefinitionAssociations): UnityNodeAPIResponse<FormDefinitionAssociations> {
        val _ext: HttpRequestBuilder.() -> Unit = {
            this.method = HttpMethod.parse("POST")
            url {
                takeFrom(_ktorfit.baseUrl + "api/v1/formdefinitionassociations")
            }
            setBody(request)
            this.headers { this.append("Content-Type", "application/json") }
        }
        val _typeData = TypeData.createTypeData(
            typeInfo = typeInfo<UnityNodeAPIResponse<FormDefinitionAssociations>>(),
        )
        return _helper.suspendRequest<UnityNodeAPIResponse<FormDefinitionAssociations>>(_typeData, _ext)!!
    }

    /**
     * Sends a DELETE to forms/{id}, with the id escaped as in getFormById.
     */
    public override suspend fun deleteForm(id: String) {
        val _ext: HttpRequestBuilder.() -> Unit = {
            this.method = HttpMethod.parse("DELETE")
            url {
                takeFrom(_ktorfit.baseUrl + "api/v1/forms/${id.encodeURLPath()}")
            }
        }
        // Typing the result as Unit means no model is decoded from the response. The !! below
        // throws only if the helper returns null.
        val _typeData = TypeData.createTypeData(
            typeInfo = typeInfo<Unit>(),
        )
        return _helper.suspendRequest<Unit>(_typeData, _ext)!!
    }

    public override suspend fun getAttributeDefinitionByFormIds(
        formDefinitionIds: String,
    ): UnityNodeAPIResponse<AttributeDefinition> {
        val _ext: HttpRequestBuilder.() -> Unit = {
            this.method = HttpMethod.parse("GET")
              url {
                  // The long attribute and include query is fixed in the string, and
                  // formDefinitionIds is appended once as a single formDefinitionId value. A
                  // comma-separated string such as "f1,f2" is sent as one parameter and is not
                  // split here.
                  takeFrom(_ktorfit.baseUrl + "api/v1/attributedefinitions?attributes=childIds,dependentChanged,parseValueRegex,config&include=relationships,domainDefinitions,domainDefinitions.categoryValue")
                  parameter("formDefinitionId", formDefinitionIds)
              }
        }
        val _typeData = TypeData.createTypeData(
            typeInfo = typeInfo<UnityNodeAPIResponse<AttributeDefinition>>(),
        )
        return _helper.suspendRequest<UnityNodeAPIResponse<AttributeDefinition>>(_typeData, _ext)!!
    }

    public override suspend fun getAttributeDefinitionByIds(
        childAttributeIds: String,
    ): UnityNodeAPIResponse<AttributeDefinition> {
        val _ext: HttpRequestBuilder.() -> Unit = {
            this.method = HttpMethod.parse("GET")
              url {
                  // Calls the same endpoint as getAttributeDefinitionByFormIds, but the attribute
                  // list leaves out childIds and the filter is by id rather than formDefinitionId.
                  takeFrom(_ktorfit.baseUrl + "api/v1/attributedefinitions?attributes=dependentChanged,parseValueRegex,config&include=relationships,domainDefinitions,domainDefinitions.categoryValue")
                  parameter("id", childAttributeIds)
              }
        }
        val _typeData = TypeData.createTypeData(
            typeInfo = typeInfo<UnityNodeAPIResponse<AttributeDefinition>>(),
        )
        return _helper.suspendRequest<UnityNodeAPIResponse<AttributeDefinition>>(_typeData, _ext)!!
    }

    public override suspend fun getForms(linkedEntityIds: String): UnityNodeAPIResponse<PostFormResponse> {
        val _ext: HttpRequestBuilder.() -> Unit = {
            this.method = HttpMethod.parse("GET")
              url {
                  takeFrom(_ktorfit.baseUrl + "api/v1/forms")
                  // linkedEntityIds is sent unchanged as one linkedEntityId value, so for "e1" the
                  // URL ends in forms?linkedEntityId=e1.
                  parameter("linkedEntityId", linkedEntityIds)
              }
        }
        val _typeData = TypeData.createTypeData(
            typeInfo = typeInfo<UnityNodeAPIResponse<PostFormResponse>>(),
        )
        return _helper.suspendRequest<UnityNodeAPIResponse<PostFormResponse>>(_typeData, _ext)!!
    }

    public override suspend fun getFormById(
        formId: String
    ): UnityNodeAPIResponse<PostFormResponse> {
        val _ext: HttpRequestBuilder.() -> Unit = {
            this.method = HttpMethod.parse("GET")
              url {
                  // Reads a single form at forms/{formId}. Unlike getForms, it filters by path
                  // rather than by query.
                  takeFrom(_ktorfit.baseUrl + "api/v1/forms/${formId.encodeURLPath()}")
              }
        }
        val _typeData = TypeData.createTypeData(
            typeInfo = typeInfo<UnityNodeAPIResponse<PostFormResponse>>(),
        )
        return _helper.suspendRequest<UnityNodeAPIResponse<PostFormResponse>>(_typeData, _ext)!!
    }

    /**
     * Returns a bare PostFormResponse, not one wrapped in UnityNodeAPIResponse like getForms and
     * getFormById, so the TypeData below is the unwrapped type.
     */
    public override suspend fun createForm(request: PostFormRequest): PostFormResponse {
        val _ext: HttpRequestBuilder.() -> Unit = {
            this.method = HttpMethod.parse("POST")
              url {
                  takeFrom(_ktorfit.baseUrl + "api/v1/forms")
              }
            setBody(request)
            	this.headers {
                	this.append("Content-Type", "application/json")
                }
        }
        val _typeData = TypeData.createTypeData(
            typeInfo = typeInfo<PostFormResponse>(),
        )
        return _helper.suspendRequest<PostFormResponse>(_typeData, _ext)!!
    }

    /**
     * Sends a PATCH to forms/{formId} with the same PostFormRequest body type that createForm
     * sends with POST, and expects the same bare PostFormResponse back.
     */
    public override suspend fun updateForm(
        formId: String,
        request: PostFormRequest
    ): PostFormResponse {
        val _ext: HttpRequestBuilder.() -> Unit = {
            this.method = HttpMethod.parse("PATCH")
              url {
                  takeFrom(_ktorfit.baseUrl + "api/v1/forms/${formId.encodeURLPath()}")
              }
            setBody(request)
            	this.headers {
                	this.append("Content-Type", "application/json")
                }
        }
        val _typeData = TypeData.createTypeData(
            typeInfo = typeInfo<PostFormResponse>(),
        )
        return _helper.suspendRequest<PostFormResponse>(_typeData, _ext)!!
    }

    public override suspend fun getAttachmentById(attachmentId: String): FormAttachmentData {
        val _ext: HttpRequestBuilder.() -> Unit = {
            this.method = HttpMethod.parse("GET")
              url {
                  // Reads one attachment at attachments/{attachmentId}. Its result type is the
                  // same FormAttachmentData that getAttachments returns.
                  takeFrom(_ktorfit.baseUrl + "api/v1/attachments/${attachmentId.encodeURLPath()}")
              }
        }
        val _typeData = TypeData.createTypeData(
            typeInfo = typeInfo<FormAttachmentData>(),
        )
        return _helper.suspendRequest<FormAttachmentData>(_typeData, _ext)!!
    }

    public override suspend fun getAttachments(relatedId: String?): FormAttachmentData {
        val _ext: HttpRequestBuilder.() -> Unit = {
            this.method = HttpMethod.parse("GET")
              url {
                  takeFrom(_ktorfit.baseUrl + "api/v1/attachments")
                  // let skips the parameter when relatedId is null, which gives a plain GET on
                  // api/v1/attachments. For "r1" the URL ends in attachments?relatedId=r1.
                  relatedId?.let { parameter("relatedId", it) }
              }
        }
        val _typeData = TypeData.createTypeData(
            typeInfo = typeInfo<FormAttachmentData>(),
        )
        return _helper.suspendRequest<FormAttachmentData>(_typeData, _ext)!!
    }

    public override suspend fun downloadAttachmentMetadata(
        id: String
    ): DownloadFormAttachmentMetadata {
        val _ext: HttpRequestBuilder.() -> Unit = {
            this.method = HttpMethod.parse("GET")
              url {
                  // This path is attached directly to the base URL without the api/v1 prefix that
                  // the attachments endpoints above use.
                  takeFrom(_ktorfit.baseUrl + "attachment/${id.encodeURLPath()}/downloadurl")
              }
        }
        val _typeData = TypeData.createTypeData(
            typeInfo = typeInfo<DownloadFormAttachmentMetadata>(),
        )
        return _helper.suspendRequest<DownloadFormAttachmentMetadata>(_typeData, _ext)!!
    }

    /**
     * An absolute fileUrl passes through unchanged, since both "http" and "https" start with
     * "http". A relative value such as "files/a.pdf" becomes baseUrl + "files/a.pdf".
     */
    public override suspend fun downloadAttachmentFile(fileUrl: String): ByteReadChannel {
        val _ext: HttpRequestBuilder.() -> Unit = {
            this.method = HttpMethod.parse("GET")
              url {
                  // Relative file URLs are resolved against the base URL
                  takeFrom((if (!fileUrl.startsWith("http")) _ktorfit.baseUrl else "") +
                      fileUrl)
              }
        }
        // With ByteReadChannel as the type, the body is handed back as a byte stream to be read by
        // the caller instead of being decoded into a model.
        val _typeData = TypeData.createTypeData(
            typeInfo = typeInfo<ByteReadChannel>(),
        )
        return _helper.suspendRequest<ByteReadChannel>(_typeData, _ext)!!
    }

    public override suspend fun createFormAttachment(
        payload: FormAttachmentPayload
    ): FormAttachmentResponse {
        val _ext: HttpRequestBuilder.() -> Unit = {
            this.method = HttpMethod.parse("POST")
              url {
                  // Sends a POST to the collection path to create an attachment.
                  // updateFormAttachment targets attachments/{id} instead.
                  takeFrom(_ktorfit.baseUrl + "api/v1/attachments")
              }
            setBody(payload)
            	this.headers {
                	this.append("Content-Type", "application/json")
                }
        }
        val _typeData = TypeData.createTypeData(
            typeInfo = typeInfo<FormAttachmentResponse>(),
        )
        return _helper.suspendRequest<FormAttachmentResponse>(_typeData, _ext)!!
    }

    public override suspend fun updateFormAttachment(
        id: String,
        payload: FormAttachmentPayload
    ): FormAttachmentResponse {
        val _ext: HttpRequestBuilder.() -> Unit = {
            this.method = HttpMethod.parse("PUT")
              url {
                  takeFrom(_ktorfit.baseUrl + "api/v1/attachments/${id.encodeURLPath()}")
              }
            setBody(payload)
            	this.headers {
                	this.append("Content-Type", "application/json")
                }
        }
        val _typeData = TypeData.createTypeData(
                typeInfo = typeInfo<FormAttachmentResponse>(),
        )
        return _helper.suspendRequest<FormAttachmentResponse>(_typeData, _ext)!!
    }

    public override suspend fun getUploadUrl(
        id: String,
        filename: String,
        contentType: String,
        description: String,
        type: String,
    ): DownloadFormAttachmentMetadata {
        val _ext: HttpRequestBuilder.() -> Unit = {
            this.method = HttpMethod.parse("GET")
              url {
                  // Like downloadAttachmentMetadata, this path has no api/v1 prefix. parameter
                  // skips only null values, and all four arguments are non-null Strings, so name,
                  // contentType, description and type are always appended in that order.
                  takeFrom(_ktorfit.baseUrl + "attachment/${id.encodeURLPath()}/uploadurl")
                  parameter("name", filename)
                  parameter("contentType", contentType)
                  parameter("description", description)
                  parameter("type", type)
              }
            	this.headers {
                	this.append("Content-Type", "application/json")
                }
        }
        // The result is decoded into the same DownloadFormAttachmentMetadata type that
        // downloadAttachmentMetadata returns.
        val _typeData = TypeData.createTypeData(
                typeInfo = typeInfo<DownloadFormAttachmentMetadata>(),
        )
        return _helper.suspendRequest<DownloadFormAttachmentMetadata>(_typeData, _ext)!!
    }

    public override suspend fun deleteAttachment(attachmentId: String): BaseApiResponse? {
        val _ext: HttpRequestBuilder.() -> Unit = {
            this.method = HttpMethod.parse("DELETE")
            url {
                takeFrom(_ktorfit.baseUrl + "api/v1/attachments/${attachmentId.encodeURLPath()}")
            }
        }
        // The nullable BaseApiResponse? type lets a response that yields no object come through as
        // null.
        val _typeData = TypeData.createTypeData(
            typeInfo = typeInfo<BaseApiResponse?>(),
        )
        // Unlike every other method here, there is no !!, so a null result reaches the caller
        // instead of throwing.
        return _helper.suspendRequest<BaseApiResponse?>(_typeData, _ext)
    }
}
