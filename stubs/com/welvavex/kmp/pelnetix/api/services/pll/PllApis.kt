// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.services.pll):
// the case (PLL) services: cases, their addresses, documents, comments, tasks, results,
// corrections, violations and reference lists.
package com.welvavex.kmp.pelnetix.api.services.pll

import com.welvavex.kmp.pelnetix.api.ApiConfiguration
import com.welvavex.kmp.pelnetix.api.ApiResponse
import com.welvavex.kmp.pelnetix.api.BaseApiResponse
import com.welvavex.kmp.pelnetix.api.PelnetixJson
import com.welvavex.kmp.pelnetix.api.models.GISPoint
import com.welvavex.kmp.pelnetix.api.models.pll.BusinessCaseLabelItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.CaAddressItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.CaCorrCommentsItem
import com.welvavex.kmp.pelnetix.api.models.pll.CaCorrStatusItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.CaCorrectionsItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.CaInspectionRequestItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.CaObjectCommentsItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.CaObjectItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.CaTaskCommentsItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.CaTaskItem
import com.welvavex.kmp.pelnetix.api.models.pll.CaTaskResultsItem
import com.welvavex.kmp.pelnetix.api.models.pll.CaViolationsItem
import com.welvavex.kmp.pelnetix.api.models.pll.CaseCommentRecord
import com.welvavex.kmp.pelnetix.api.models.pll.CaseData
import com.welvavex.kmp.pelnetix.api.models.pll.CaseStatusItem
import com.welvavex.kmp.pelnetix.api.models.pll.CaseTypeItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.SubTypeItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.UserItem
import com.welvavex.kmp.pelnetix.api.models.pll.ViewDataUploadFilesResult
import com.welvavex.kmp.pelnetix.api.models.pll.case_.CaseCreateApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.case_.CaseCreateChildApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.case_.CaseCreateFromWorkOrderApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.case_.CaseGetDefaultItemsListApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.caseaddress.CaseAddressAddApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.caseaddress.CaseAddressByCaObjectIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casecorrections.CaseCorrectionsAddCaCorrCommentApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casecorrections.CaseCorrectionsByCaTaskIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casecorrections.CaseCorrectionsGetCaCorrCommentsApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casecorrections.CaseCorrectionsUpdateApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casecorrstatus.CaseCorrStatusByCaCorrectionsIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.caseinspectionrequest.CaseInspectionRequestByCaObjectIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.caseobject.CaseObjectByIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.caseobject.CaseObjectCreateCaseFromServiceRequestApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.caseobject.CaseObjectMoveApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.caseobject.CaseObjectUpdateApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casereldocs.CaseRelDocsByCaObjectIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casereldocs.CaseRelDocsDeleteApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casereldocs.CaseRelDocsDownloadApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casetask.CaseTaskByIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casetask.CaseTaskSetResultApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casetask.CaseTaskUpdateApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casetaskcomments.CaseObjectCommentsAddApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casetaskcomments.CaseObjectCommentsByCaObjectIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casetaskcomments.CaseTaskCommentsAddApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casetaskcomments.CaseTaskCommentsByCaTaskIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casetaskresults.CaseTaskResultsByCaTaskIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.caseviolations.CaseViolationsAddApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.caseviolations.CaseViolationsByIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.caseviolations.CaseViolationsUpdateApiRequest
import com.welvavex.kmp.pelnetix.api.services.BaseApi
import com.welvavex.kmp.pelnetix.api.services.general.TokenProvider
import io.ktor.client.HttpClient
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.statement.HttpStatement

class CaseApi(c: ApiConfiguration, h: HttpClient, t: TokenProvider) : BaseApi(c, h, t, "Pll/Case") {
    suspend fun create(request: CaseCreateApiRequest): ApiResponse<CaObjectItemBase> = call("Create", request)
    suspend fun createChild(request: CaseCreateChildApiRequest): ApiResponse<CaObjectItemBase> = call("CreateChild", request)
    suspend fun createFromWorkOrder(request: CaseCreateFromWorkOrderApiRequest): ApiResponse<CaObjectItemBase> = call("CreateFromWorkOrder", request)
    suspend fun getDefaultItemsList(request: CaseGetDefaultItemsListApiRequest): ApiResponse<List<CaseData>> = call("GetDefaultItemsList", request)
}

class CaseObjectApi(c: ApiConfiguration, h: HttpClient, t: TokenProvider) : BaseApi(c, h, t, "Pll/CaseObject") {
    suspend fun byIds(request: CaseObjectByIdsApiRequest): ApiResponse<List<CaObjectItemBase>> = call("ByIds", request)
    suspend fun update(request: CaseObjectUpdateApiRequest): ApiResponse<CaObjectItemBase> = call("Update", request)
    suspend fun move(request: CaseObjectMoveApiRequest): ApiResponse<GISPoint> = call("Move", request)
    suspend fun createCaseFromServiceRequest(request: CaseObjectCreateCaseFromServiceRequestApiRequest): ApiResponse<CaObjectItemBase> = call("CreateCaseFromServiceRequest", request)
}

class CaseAddressApi(c: ApiConfiguration, h: HttpClient, t: TokenProvider) : BaseApi(c, h, t, "Pll/CaseAddress") {
    suspend fun add(request: CaseAddressAddApiRequest): ApiResponse<CaAddressItemBase> = call("Add", request)
    suspend fun byCaObjectIds(byCaObjectIdsApiRequest: CaseAddressByCaObjectIdsApiRequest): ApiResponse<List<CaAddressItemBase>> = call("ByCaObjectIds", byCaObjectIdsApiRequest)
}

class CaseRelDocsApi(c: ApiConfiguration, h: HttpClient, t: TokenProvider) : BaseApi(c, h, t, "Pll/CaseRelDocs") {
    suspend fun byCaObjectIds(caseRelDocsByCaObjectIdsApiRequest: CaseRelDocsByCaObjectIdsApiRequest): ApiResponse<List<ViewDataUploadFilesResult>> = call("ByCaObjectIds", caseRelDocsByCaObjectIdsApiRequest)
    suspend fun add(form: MultiPartFormDataContent): ApiResponse<List<ViewDataUploadFilesResult>> = upload("Add", form)
    suspend fun addTaskRelDoc(form: MultiPartFormDataContent): ApiResponse<List<ViewDataUploadFilesResult>> = upload("AddTaskRelDoc", form)
    suspend fun delete(request: CaseRelDocsDeleteApiRequest): BaseApiResponse = callBase("Delete", request)
    suspend fun download(request: CaseRelDocsDownloadApiRequest): HttpStatement =
        download("Download", PelnetixJson.encodeToString(CaseRelDocsDownloadApiRequest.serializer(), request))
}

class CaseObjectCommentsApi(c: ApiConfiguration, h: HttpClient, t: TokenProvider) : BaseApi(c, h, t, "Pll/CaseObjectComments") {
    suspend fun add(request: CaseObjectCommentsAddApiRequest): ApiResponse<CaObjectCommentsItemBase> = call("Add", request)
    suspend fun byCaObjectIds(byCaObjectIdsApiRequest: CaseObjectCommentsByCaObjectIdsApiRequest): ApiResponse<List<CaseCommentRecord>> = call("ByCaObjectIds", byCaObjectIdsApiRequest)
}

class CaseTaskApi(c: ApiConfiguration, h: HttpClient, t: TokenProvider) : BaseApi(c, h, t, "Pll/CaseTask") {
    suspend fun byIds(request: CaseTaskByIdsApiRequest): ApiResponse<List<CaTaskItem>> = call("ByIds", request)
    suspend fun update(request: CaseTaskUpdateApiRequest): ApiResponse<CaTaskItem> = call("Update", request)
    suspend fun setResult(request: CaseTaskSetResultApiRequest): ApiResponse<CaTaskItem> = call("SetResult", request)
}

class CaseTaskCommentsApi(c: ApiConfiguration, h: HttpClient, t: TokenProvider) : BaseApi(c, h, t, "Pll/CaseTaskComments") {
    suspend fun add(request: CaseTaskCommentsAddApiRequest): ApiResponse<CaTaskCommentsItemBase> = call("Add", request)
    suspend fun byCaTaskIds(request: CaseTaskCommentsByCaTaskIdsApiRequest): ApiResponse<List<CaTaskCommentsItemBase>> = call("ByCaTaskIds", request)
}

class CaseTaskResultsApi(c: ApiConfiguration, h: HttpClient, t: TokenProvider) : BaseApi(c, h, t, "Pll/CaseTaskResults") {
    suspend fun byCaTaskIds(request: CaseTaskResultsByCaTaskIdsApiRequest): ApiResponse<List<CaTaskResultsItem>> = call("ByCaTaskIds", request)
}

class CaseCorrectionsApi(c: ApiConfiguration, h: HttpClient, t: TokenProvider) : BaseApi(c, h, t, "Pll/CaseCorrections") {
    suspend fun byCaTaskIds(byCaTaskIdsApiRequest: CaseCorrectionsByCaTaskIdsApiRequest): ApiResponse<List<CaCorrectionsItemBase>> = call("ByCaTaskIds", byCaTaskIdsApiRequest)
    suspend fun update(request: CaseCorrectionsUpdateApiRequest): ApiResponse<CaCorrectionsItemBase> = call("Update", request)
    suspend fun addCaCorrComment(request: CaseCorrectionsAddCaCorrCommentApiRequest): ApiResponse<CaCorrCommentsItem> = call("AddCaCorrComment", request)
    suspend fun getCaCorrComments(request: CaseCorrectionsGetCaCorrCommentsApiRequest): ApiResponse<List<CaCorrCommentsItem>> = call("GetCaCorrComments", request)
}

class CaseCorrStatusApi(c: ApiConfiguration, h: HttpClient, t: TokenProvider) : BaseApi(c, h, t, "Pll/CaseCorrStatus") {
    suspend fun byCaCorrectionsIds(byCaCorrectionsIdsApiRequest: CaseCorrStatusByCaCorrectionsIdsApiRequest): ApiResponse<List<CaCorrStatusItemBase>> = call("ByCaCorrectionsIds", byCaCorrectionsIdsApiRequest)
}

class CaseInspectionRequestApi(c: ApiConfiguration, h: HttpClient, t: TokenProvider) : BaseApi(c, h, t, "Pll/CaseInspectionRequest") {
    suspend fun byCaObjectIds(request: CaseInspectionRequestByCaObjectIdsApiRequest): ApiResponse<List<CaInspectionRequestItemBase>> = call("ByCaObjectIds", request)
}

class CaseViolationsApi(c: ApiConfiguration, h: HttpClient, t: TokenProvider) : BaseApi(c, h, t, "Pll/CaseViolations") {
    suspend fun byIds(request: CaseViolationsByIdsApiRequest): ApiResponse<List<CaViolationsItem>> = call("ByIds", request)
    suspend fun add(request: CaseViolationsAddApiRequest): ApiResponse<CaViolationsItem> = call("Add", request)
    suspend fun update(request: CaseViolationsUpdateApiRequest): ApiResponse<CaViolationsItem> = call("Update", request)
}

class ViolationsApi(c: ApiConfiguration, h: HttpClient, t: TokenProvider) : BaseApi(c, h, t, "Pll/Violations") {
    suspend fun all(): ApiResponse<List<CaViolationsItem>> = call("All")
}

class CaseStatusApi(c: ApiConfiguration, h: HttpClient, t: TokenProvider) : BaseApi(c, h, t, "Pll/CaseStatus") {
    suspend fun getList(): ApiResponse<List<CaseStatusItem>> = call("GetList")
}

class CaseTypeApi(c: ApiConfiguration, h: HttpClient, t: TokenProvider) : BaseApi(c, h, t, "Pll/CaseType") {
    suspend fun getList(): ApiResponse<List<CaseTypeItemBase>> = call("GetList")
}

class SubTypeApi(c: ApiConfiguration, h: HttpClient, t: TokenProvider) : BaseApi(c, h, t, "Pll/SubType") {
    suspend fun getList(): ApiResponse<List<SubTypeItemBase>> = call("GetList")
}

class CaseUserApi(c: ApiConfiguration, h: HttpClient, t: TokenProvider) : BaseApi(c, h, t, "Pll/User") {
    suspend fun getUsers(): ApiResponse<List<UserItem>> = call("GetUsers")
}

class BusinessCaseLabelApi(c: ApiConfiguration, h: HttpClient, t: TokenProvider) : BaseApi(c, h, t, "Pll/BusinessCaseLabel") {
    suspend fun labelTree(): ApiResponse<List<BusinessCaseLabelItemBase>> = call("LabelTree")
}
