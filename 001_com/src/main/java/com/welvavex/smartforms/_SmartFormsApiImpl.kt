/*
 * Implements SmartFormsApi by building every HTTP request by hand on top of Ktorfit's converter
 * helper. Each method first creates a TypeData for the type it must return, then passes a
 * request-builder lambda to the shared helper's suspendRequest, which sends the request and
 * converts the response to that type. Every URL is formed by plain string concatenation onto
 * _ktorfit.baseUrl. Identifiers in paths go through encodeURLPath, filters are added with
 * parameter, and bodies are set with setBody plus an explicit JSON Content-Type header. The only
 * state is the Ktorfit instance and the one helper derived from it; no call depends on another
 * having run first.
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

public class _SmartFormsApiImpl(
    private val _ktorfit: Ktorfit
) : SmartFormsApi {
    /**
     * Built once at construction from the same Ktorfit instance and shared by every call, so all
     * requests use that instance's client and converters.
     */
    private val _helper: KtorfitConverterHelper =
        KtorfitConverterHelper(_ktorfit)

    override suspend fun getFormDefinitions(): UnityNodeAPIResponse<FormDefinitionResponse> {
        // The TypeData tells the helper which converter to use; the generic argument must match
        // the declared return type, or conversion fails at runtime rather than at compile time.
        val _typeData = TypeData.createTypeData(
            typeInfo = typeInfo<UnityNodeAPIResponse<FormDefinitionResponse>>(),
        )
        // suspendRequest may yield null; the !! turns that into a NullPointerException instead of
        // returning null through a non-null type. Every method below ends the same way.
        return _helper.suspendRequest(_typeData) {
            this.method = HttpMethod.parse("GET")
            url {
                // Paths have no leading slash, so baseUrl must end in "/": with baseUrl "B/" this
                // becomes "B/api/v1/formdefinitions", while "B" would give
                // "Bapi/v1/formdefinitions".
                takeFrom(_ktorfit.baseUrl + "api/v1/formdefinitions")
            }
        }!!
    }

    override suspend fun getFormDefinitionByIds(id: String): UnityNodeAPIResponse<FormDefinitionResponse> {
        val _typeData = TypeData.createTypeData(
            typeInfo = typeInfo<UnityNodeAPIResponse<FormDefinitionResponse>>(),
        )
        return _helper.suspendRequest(_typeData) {
            this.method = HttpMethod.parse("GET")
            url {
                // takeFrom parses the fixed query string first, and the parameter call below then
                // adds to it. For id "42" the request goes to
                // ".../formdefinitions?include=attributeDisplayGroups,geometryType&id=42".
                takeFrom(_ktorfit.baseUrl + "api/v1/formdefinitions?include=attributeDisplayGroups,geometryType")
            }
            // The whole id string is sent as a single query value, whatever it contains.
            parameter("id", id)
        }!!
    }

    override suspend fun getFormDefinitionConfigVersions(): UnityNodeAPIResponse<FormDefinitionResponse> {
        val _typeData = TypeData.createTypeData(
            typeInfo = typeInfo<UnityNodeAPIResponse<FormDefinitionResponse>>(),
        )
        return _helper.suspendRequest(_typeData) {
            this.method = HttpMethod.parse("GET")
            url {
                // Requests only the id and configVersion attributes, with exactAttributes=true, so
                // the response is a light listing rather than full definitions.
                takeFrom(_ktorfit.baseUrl + "api/v1/formdefinitions?attributes=id,configVersion&exactAttributes=true")
            }
        }!!
    }

    override suspend fun getFormDefinitionDomainsByIds(id: String): UnityNodeAPIResponse<DomainDefinition> {
        val _typeData = TypeData.createTypeData(
            typeInfo = typeInfo<UnityNodeAPIResponse<DomainDefinition>>(),
        )
        return _helper.suspendRequest(_typeData) {
            this.method = HttpMethod.parse("GET")
            url {
                // encodeURLPath escapes characters that are not allowed in a path but keeps "/".
                // Id "a b" gives "api/v1/formdefinitions/a%20b/domains".
                takeFrom(_ktorfit.baseUrl + "api/v1/formdefinitions/" + id.encodeURLPath() + "/domains")
            }
        }!!
    }

    override suspend fun getFormDefinitionAssociations(): UnityNodeAPIResponse<FormDefinitionAssociations> {
        val _typeData = TypeData.createTypeData(
            typeInfo = typeInfo<UnityNodeAPIResponse<FormDefinitionAssociations>>(),
        )
        return _helper.suspendRequest(_typeData) {
            this.method = HttpMethod.parse("GET")
            url {
                takeFrom(_ktorfit.baseUrl + "api/v1/formdefinitionassociations")
            }
        }!!
    }

    /**
     * Uses POST with the id list as the body rather than query parameters. The response type
     * matches getFormDefinitionAssociations.
     */
    override suspend fun searchFormDefinitionAssociations(resourceIds: List<String>): UnityNodeAPIResponse<FormDefinitionAssociations> {
        val _typeData = TypeData.createTypeData(
            typeInfo = typeInfo<UnityNodeAPIResponse<FormDefinitionAssociations>>(),
        )
        return _helper.suspendRequest(_typeData) {
            this.method = HttpMethod.parse("POST")
            url {
                takeFrom(_ktorfit.baseUrl + "api/v1/formdefinitionassociations/search")
            }
            setBody(resourceIds)
            // Declares the body as JSON. The same header follows every setBody in this class.
            headers { append("Content-Type", "application/json") }
        }!!
    }

    override suspend fun getFormDefinitionAssociationsById(resourceId: String): UnityNodeAPIResponse<FormDefinitionAssociations> {
        val _typeData = TypeData.createTypeData(
            typeInfo = typeInfo<UnityNodeAPIResponse<FormDefinitionAssociations>>(),
        )
        return _helper.suspendRequest(_typeData) {
            this.method = HttpMethod.parse("GET")
            url {
                takeFrom(_ktorfit.baseUrl + "api/v1/formdefinitionassociations/" + resourceId.encodeURLPath())
            }
        }!!
    }

    /**
     * Sends the request to the same path as the GET listing; only the HTTP method and the body
     * differ.
     */
    override suspend fun postFormDefinitionAssociations(request: FormDefinitionAssociations): UnityNodeAPIResponse<FormDefinitionAssociations> {
        val _typeData = TypeData.createTypeData(
            typeInfo = typeInfo<UnityNodeAPIResponse<FormDefinitionAssociations>>(),
        )
        return _helper.suspendRequest(_typeData) {
            this.method = HttpMethod.parse("POST")
            url {
                takeFrom(_ktorfit.baseUrl + "api/v1/formdefinitionassociations")
            }
            setBody(request)
            headers { append("Content-Type", "application/json") }
        }!!
    }

    /**
     * Asks the helper for Unit, so the response body is not read into a model. A failed conversion
     * or a null result still throws.
     */
    override suspend fun deleteForm(id: String) {
        val _typeData = TypeData.createTypeData(
            typeInfo = typeInfo<Unit>(),
        )
        return _helper.suspendRequest(_typeData) {
            this.method = HttpMethod.parse("DELETE")
            url {
                takeFrom(_ktorfit.baseUrl + "api/v1/forms/" + id.encodeURLPath())
            }
        }!!
    }

    /**
     * The single string is sent as one formDefinitionId value. Unlike getAttributeDefinitionByIds,
     * this call also asks for childIds.
     */
    override suspend fun getAttributeDefinitionByFormIds(formDefinitionIds: String): UnityNodeAPIResponse<AttributeDefinition> {
        val _typeData = TypeData.createTypeData(
            typeInfo = typeInfo<UnityNodeAPIResponse<AttributeDefinition>>(),
        )
        return _helper.suspendRequest(_typeData) {
            this.method = HttpMethod.parse("GET")
            url {
                // Requests childIds together with the same includes as the lookup by id. That lets
                // a caller collect child attribute ids here and then fetch them with
                // getAttributeDefinitionByIds.
                takeFrom(_ktorfit.baseUrl + "api/v1/attributedefinitions?attributes=childIds,dependentChanged,parseValueRegex,config&include=relationships,domainDefinitions,domainDefinitions.categoryValue")
            }
            parameter("formDefinitionId", formDefinitionIds)
        }!!
    }

    override suspend fun getAttributeDefinitionByIds(childAttributeIds: String): UnityNodeAPIResponse<AttributeDefinition> {
        val _typeData = TypeData.createTypeData(
            typeInfo = typeInfo<UnityNodeAPIResponse<AttributeDefinition>>(),
        )
        return _helper.suspendRequest(_typeData) {
            this.method = HttpMethod.parse("GET")
            url {
                takeFrom(_ktorfit.baseUrl + "api/v1/attributedefinitions?attributes=dependentChanged,parseValueRegex,config&include=relationships,domainDefinitions,domainDefinitions.categoryValue")
            }
            // Filters by the attribute definitions' own id rather than by formDefinitionId. The
            // fixed query string is otherwise the same apart from childIds.
            parameter("id", childAttributeIds)
        }!!
    }

    override suspend fun getForms(linkedEntityIds: String): UnityNodeAPIResponse<PostFormResponse> {
        val _typeData = TypeData.createTypeData(
            typeInfo = typeInfo<UnityNodeAPIResponse<PostFormResponse>>(),
        )
        return _helper.suspendRequest(_typeData) {
            this.method = HttpMethod.parse("GET")
            url {
                takeFrom(_ktorfit.baseUrl + "api/v1/forms")
            }
            // Lists forms filtered by linkedEntityId; searchForms below sends its criteria as a
            // POST body instead.
            parameter("linkedEntityId", linkedEntityIds)
        }!!
    }

    override suspend fun searchForms(request: SearchFormsRequest): UnityNodeAPIResponse<PostFormResponse> {
        val _typeData = TypeData.createTypeData(
            typeInfo = typeInfo<UnityNodeAPIResponse<PostFormResponse>>(),
        )
        return _helper.suspendRequest(_typeData) {
            this.method = HttpMethod.parse("POST")
            url {
                takeFrom(_ktorfit.baseUrl + "api/v1/forms/search")
            }
            setBody(request)
            headers { append("Content-Type", "application/json") }
        }!!
    }

    override suspend fun getFormById(formId: String): UnityNodeAPIResponse<PostFormResponse> {
        val _typeData = TypeData.createTypeData(
            typeInfo = typeInfo<UnityNodeAPIResponse<PostFormResponse>>(),
        )
        return _helper.suspendRequest(_typeData) {
            this.method = HttpMethod.parse("GET")
            url {
                takeFrom(_ktorfit.baseUrl + "api/v1/forms/" + formId.encodeURLPath())
            }
        }!!
    }

    /**
     * Returns a bare PostFormResponse, not one wrapped in UnityNodeAPIResponse as the read methods
     * do.
     */
    override suspend fun createForm(request: PostFormRequest): PostFormResponse {
        val _typeData = TypeData.createTypeData(
            typeInfo = typeInfo<PostFormResponse>(),
        )
        return _helper.suspendRequest(_typeData) {
            this.method = HttpMethod.parse("POST")
            url {
                takeFrom(_ktorfit.baseUrl + "api/v1/forms")
            }
            setBody(request)
            headers { append("Content-Type", "application/json") }
        }!!
    }

    override suspend fun updateForm(
        formId: String,
        request: PostFormRequest
    ): PostFormResponse {
        val _typeData = TypeData.createTypeData(
            typeInfo = typeInfo<PostFormResponse>(),
        )
        return _helper.suspendRequest(_typeData) {
            // Uses PATCH on the form's own path, whereas updateFormAttachment uses PUT.
            this.method = HttpMethod.parse("PATCH")
            url {
                takeFrom(_ktorfit.baseUrl + "api/v1/forms/" + formId.encodeURLPath())
            }
            setBody(request)
            headers { append("Content-Type", "application/json") }
        }!!
    }

    override suspend fun getAttachmentById(attachmentId: String): FormAttachmentData {
        val _typeData = TypeData.createTypeData(
            typeInfo = typeInfo<FormAttachmentData>(),
        )
        return _helper.suspendRequest(_typeData) {
            this.method = HttpMethod.parse("GET")
            url {
                takeFrom(_ktorfit.baseUrl + "api/v1/attachments/" + attachmentId.encodeURLPath())
            }
        }!!
    }

    /**
     * The relatedId filter is optional.
     */
    override suspend fun getAttachments(relatedId: String?): FormAttachmentData {
        val _typeData = TypeData.createTypeData(
            typeInfo = typeInfo<FormAttachmentData>(),
        )
        return _helper.suspendRequest(_typeData) {
            this.method = HttpMethod.parse("GET")
            url {
                takeFrom(_ktorfit.baseUrl + "api/v1/attachments")
            }
            // With a null relatedId no query parameter is added, so the request is just
            // "api/v1/attachments".
            if(relatedId!=null) {
                parameter("relatedId", relatedId)
            }
        }!!
    }

    override suspend fun downloadAttachmentMetadata(id: String): DownloadFormAttachmentMetadata {
        val _typeData = TypeData.createTypeData(
            typeInfo = typeInfo<DownloadFormAttachmentMetadata>(),
        )
        return _helper.suspendRequest(_typeData) {
            this.method = HttpMethod.parse("GET")
            url {
                // Unlike the other attachment calls, this path has no "api/v1/" prefix and uses
                // the singular "attachment/", giving "B/attachment/{id}/downloadurl".
                takeFrom(_ktorfit.baseUrl + "attachment/" + id.encodeURLPath() + "/downloadurl")
            }
        }!!
    }



    override suspend fun downloadAttachmentFile(
        fileUrl: String
    ): ByteReadChannel {
        // Asking for ByteReadChannel hands the response body to the caller as a byte channel
        // instead of a decoded model.
        val _typeData = TypeData.createTypeData(
            typeInfo = typeInfo<ByteReadChannel>(),
        )
        return _helper.suspendRequest(_typeData) {
            this.method = HttpMethod.parse("GET")
            url {
                // Relative paths are resolved against the base URL; absolute ones are used as they are
                takeFrom(
                    ((if (!fileUrl.startsWith("http")) _ktorfit.baseUrl else null) ?: "") + fileUrl
                )
            }
        }!!
    }


    /**
     * Creates the attachment record through the JSON API. The file bytes themselves are not part
     * of this payload.
     */
    override suspend fun createFormAttachment(payload: FormAttachmentPayload): FormAttachmentResponse {
        val _typeData = TypeData.createTypeData(
            typeInfo = typeInfo<FormAttachmentResponse>(),
        )
        return _helper.suspendRequest(_typeData) {
            this.method = HttpMethod.parse("POST")
            url {
                takeFrom(_ktorfit.baseUrl + "api/v1/attachments")
            }
            setBody(payload)
            headers { append("Content-Type", "application/json") }
        }!!
    }

    /**
     * Replaces the attachment identified by id with PUT, reusing the same payload type as
     * createFormAttachment.
     */
    override suspend fun updateFormAttachment(
        id: String,
        payload: FormAttachmentPayload
    ): FormAttachmentResponse {
        val _typeData = TypeData.createTypeData(
            typeInfo = typeInfo<FormAttachmentResponse>(),
        )
        return _helper.suspendRequest(_typeData) {
            this.method = HttpMethod.parse("PUT")
            url {
                takeFrom(_ktorfit.baseUrl + "api/v1/attachments/" + id.encodeURLPath())
            }
            setBody(payload)
            headers { append("Content-Type", "application/json") }
        }!!
    }

    /**
     * Shares the "attachment/" prefix of downloadAttachmentMetadata and returns the same
     * DownloadFormAttachmentMetadata type, here for an upload URL.
     */
    override suspend fun getUploadUrl(id: String,
        filename: String,contentType: String,description: String,type: String,): DownloadFormAttachmentMetadata {
        val _typeData = TypeData.createTypeData(
            typeInfo = typeInfo<DownloadFormAttachmentMetadata>(),
        )
        return _helper.suspendRequest(_typeData) {
            this.method = HttpMethod.parse("GET")
            url {
                takeFrom(_ktorfit.baseUrl + "attachment/" + id.encodeURLPath() + "/uploadurl")
            }
            // All four values are sent as query parameters of a GET. No body is set, so the
            // Content-Type header below describes no payload.
            parameter("name", filename)
            parameter("contentType", contentType)
            parameter("description", description)
            parameter("type", type)
            headers { append("Content-Type", "application/json") }
        }!!
    }

    /**
     * Unlike deleteForm, this call decodes the response into a BaseApiResponse.
     */
    override suspend fun deleteAttachment(attachmentId: String): BaseApiResponse {
        val _typeData = TypeData.createTypeData(
            typeInfo = typeInfo<BaseApiResponse>(),
        )
        return _helper.suspendRequest(_typeData) {
            this.method = HttpMethod.parse("DELETE")
            url {
                takeFrom(_ktorfit.baseUrl + "api/v1/attachments/" + attachmentId.encodeURLPath())
            }
        }!!
    }


    /**
     * Inside the builder, url { } resolves to the request builder's url block, while
     * url.encodeURLPath() refers to this String parameter.
     */
    override suspend fun getOrganizationInfo( url: String): OrganisationInfo {
        val _typeData = TypeData.createTypeData(
            typeInfo = typeInfo<OrganisationInfo>(),
        )
        return _helper.suspendRequest(_typeData) {
            this.method = HttpMethod.parse("GET")
            url {
                // The caller's url is inserted between baseUrl and "util/info" with no separator
                // added. For url "org/" the request goes to "B/org/util/info", and for url "org"
                // it goes to "B/orgutil/info".
                takeFrom(_ktorfit.baseUrl +url.encodeURLPath()+ "util/info")
            }
        }!!
    }

}
