/*
 * Maps each SmartFormsApi call onto one HTTP request against a service for forms, workflows and
 * attachments, and returns the decoded response. Every method passes a builder lambda and
 * _httpClient to _helper.suspendRequest. The lambda sets the HTTP method and builds the URL by
 * joining _baseUrl to a fixed path, any encoded path ids and any query parameters; write calls
 * also set a body and a JSON Content-Type header. The methods keep no state between calls beyond
 * the three constructor values, so they can be called in any order. Turning the response into the
 * declared return type is left to the helper and the client setup.
 */
package com.welvavex.smartforms

import androidx.compose.runtime.internal.StabilityInferred
import com.welvavex.kmp.pelnetix.api.BaseApiResponse
import com.welvavex.kmp.pelnetix.api.models.attachment.DownloadFormAttachmentMetadata
import com.welvavex.kmp.pelnetix.api.models.attachment.FormAttachmentData
import com.welvavex.kmp.pelnetix.api.models.attachment.FormAttachmentPayload
import com.welvavex.kmp.pelnetix.api.models.attachment.FormAttachmentResponse
import com.welvavex.kmp.pelnetix.api.models.attachment.SearchAttachmentsRequest
import com.welvavex.unity.api.model.ActionTrigger
import com.welvavex.unity.api.model.AttributeDefinition
import com.welvavex.unity.api.model.DomainDefinition
import com.welvavex.unity.api.model.FormDefinitionAssociations
import com.welvavex.unity.api.model.FormDefinitionResponse
import com.welvavex.unity.api.model.OrganisationInfo
import com.welvavex.unity.api.model.PostFormRequest
import com.welvavex.unity.api.model.PostFormResponse
import com.welvavex.unity.api.model.SearchFormsRequest
import com.welvavex.unity.api.model.UnityNodeAPIResponse
import com.welvavex.unity.api.model.Workflow
import com.welvavex.unity.api.model.WorkflowAssociation
import com.welvavex.unity.api.model.WorkflowAssociationsSearchRequest
import com.welvavex.unity.api.model.WorkflowSearchByIdsRequest
import de.jensklingenberg.ktorfit.internal.KtorfitConverterHelper
import io.ktor.client.HttpClient
import io.ktor.client.request.headers
import io.ktor.client.request.parameter
import io.ktor.client.request.setBody
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLPath
import io.ktor.http.takeFrom
import io.ktor.utils.io.ByteReadChannel

@StabilityInferred(parameters = 0)
public class _SmartFormsApiImpl(
  private val _baseUrl: String,
  private val _httpClient: HttpClient,
  private val _helper: KtorfitConverterHelper,
) : SmartFormsApi {
  /**
   * Reads the whole form definition collection, with no filter or query.
   */
  override suspend fun getFormDefinitions(): UnityNodeAPIResponse<FormDefinitionResponse> = _helper.suspendRequest<UnityNodeAPIResponse<FormDefinitionResponse>>(_httpClient) {
    this.method = HttpMethod.parse("GET")
    this.url{
      takeFrom(_baseUrl + "api/v1/formdefinitions")
    }
  }

  /**
   * The include list is part of the fixed URL string, and parameter then appends id to that
   * existing query. For example, id "42" yields
   * api/v1/formdefinitions?include=attributeDisplayGroups,geometryType&id=42. The id is sent as
   * one value, so the caller must already have joined several ids into the string.
   */
  override suspend fun getFormDefinitionByIds(id: String): UnityNodeAPIResponse<FormDefinitionResponse> = _helper.suspendRequest<UnityNodeAPIResponse<FormDefinitionResponse>>(_httpClient) {
    this.method = HttpMethod.parse("GET")
    this.url{
      takeFrom(_baseUrl + "api/v1/formdefinitions?include=attributeDisplayGroups,geometryType")
      if(id != null) parameter("id", id)
    }
  }

  /**
   * Uses the same collection as getFormDefinitions but asks only for the attributes id and
   * configVersion, with exactAttributes=true. The wrapper type is shared with the full fetch.
   */
  override suspend fun getFormDefinitionConfigVersions(): UnityNodeAPIResponse<FormDefinitionResponse> = _helper.suspendRequest<UnityNodeAPIResponse<FormDefinitionResponse>>(_httpClient) {
    this.method = HttpMethod.parse("GET")
    this.url{
      takeFrom(_baseUrl + "api/v1/formdefinitions?attributes=id,configVersion&exactAttributes=true")
    }
  }

  /**
   * A POST search whose JSON body is the bare list of resource ids, such as ["a","b"], rather than
   * a request object.
   */
  override suspend fun getActionTriggers(resourceIds: List<String>): UnityNodeAPIResponse<ActionTrigger> = _helper.suspendRequest<UnityNodeAPIResponse<ActionTrigger>>(_httpClient) {
    this.method = HttpMethod.parse("POST")
    this.url{
      takeFrom(_baseUrl + "api/v1/actiontriggers/search")
    }
    setBody(resourceIds)
    headers{
      append("Content-Type", "application/json")
    }
  }

  /**
   * The id becomes a path segment between formdefinitions/ and /domains after encodeURLPath, so id
   * "f1" gives api/v1/formdefinitions/f1/domains.
   */
  override suspend fun getFormDefinitionDomainsByIds(id: String): UnityNodeAPIResponse<DomainDefinition> = _helper.suspendRequest<UnityNodeAPIResponse<DomainDefinition>>(_httpClient) {
    this.method = HttpMethod.parse("GET")
    this.url{
      takeFrom(_baseUrl + "api/v1/formdefinitions/" + id.encodeURLPath() + "/domains")
    }
  }

  /**
   * Reads every association at the collection path, with no filter.
   */
  override suspend fun getFormDefinitionAssociations(): UnityNodeAPIResponse<FormDefinitionAssociations> = _helper.suspendRequest<UnityNodeAPIResponse<FormDefinitionAssociations>>(_httpClient) {
    this.method = HttpMethod.parse("GET")
    this.url{
      takeFrom(_baseUrl + "api/v1/formdefinitionassociations")
    }
  }

  /**
   * Follows the same search shape as getActionTriggers: the body is the id list itself, sent to
   * the search sub-path.
   */
  override suspend fun searchFormDefinitionAssociations(resourceIds: List<String>):
      UnityNodeAPIResponse<FormDefinitionAssociations> = _helper.suspendRequest<UnityNodeAPIResponse<FormDefinitionAssociations>>(_httpClient) {
    this.method = HttpMethod.parse("POST")
    this.url{
      takeFrom(_baseUrl + "api/v1/formdefinitionassociations/search")
    }
    setBody(resourceIds)
    headers{
      append("Content-Type", "application/json")
    }
  }

  /**
   * Fetches a single association set, with the encoded resource id as the last path segment.
   */
  override suspend fun getFormDefinitionAssociationsById(resourceId: String):
      UnityNodeAPIResponse<FormDefinitionAssociations> = _helper.suspendRequest<UnityNodeAPIResponse<FormDefinitionAssociations>>(_httpClient) {
    this.method = HttpMethod.parse("GET")
    this.url{
      takeFrom(_baseUrl + "api/v1/formdefinitionassociations/" + resourceId.encodeURLPath())
    }
  }

  /**
   * Creates associations by POSTing the object to the same collection path that
   * getFormDefinitionAssociations reads with GET.
   */
  override suspend fun postFormDefinitionAssociations(request: FormDefinitionAssociations):
      UnityNodeAPIResponse<FormDefinitionAssociations> = _helper.suspendRequest<UnityNodeAPIResponse<FormDefinitionAssociations>>(_httpClient) {
    this.method = HttpMethod.parse("POST")
    this.url{
      takeFrom(_baseUrl + "api/v1/formdefinitionassociations")
    }
    setBody(request)
    headers{
      append("Content-Type", "application/json")
    }
  }

  /**
   * The search filters travel in the JSON body of a typed request object, not in the query.
   */
  override suspend fun searchWorkflowAssociations(request: WorkflowAssociationsSearchRequest):
      UnityNodeAPIResponse<WorkflowAssociation> = _helper.suspendRequest<UnityNodeAPIResponse<WorkflowAssociation>>(_httpClient) {
    this.method = HttpMethod.parse("POST")
    this.url{
      takeFrom(_baseUrl + "api/v1/workflowassociations/search")
    }
    setBody(request)
    headers{
      append("Content-Type", "application/json")
    }
  }

  /**
   * The include value nests three levels, so workflows come back with their stage definitions,
   * those stages' actions and the actions' groups. The ids to match travel in the body.
   */
  override suspend fun searchWorkflowByIds(request: WorkflowSearchByIdsRequest):
      UnityNodeAPIResponse<Workflow> = _helper.suspendRequest<UnityNodeAPIResponse<Workflow>>(_httpClient) {
    this.method = HttpMethod.parse("POST")
    this.url{
      takeFrom(_baseUrl + "api/v1/workflows/search?include=stageDefinitions.actions.groups")
    }
    setBody(request)
    headers{
      append("Content-Type", "application/json")
    }
  }

  /**
   * Returns Unit, so no response body is decoded into a value.
   */
  override suspend fun deleteForm(id: String): Unit = _helper.suspendRequest<Unit>(_httpClient) {
    this.method = HttpMethod.parse("DELETE")
    this.url{
      takeFrom(_baseUrl + "api/v1/forms/" + id.encodeURLPath())
    }
  }

  /**
   * Sends formDefinitionIds as a single formDefinitionId query value after the fixed attributes
   * and include lists. Unlike getAttributeDefinitionByIds, the attributes list here also asks for
   * childIds.
   */
  override suspend fun getAttributeDefinitionByFormIds(formDefinitionIds: String):
      UnityNodeAPIResponse<AttributeDefinition> = _helper.suspendRequest<UnityNodeAPIResponse<AttributeDefinition>>(_httpClient) {
    this.method = HttpMethod.parse("GET")
    this.url{
      takeFrom(_baseUrl + "api/v1/attributedefinitions?attributes=childIds,dependentChanged,parseValueRegex,config&include=relationships,domainDefinitions,domainDefinitions.categoryValue")
      if(formDefinitionIds != null) parameter("formDefinitionId", formDefinitionIds)
    }
  }

  /**
   * Looks up definitions by their own ids, sent as one id query value. The attributes list leaves
   * out childIds, but the include list is the same as getAttributeDefinitionByFormIds.
   */
  override suspend fun getAttributeDefinitionByIds(childAttributeIds: String):
      UnityNodeAPIResponse<AttributeDefinition> = _helper.suspendRequest<UnityNodeAPIResponse<AttributeDefinition>>(_httpClient) {
    this.method = HttpMethod.parse("GET")
    this.url{
      takeFrom(_baseUrl + "api/v1/attributedefinitions?attributes=dependentChanged,parseValueRegex,config&include=relationships,domainDefinitions,domainDefinitions.categoryValue")
      if(childAttributeIds != null) parameter("id", childAttributeIds)
    }
  }

  /**
   * linkedEntityIds goes out as one linkedEntityId query value, so "e1" gives
   * api/v1/forms?linkedEntityId=e1.
   */
  override suspend fun getForms(linkedEntityIds: String): UnityNodeAPIResponse<PostFormResponse> =
      _helper.suspendRequest<UnityNodeAPIResponse<PostFormResponse>>(_httpClient) {
    this.method = HttpMethod.parse("GET")
    this.url{
      takeFrom(_baseUrl + "api/v1/forms")
      if(linkedEntityIds != null) parameter("linkedEntityId", linkedEntityIds)
    }
  }

  /**
   * The search criteria go in the JSON body to the forms search sub-path, and the result uses the
   * same wrapper as getForms.
   */
  override suspend fun searchForms(request: SearchFormsRequest): UnityNodeAPIResponse<PostFormResponse> =
      _helper.suspendRequest<UnityNodeAPIResponse<PostFormResponse>>(_httpClient) {
    this.method = HttpMethod.parse("POST")
    this.url{
      takeFrom(_baseUrl + "api/v1/forms/search")
    }
    setBody(request)
    headers{
      append("Content-Type", "application/json")
    }
  }

  /**
   * Fetches one form, with the encoded form id as the last path segment.
   */
  override suspend fun getFormById(formId: String): UnityNodeAPIResponse<PostFormResponse> =
      _helper.suspendRequest<UnityNodeAPIResponse<PostFormResponse>>(_httpClient) {
    this.method = HttpMethod.parse("GET")
    this.url{
      takeFrom(_baseUrl + "api/v1/forms/" + formId.encodeURLPath())
    }
  }

  /**
   * Unlike the read calls, the create response is decoded as a bare PostFormResponse, not wrapped
   * in UnityNodeAPIResponse.
   */
  override suspend fun createForm(request: PostFormRequest): PostFormResponse =
      _helper.suspendRequest<PostFormResponse>(_httpClient) {
    this.method = HttpMethod.parse("POST")
    this.url{
      takeFrom(_baseUrl + "api/v1/forms")
    }
    setBody(request)
    headers{
      append("Content-Type", "application/json")
    }
  }

  /**
   * Sends PATCH to the form's own path, using the same request type as createForm.
   */
  override suspend fun updateForm(formId: String, request: PostFormRequest): PostFormResponse =
      _helper.suspendRequest<PostFormResponse>(_httpClient) {
    this.method = HttpMethod.parse("PATCH")
    this.url{
      takeFrom(_baseUrl + "api/v1/forms/" + formId.encodeURLPath())
    }
    setBody(request)
    headers{
      append("Content-Type", "application/json")
    }
  }

  /**
   * Fetches one attachment record by its encoded id in the path.
   */
  override suspend fun getAttachmentById(attachmentId: String): FormAttachmentData =
      _helper.suspendRequest<FormAttachmentData>(_httpClient) {
    this.method = HttpMethod.parse("GET")
    this.url{
      takeFrom(_baseUrl + "api/v1/attachments/" + attachmentId.encodeURLPath())
    }
  }

  /**
   * Only this method takes a nullable filter. With null, no query is added and the request goes to
   * plain api/v1/attachments; "r1" gives api/v1/attachments?relatedId=r1.
   */
  override suspend fun getAttachments(relatedId: String?): FormAttachmentData =
      _helper.suspendRequest<FormAttachmentData>(_httpClient) {
    this.method = HttpMethod.parse("GET")
    this.url{
      takeFrom(_baseUrl + "api/v1/attachments")
      if(relatedId != null) parameter("relatedId", relatedId)
    }
  }

  /**
   * The search criteria travel in the JSON body to the attachments search sub-path.
   */
  override suspend fun searchAttachments(request: SearchAttachmentsRequest): FormAttachmentData =
      _helper.suspendRequest<FormAttachmentData>(_httpClient) {
    this.method = HttpMethod.parse("POST")
    this.url{
      takeFrom(_baseUrl + "api/v1/attachments/search")
    }
    setBody(request)
    headers{
      append("Content-Type", "application/json")
    }
  }

  /**
   * This path has no api/v1 prefix, so id "a1" requests <base>attachment/a1/downloadurl.
   */
  override suspend fun downloadAttachmentMetadata(id: String): DownloadFormAttachmentMetadata =
      _helper.suspendRequest<DownloadFormAttachmentMetadata>(_httpClient) {
    this.method = HttpMethod.parse("GET")
    this.url{
      takeFrom(_baseUrl + "attachment/" + id.encodeURLPath() + "/downloadurl")
    }
  }

  override suspend fun downloadAttachmentFile(fileUrl: String): ByteReadChannel =
      _helper.suspendRequest<ByteReadChannel>(_httpClient) {
    this.method = HttpMethod.parse("GET")
    this.url{
      // Relative paths are resolved against the base URL; absolute URLs are used as given.
      takeFrom(((if (!fileUrl.startsWith("http")) _baseUrl else null) ?: "") + fileUrl)
    }
  }

  /**
   * Creates an attachment record by POSTing the payload as JSON to the collection path.
   */
  override suspend fun createFormAttachment(payload: FormAttachmentPayload): FormAttachmentResponse =
      _helper.suspendRequest<FormAttachmentResponse>(_httpClient) {
    this.method = HttpMethod.parse("POST")
    this.url{
      takeFrom(_baseUrl + "api/v1/attachments")
    }
    setBody(payload)
    headers{
      append("Content-Type", "application/json")
    }
  }

  /**
   * Uses PUT on the attachment's path, not the PATCH that updateForm uses, and sends the same
   * payload type as createFormAttachment.
   */
  override suspend fun updateFormAttachment(id: String, payload: FormAttachmentPayload):
      FormAttachmentResponse = _helper.suspendRequest<FormAttachmentResponse>(_httpClient) {
    this.method = HttpMethod.parse("PUT")
    this.url{
      takeFrom(_baseUrl + "api/v1/attachments/" + id.encodeURLPath())
    }
    setBody(payload)
    headers{
      append("Content-Type", "application/json")
    }
  }

  /**
   * Like downloadAttachmentMetadata, this path sits outside api/v1. The file details travel as
   * query parameters, with filename sent under the key name. For example, id "a1" gives
   * attachment/a1/uploadurl with the query keys name, contentType, description and type, in that
   * order.
   */
  override suspend fun getUploadUrl(
    id: String,
    filename: String,
    contentType: String,
    description: String,
    type: String,
  ): DownloadFormAttachmentMetadata =
      _helper.suspendRequest<DownloadFormAttachmentMetadata>(_httpClient) {
    this.method = HttpMethod.parse("GET")
    this.url{
      takeFrom(_baseUrl + "attachment/" + id.encodeURLPath() + "/uploadurl")
      if(filename != null) parameter("name", filename)
      if(contentType != null) parameter("contentType", contentType)
      if(description != null) parameter("description", description)
      if(type != null) parameter("type", type)
    }
    // The Content-Type header is set even though this GET carries no body.
    headers{
      append("Content-Type", "application/json")
    }
  }

  /**
   * Decoded as a nullable BaseApiResponse, whereas deleteForm returns Unit.
   */
  override suspend fun deleteAttachment(attachmentId: String): BaseApiResponse? =
      _helper.suspendRequest<BaseApiResponse?>(_httpClient) {
    this.method = HttpMethod.parse("DELETE")
    this.url{
      takeFrom(_baseUrl + "api/v1/attachments/" + attachmentId.encodeURLPath())
    }
  }

  /**
   * url is encoded and placed straight after _baseUrl and before util/info, with no separator
   * added, so it must end with "/" to form its own segment. For example, "org/" gives
   * <base>org/util/info, while "org" gives <base>orgutil/info.
   */
  override suspend fun getOrganizationInfo(url: String): OrganisationInfo =
      _helper.suspendRequest<OrganisationInfo>(_httpClient) {
    this.method = HttpMethod.parse("GET")
    this.url{
      takeFrom(_baseUrl + url.encodeURLPath() + "util/info")
    }
  }
}
