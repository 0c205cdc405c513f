// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.services):
// the general services (authentication, licences, codes, preferences, comments, activity links,
// attachments, queries, GIS and map services).
package com.welvavex.kmp.pelnetix.api.services.general

import com.welvavex.kmp.pelnetix.api.ApiConfiguration
import com.welvavex.kmp.pelnetix.api.ApiResponse
import com.welvavex.kmp.pelnetix.api.PelnetixJson
import com.welvavex.kmp.pelnetix.api.models.ActivityLink
import com.welvavex.kmp.pelnetix.api.models.AllLayersRequest
import com.welvavex.kmp.pelnetix.api.models.CodeDesc
import com.welvavex.kmp.pelnetix.api.models.GISLayer
import com.welvavex.kmp.pelnetix.api.models.LoginLinksResponse
import com.welvavex.kmp.pelnetix.api.models.Preference
import com.welvavex.kmp.pelnetix.api.models.PreferenceDomain
import com.welvavex.kmp.pelnetix.api.models.SimpleGisServiceInfo
import com.welvavex.kmp.pelnetix.api.models.activitylink.ByActivityIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.activitylink.ByActivitySidsApiRequest
import com.welvavex.kmp.pelnetix.api.models.activitylink.LinkToRemove
import com.welvavex.kmp.pelnetix.api.models.attachment.DeleteInspectionAttachmentsApiRequest
import com.welvavex.kmp.pelnetix.api.models.attachment.DeleteRequestAttachmentsApiRequest
import com.welvavex.kmp.pelnetix.api.models.attachment.DeleteWorkOrderAttachmentsApiRequest
import com.welvavex.kmp.pelnetix.api.models.attachment.InspAttachment
import com.welvavex.kmp.pelnetix.api.models.attachment.InspectionAttachmentsApiRequest
import com.welvavex.kmp.pelnetix.api.models.attachment.RequestAttachmentsApiRequest
import com.welvavex.kmp.pelnetix.api.models.attachment.ServiceRequestAttachment
import com.welvavex.kmp.pelnetix.api.models.attachment.UpdateInspectionAttachmentApiRequest
import com.welvavex.kmp.pelnetix.api.models.attachment.UpdateServiceRequestAttachmentApiRequest
import com.welvavex.kmp.pelnetix.api.models.attachment.UpdateWorkOrderAttachmentApiRequest
import com.welvavex.kmp.pelnetix.api.models.attachment.WOAttachment
import com.welvavex.kmp.pelnetix.api.models.attachment.WorkOrderAttachmentsApiRequest
import com.welvavex.kmp.pelnetix.api.models.authentication.AuthenticateGisTokenApiRequest
import com.welvavex.kmp.pelnetix.api.models.authentication.AuthenticateTIDTokenApiRequest
import com.welvavex.kmp.pelnetix.api.models.authentication.GISIntegrationRequest
import com.welvavex.kmp.pelnetix.api.models.authentication.GisIntegration
import com.welvavex.kmp.pelnetix.api.models.authentication.TokenResponse
import com.welvavex.kmp.pelnetix.api.models.authentication.User
import com.welvavex.kmp.pelnetix.api.models.authentication.UserApiRequest
import com.welvavex.kmp.pelnetix.api.models.authorization.LicensedFeatureCheckApiRequest
import com.welvavex.kmp.pelnetix.api.models.authorization.LicensedServicesCheckApiRequest
import com.welvavex.kmp.pelnetix.api.models.codedescription.CodeDescriptionApiRequest
import com.welvavex.kmp.pelnetix.api.models.codes.ByCodeTypeApiRequest
import com.welvavex.kmp.pelnetix.api.models.comments.AddCommentsRequest
import com.welvavex.kmp.pelnetix.api.models.comments.CommentRecord
import com.welvavex.kmp.pelnetix.api.models.comments.CommentsByIdsRequest
import com.welvavex.kmp.pelnetix.api.models.preferences.GlobalPreferencesApiRequest
import com.welvavex.kmp.pelnetix.api.models.query.CaseQueryApiRequest
import com.welvavex.kmp.pelnetix.api.models.query.CaseQueryResult
import com.welvavex.kmp.pelnetix.api.models.query.CaseTaskQueryApiRequest
import com.welvavex.kmp.pelnetix.api.models.query.CaseUserQueryByIdApiRequest
import com.welvavex.kmp.pelnetix.api.models.query.CaseUserQueryResult
import com.welvavex.kmp.pelnetix.api.models.query.CaseViolationQueryApiRequest
import com.welvavex.kmp.pelnetix.api.models.query.InspectionQueryApiRequest
import com.welvavex.kmp.pelnetix.api.models.query.InspectionQueryResult
import com.welvavex.kmp.pelnetix.api.models.query.InspectionUserQueryByIdRequest
import com.welvavex.kmp.pelnetix.api.models.query.InspectionUserQueryResult
import com.welvavex.kmp.pelnetix.api.models.query.QueryResult
import com.welvavex.kmp.pelnetix.api.models.query.SavedQueriesApiRequest
import com.welvavex.kmp.pelnetix.api.models.query.SavedQuery
import com.welvavex.kmp.pelnetix.api.models.query.ServiceRequestQueryApiRequest
import com.welvavex.kmp.pelnetix.api.models.query.ServiceRequestQueryResult
import com.welvavex.kmp.pelnetix.api.models.query.ServiceRequestUserQueryByIdRequest
import com.welvavex.kmp.pelnetix.api.models.query.ServiceRequestUserQueryResult
import com.welvavex.kmp.pelnetix.api.models.query.WorkOrderQueryApiRequest
import com.welvavex.kmp.pelnetix.api.models.query.WorkOrderQueryResult
import com.welvavex.kmp.pelnetix.api.models.query.WorkOrderUserQueryResult
import com.welvavex.kmp.pelnetix.api.models.query.WorkorderUserQueryByIdRequest
import com.welvavex.kmp.pelnetix.api.services.BaseApi
import io.ktor.client.HttpClient
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.statement.HttpStatement

typealias TokenProvider = suspend () -> String?

class AuthenticationApi(c: ApiConfiguration, h: HttpClient, t: TokenProvider) : BaseApi(c, h, t, "General/Authentication") {
    suspend fun user(request: UserApiRequest): ApiResponse<User> = call("User", request)
}

/** Exchanges an OAuth token of the map or identity server for a pelnetix token. */
class TokenAuthenticationApi(c: ApiConfiguration, h: HttpClient, t: TokenProvider) : BaseApi(c, h, t, "General/Authentication") {
    suspend fun authenticateGisToken(request: AuthenticateGisTokenApiRequest): ApiResponse<TokenResponse> = call("AuthenticateGisToken", request)
    suspend fun authenticateTidToken(request: AuthenticateTIDTokenApiRequest): ApiResponse<TokenResponse> = call("AuthenticateTIDToken", request)
}

class TidIntegrationApi(c: ApiConfiguration, h: HttpClient, t: TokenProvider) : BaseApi(c, h, t, "General/Integration") {
    suspend fun fetchGisIntegrations(request: GISIntegrationRequest, authorization: String): ApiResponse<List<GisIntegration>> =
        PelnetixJson.decodeFromString(send("GisIntegrations", PelnetixJson.encodeToString(GISIntegrationRequest.serializer(), request), authorization))
}

class AuthorizationApi(c: ApiConfiguration, h: HttpClient, t: TokenProvider) : BaseApi(c, h, t, "General/Authorization") {
    suspend fun licensedFeatureCheck(request: LicensedFeatureCheckApiRequest): ApiResponse<Boolean> = call("LicensedFeatureCheck", request)
    suspend fun licensedServicesCheck(request: LicensedServicesCheckApiRequest): ApiResponse<Map<String, Boolean>> = call("LicensedServicesCheck", request)
}

class LoginLinksApi(c: ApiConfiguration, h: HttpClient, t: TokenProvider) : BaseApi(c, h, t, "General/Authentication") {
    suspend fun getLoginLinks(): LoginLinksResponse = PelnetixJson.decodeFromString(LoginLinksResponse.serializer(), send("LoginLinks", "{}"))
}

class CodesApi(c: ApiConfiguration, h: HttpClient, t: TokenProvider) : BaseApi(c, h, t, "General/Codes") {
    suspend fun byCodeType(request: ByCodeTypeApiRequest): ApiResponse<Map<String, List<CodeDesc>>> = call("ByCodeType", request)
}

class DesignerApi(c: ApiConfiguration, h: HttpClient, t: TokenProvider) : BaseApi(c, h, t, "General/Designer") {
    suspend fun preferences(): ApiResponse<List<PreferenceDomain>> = call("Preferences")
    suspend fun codeDescriptions(request: CodeDescriptionApiRequest): ApiResponse<List<CodeDesc>> = call("CodeDescriptions", request)
}

class PreferencesApi(c: ApiConfiguration, h: HttpClient, t: TokenProvider) : BaseApi(c, h, t, "General/Preferences") {
    suspend fun global(request: GlobalPreferencesApiRequest): ApiResponse<List<Preference>> = call("Global", request)
}

class CommentsApi(c: ApiConfiguration, h: HttpClient, t: TokenProvider) : BaseApi(c, h, t, "General/Comments") {
    suspend fun add(request: AddCommentsRequest): ApiResponse<CommentRecord> = call("Add", request)
    suspend fun byActivityIds(request: CommentsByIdsRequest): ApiResponse<Map<String, List<CommentRecord>>> = call("ByActivityIds", request)
}

class ActivityLinkApi(c: ApiConfiguration, h: HttpClient, t: TokenProvider) : BaseApi(c, h, t, "General/ActivityLink") {
    suspend fun add(request: ActivityLink): ApiResponse<ActivityLink> = call("Add", request)
    suspend fun byActivitySids(request: ByActivitySidsApiRequest): ApiResponse<List<ActivityLink>> = call("ByActivitySids", request)
    suspend fun byActivityIds(request: ByActivityIdsApiRequest): ApiResponse<List<ActivityLink>> = call("ByActivityIds", request)
    suspend fun delete(request: LinkToRemove): ApiResponse<Boolean> = call("Delete", request)
}

class AttachmentsApi(c: ApiConfiguration, h: HttpClient, t: TokenProvider) : BaseApi(c, h, t, "Ams/Attachments") {
    suspend fun workOrderAttachments(payload: WorkOrderAttachmentsApiRequest): ApiResponse<List<WOAttachment>> = call("WorkOrderAttachments", payload)
    suspend fun addWorkOrderAttachments(form: MultiPartFormDataContent): ApiResponse<WOAttachment> = upload("AddWorkOrderAttachment", form)
    suspend fun updateWorkOrderAttachment(request: UpdateWorkOrderAttachmentApiRequest): ApiResponse<WOAttachment> = call("UpdateWorkOrderAttachment", request)
    suspend fun deleteWorkOrderAttachments(request: DeleteWorkOrderAttachmentsApiRequest): ApiResponse<String> = call("DeleteWorkOrderAttachments", request)
    suspend fun inspectionAttachments(request: InspectionAttachmentsApiRequest): ApiResponse<List<InspAttachment>> = call("InspectionAttachments", request)
    suspend fun addInspectionAttachment(form: MultiPartFormDataContent): ApiResponse<InspAttachment> = upload("AddInspectionAttachment", form)
    suspend fun updateInspectionAttachment(request: UpdateInspectionAttachmentApiRequest): ApiResponse<InspAttachment> = call("UpdateInspectionAttachment", request)
    suspend fun deleteInspectionAttachments(request: DeleteInspectionAttachmentsApiRequest): ApiResponse<String> = call("DeleteInspectionAttachments", request)
    suspend fun requestAttachments(request: RequestAttachmentsApiRequest): ApiResponse<List<ServiceRequestAttachment>> = call("RequestAttachments", request)
    suspend fun addServiceRequestAttachment(form: MultiPartFormDataContent): ApiResponse<ServiceRequestAttachment> = upload("AddRequestAttachment", form)
    suspend fun updateServiceRequestAttachment(request: UpdateServiceRequestAttachmentApiRequest): ApiResponse<ServiceRequestAttachment> = call("UpdateRequestAttachment", request)
    suspend fun deleteRequestAttachments(request: DeleteRequestAttachmentsApiRequest): ApiResponse<String> = call("DeleteRequestAttachments", request)

    /** [attachmentPath] names the download method, e.g. "DownloadWorkOrderAttachment"; [body] is its JSON request. */
    suspend fun downloadAttachmentFile(attachmentPath: String, body: String): HttpStatement = download(attachmentPath, body)
}

class QueryApi(c: ApiConfiguration, h: HttpClient, t: TokenProvider) : BaseApi(c, h, t, "Ams/Query") {
    suspend fun query(queryApiRequest: InspectionQueryApiRequest): ApiResponse<QueryResult<InspectionQueryResult>> = call("Query", queryApiRequest)
    suspend fun query(queryApiRequest: WorkOrderQueryApiRequest): ApiResponse<QueryResult<WorkOrderQueryResult>> = call("Query", queryApiRequest)
    suspend fun query(queryApiRequest: ServiceRequestQueryApiRequest): ApiResponse<QueryResult<ServiceRequestQueryResult>> = call("Query", queryApiRequest)
    suspend fun query(queryApiRequest: CaseQueryApiRequest): ApiResponse<QueryResult<CaseQueryResult>> = call("Query", queryApiRequest)
    suspend fun query(queryApiRequest: CaseTaskQueryApiRequest): ApiResponse<QueryResult<CaseQueryResult>> = call("Query", queryApiRequest)
    suspend fun query(queryApiRequest: CaseViolationQueryApiRequest): ApiResponse<QueryResult<CaseQueryResult>> = call("Query", queryApiRequest)
    suspend fun queryRunById(request: InspectionUserQueryByIdRequest): ApiResponse<QueryResult<InspectionUserQueryResult>> = call("QueryRunById", request)
    suspend fun queryRunById(request: WorkorderUserQueryByIdRequest): ApiResponse<QueryResult<WorkOrderUserQueryResult>> = call("QueryRunById", request)
    suspend fun queryRunById(request: ServiceRequestUserQueryByIdRequest): ApiResponse<QueryResult<ServiceRequestUserQueryResult>> = call("QueryRunById", request)
    suspend fun queryRunById(request: CaseUserQueryByIdApiRequest): ApiResponse<QueryResult<CaseUserQueryResult>> = call("QueryRunById", request)
    suspend fun savedQueries(request: SavedQueriesApiRequest): ApiResponse<List<SavedQuery>> = call("SavedQueries", request)
}

class GisApi(c: ApiConfiguration, h: HttpClient, t: TokenProvider) : BaseApi(c, h, t, "General/Gis") {
    suspend fun allLayers(request: AllLayersRequest): ApiResponse<List<GISLayer>> = call("AllLayers", request)
}

class MapServiceApi(c: ApiConfiguration, h: HttpClient, t: TokenProvider) : BaseApi(c, h, t, "General/MapService") {
    suspend fun user(): ApiResponse<List<SimpleGisServiceInfo>> = call("User")
}
