// Stands in for the maker's ebuilder API client library (com.welvavex.kmp.ebuilder.api): the REST
// client of the ebuilder server. Calls go over Ktor to the base address of its ApiConfiguration and
// carry JSON read and written with kotlinx.serialization.
package com.welvavex.kmp.ebuilder.api

import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.ebuilder.api.models.account.Account
import com.welvavex.kmp.ebuilder.api.models.account.Agreement
import com.welvavex.kmp.ebuilder.api.models.account.ConfigData
import com.welvavex.kmp.ebuilder.api.models.account.UserRole
import com.welvavex.kmp.ebuilder.api.models.costCommitment.CostCommitment
import com.welvavex.kmp.ebuilder.api.models.costCommitment.CostCommitmentDetail
import com.welvavex.kmp.ebuilder.api.models.costCommitment.DynamicCommitmentItem
import com.welvavex.kmp.ebuilder.api.models.document.FileDetail
import com.welvavex.kmp.ebuilder.api.models.document.Folder
import com.welvavex.kmp.ebuilder.api.models.login.AuthResponse
import com.welvavex.kmp.ebuilder.api.models.login.LogoutData
import com.welvavex.kmp.ebuilder.api.models.project.Project
import com.welvavex.kmp.ebuilder.api.models.project.ProjectDetails
import com.welvavex.kmp.ebuilder.api.models.project.ProjectStatus
import com.welvavex.kmp.ebuilder.api.models.workflow.DynamicGridRow
import com.welvavex.kmp.ebuilder.api.models.workflow.ESignatureInfo
import com.welvavex.kmp.ebuilder.api.models.workflow.FieldOption
import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowCustomSection
import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowDependencyData
import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowInstance
import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowInstanceDetails
import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowListOptions
import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowType
import com.welvavex.kmp.ebuilder.api.services.upload.UploadApi
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.prepareGet
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.Json

/** Where the client sends its calls, e.g. "https://host/ws/ebRestAPI.svc/". */
data class ApiConfiguration(val baseUrl: String)

/** The outcome of a call made through [tryCallApi]. */
class ApiResponse<T>(private val value: T?, val error: Throwable? = null, val status: HttpStatusCode? = null) {
    val isSuccessful: Boolean get() = error == null

    @JvmName("isSuccessfulCall")
    fun isSuccessful(): Boolean = isSuccessful

    fun body(): T? = value

    override fun toString(): String = "ApiResponse(successful=$isSuccessful, status=$status, error=${error?.message})"
}

/** Runs [call] and wraps its result, or the failure it threw, in an [ApiResponse]; cancellation passes through. */
suspend fun <T> tryCallApi(call: suspend () -> T): ApiResponse<T> = try {
    ApiResponse(call())
} catch (e: CancellationException) {
    throw e
} catch (e: ResponseException) {
    ApiResponse(null, e, e.response.status)
} catch (e: Exception) {
    ApiResponse(null, e)
}

/** The HTTP client every platform builds its calls on. */
fun platformHttpClient(block: HttpClientConfig<*>.() -> Unit): HttpClient = HttpClient(OkHttp, block)

internal val EbuilderJson = Json {
    ignoreUnknownKeys = true
    isLenient = true
    coerceInputValues = true
    explicitNulls = false
}

interface LoginApi {
    suspend fun login(authHeader: String, userName: String, accountId: String): AuthResponse
    suspend fun mfaLogin(authHeader: String, userId: String, accountId: String, mfaCode: String): AuthResponse.Success
    suspend fun logout(securityToken: String, userId: String, accountId: String, logoutData: LogoutData): Boolean
}

interface SsoApi {
    suspend fun ssoLogin(url: String, body: String): String
    suspend fun generateSsoToken(authToken: String, userName: String, accountId: String, ssoToken: String): AuthResponse
}

interface AgreementApi {
    suspend fun getAgreements(userId: String, accountId: String): List<Agreement>
    suspend fun acceptAgreement(userId: String, accountId: String, agreementId: String): String
}

interface AccountApi {
    suspend fun getAccounts(userId: String, searchText: String = "", page: Int = 0): List<Account>
    suspend fun getConfig(userId: String, accountId: String): ConfigData
    suspend fun getUserRoles(userId: String, accountId: String): List<UserRole>
}

interface ProjectApi {
    suspend fun getProjects(userId: String, accountId: String, statusId: Int?, searchText: String?, page: Int?): List<Project>
    suspend fun getProjectStatuses(userId: String, accountId: String): List<ProjectStatus>
    suspend fun getProjectDetails(userId: String, projectId: String): ProjectDetails
    suspend fun getAllProjectsDetails(userId: String, accountId: String, page: Int): List<ProjectDetails>
    suspend fun getProjectImage(userId: String, projectId: String): HttpStatement
}

interface WorkflowApi {
    suspend fun getWorkflowTypes(userId: String, projectId: String): Array<WorkflowType>
    suspend fun getWorkflowsInMyCourt(userId: String, accountId: String, searchText: String): Array<WorkflowInstance>
    suspend fun getWorkflows(
        currentUserId: String,
        currentProjectId: String,
        workflowTypeId: String,
        status: String,
        page: Int,
        pageCount: Int,
        searchText: String,
    ): List<WorkflowInstance>
    suspend fun getWorkflowInstanceDetails(userId: String, projectId: String, workflowInstanceId: String): WorkflowInstanceDetails
    suspend fun startWorkflow(userId: String, projectId: String, workflowTypeId: String): WorkflowInstanceDetails
    suspend fun submitWorkflow(userId: String, projectId: String, workflowInstanceDetails: WorkflowInstanceDetails): WorkflowInstanceDetails
    suspend fun getWorkflowActionSection(userId: String, projectId: String, workflowInstanceDetails: WorkflowInstanceDetails): WorkflowInstanceDetails
    suspend fun getWorkflowFieldOptions(
        userId: String,
        projectId: String,
        fieldId: String,
        workflowId: String,
        workflowTypeId: String,
        isDynamicGridField: Boolean,
    ): List<FieldOption>
    suspend fun getWorkflowFieldListOptions(
        userId: String,
        projectID: String,
        fieldID: String,
        workflowTypeID: String,
        isDynamicGrid: Boolean,
    ): WorkflowListOptions?
    suspend fun getFieldDependency(userId: String, accountId: String, processId: String, projectId: String): List<WorkflowDependencyData>
    suspend fun getWorkflowInstanceSignatureInfo(userId: String, projectId: String, workflowInstanceId: String): ESignatureInfo
}

interface DynamicGridApi {
    suspend fun addDynamicRows(userId: String, accountId: String, instanceId: String, gridName: String, rows: List<DynamicGridRow>): WorkflowCustomSection
    suspend fun updateDynamicRows(userId: String, accountId: String, instanceId: String, gridName: String, rows: List<DynamicGridRow>): WorkflowCustomSection
    suspend fun deleteDynamicRows(userId: String, accountId: String, instanceId: String, gridName: String, rows: List<DynamicGridRow>): WorkflowCustomSection?
}

interface DocumentApi {
    suspend fun getFolderHierarchy(userId: String, projectId: String, folderId: String): Folder
    suspend fun getFolder(userId: String, projectId: String, folderId: String): Folder
    suspend fun renameFile(userId: String, projectId: String, fileId: String, newName: String)
    suspend fun updateDescription(userId: String, projectId: String, fileId: String, body: FileDetail)
}

interface DownloadApi {
    suspend fun download(accountId: String, projectId: String, dmsObjectId: String): HttpStatement
}

interface CostCommitmentApi {
    suspend fun getCostCommitments(userId: String, projectId: String, workflowTypeId: String?): List<CostCommitment>
    suspend fun getCostCommitmentDetails(userId: String, projectId: String, commitmentId: String): CostCommitmentDetail
    suspend fun getDynamicCostCommitmentLineItems(userId: String, projectId: String, instanceId: String): List<DynamicCommitmentItem>
    suspend fun updateDynamicCostCommitmentLineItems(
        userId: String,
        projectId: String,
        itemId: String,
        commitmentId: String,
        body: List<DynamicCommitmentItem>,
    )
}

interface EbuilderApiInterface {
    val login: LoginApi
    val ssoApi: SsoApi
    val agreementApi: AgreementApi
    val accountApi: AccountApi
    val project: ProjectApi
    val workflow: WorkflowApi
    val dynamicGrid: DynamicGridApi
    val document: DocumentApi
    val download: DownloadApi
    val upload: UploadApi
    val costCommitment: CostCommitmentApi

    /** Forgets the tokens the client holds, so the next call reads them again from the credentials. */
    fun clearTokens()

    suspend fun getAccountsResponse(userId: String): List<Account>

    suspend fun copyWorkflowInstance(customerId: String, projectId: String, details: WorkflowInstanceDetails): ApiResponse<WorkflowInstanceDetails>

    suspend fun getSimpleListOptions(
        userId: String,
        projectId: String,
        fieldId: String,
        workflowTypeId: String,
        isDynamicGridField: Boolean,
    ): WorkflowListOptions

    suspend fun getLookupOptions(
        userId: String,
        projectId: String,
        fieldId: String,
        workflowId: String,
        workflowTypeId: String,
        isDynamicGridField: Boolean,
        parentLookupValue: String?,
    ): List<FieldOption>
}

class EbuilderApi(
    private val apiConfiguration: ApiConfiguration,
    private val credentialsService: CredentialsServiceInterface,
) : EbuilderApiInterface {

    @Volatile
    private var securityToken: String? = null

    private val client: HttpClient = platformHttpClient {
        expectSuccess = true
        install(ContentNegotiation) { json(EbuilderJson) }
        defaultRequest { url(apiConfiguration.baseUrl) }
    }

    private fun HttpRequestBuilder.authorised() {
        val token = securityToken ?: credentialsService.securityToken?.also { securityToken = it }
        if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
    }

    private inline fun <reified B> HttpRequestBuilder.jsonBody(body: B) {
        contentType(ContentType.Application.Json)
        setBody(body)
    }

    override fun clearTokens() {
        securityToken = null
    }

    private suspend fun HttpResponse.toAuthResponse(): AuthResponse =
        if (status.isSuccess()) body<AuthResponse.Success>()
        else runCatching { EbuilderJson.decodeFromString(AuthResponse.AuthError.serializer(), bodyAsText()) }
            .getOrElse { AuthResponse.AuthError(detail = bodyAsText(), status = status.value) }

    override val login: LoginApi = object : LoginApi {
        override suspend fun login(authHeader: String, userName: String, accountId: String): AuthResponse =
            client.post("authenticate") {
                expectSuccess = false
                header(HttpHeaders.Authorization, authHeader)
                parameter("userName", userName)
                parameter("accountId", accountId)
            }.toAuthResponse()

        override suspend fun mfaLogin(authHeader: String, userId: String, accountId: String, mfaCode: String): AuthResponse.Success =
            client.post("users/$userId/accounts/$accountId/mfa") {
                header(HttpHeaders.Authorization, authHeader)
                parameter("code", mfaCode)
            }.body()

        override suspend fun logout(securityToken: String, userId: String, accountId: String, logoutData: LogoutData): Boolean =
            client.post("users/$userId/accounts/$accountId/logout") {
                header(HttpHeaders.Authorization, "Bearer $securityToken")
                jsonBody(logoutData)
            }.status.isSuccess()
    }

    override val ssoApi: SsoApi = object : SsoApi {
        override suspend fun ssoLogin(url: String, body: String): String =
            client.post(url) {
                contentType(ContentType.Application.FormUrlEncoded)
                setBody(body)
            }.bodyAsText()

        override suspend fun generateSsoToken(authToken: String, userName: String, accountId: String, ssoToken: String): AuthResponse =
            client.post("authenticate/sso") {
                expectSuccess = false
                header(HttpHeaders.Authorization, authToken)
                parameter("userName", userName)
                parameter("accountId", accountId)
                contentType(ContentType.Text.Plain)
                setBody(ssoToken)
            }.toAuthResponse()
    }

    override val agreementApi: AgreementApi = object : AgreementApi {
        override suspend fun getAgreements(userId: String, accountId: String): List<Agreement> =
            client.get("users/$userId/accounts/$accountId/agreements") { authorised() }.body()

        override suspend fun acceptAgreement(userId: String, accountId: String, agreementId: String): String =
            client.post("users/$userId/accounts/$accountId/agreements/$agreementId/accept") { authorised() }.bodyAsText()
    }

    override val accountApi: AccountApi = object : AccountApi {
        override suspend fun getAccounts(userId: String, searchText: String, page: Int): List<Account> =
            client.get("users/$userId/accounts") {
                authorised()
                parameter("search", searchText)
                parameter("page", page)
            }.body()

        override suspend fun getConfig(userId: String, accountId: String): ConfigData =
            client.get("users/$userId/accounts/$accountId/config") { authorised() }.body()

        override suspend fun getUserRoles(userId: String, accountId: String): List<UserRole> =
            client.get("users/$userId/accounts/$accountId/roles") { authorised() }.body()
    }

    override suspend fun getAccountsResponse(userId: String): List<Account> = accountApi.getAccounts(userId)

    override val project: ProjectApi = object : ProjectApi {
        override suspend fun getProjects(userId: String, accountId: String, statusId: Int?, searchText: String?, page: Int?): List<Project> =
            client.get("users/$userId/accounts/$accountId/projects") {
                authorised()
                parameter("statusId", statusId)
                parameter("search", searchText)
                parameter("page", page)
            }.body()

        override suspend fun getProjectStatuses(userId: String, accountId: String): List<ProjectStatus> =
            client.get("users/$userId/accounts/$accountId/projectstatuses") { authorised() }.body()

        override suspend fun getProjectDetails(userId: String, projectId: String): ProjectDetails =
            client.get("users/$userId/projects/$projectId") { authorised() }.body()

        override suspend fun getAllProjectsDetails(userId: String, accountId: String, page: Int): List<ProjectDetails> =
            client.get("users/$userId/accounts/$accountId/projects/details") {
                authorised()
                parameter("page", page)
            }.body()

        override suspend fun getProjectImage(userId: String, projectId: String): HttpStatement =
            client.prepareGet("users/$userId/projects/$projectId/image") { authorised() }
    }

    override val workflow: WorkflowApi = object : WorkflowApi {
        override suspend fun getWorkflowTypes(userId: String, projectId: String): Array<WorkflowType> =
            client.get("users/$userId/projects/$projectId/workflowtypes") { authorised() }.body()

        override suspend fun getWorkflowsInMyCourt(userId: String, accountId: String, searchText: String): Array<WorkflowInstance> =
            client.get("users/$userId/accounts/$accountId/workflows/inmycourt") {
                authorised()
                parameter("search", searchText)
            }.body()

        override suspend fun getWorkflows(
            currentUserId: String,
            currentProjectId: String,
            workflowTypeId: String,
            status: String,
            page: Int,
            pageCount: Int,
            searchText: String,
        ): List<WorkflowInstance> =
            client.get("users/$currentUserId/projects/$currentProjectId/workflowtypes/$workflowTypeId/workflows") {
                authorised()
                parameter("status", status)
                parameter("page", page)
                parameter("pageSize", pageCount)
                parameter("search", searchText)
            }.body()

        override suspend fun getWorkflowInstanceDetails(userId: String, projectId: String, workflowInstanceId: String): WorkflowInstanceDetails =
            client.get("users/$userId/projects/$projectId/workflows/$workflowInstanceId") { authorised() }.body()

        override suspend fun startWorkflow(userId: String, projectId: String, workflowTypeId: String): WorkflowInstanceDetails =
            client.get("users/$userId/projects/$projectId/workflowtypes/$workflowTypeId/start") { authorised() }.body()

        override suspend fun submitWorkflow(userId: String, projectId: String, workflowInstanceDetails: WorkflowInstanceDetails): WorkflowInstanceDetails =
            client.post("users/$userId/projects/$projectId/workflows") {
                authorised()
                jsonBody(workflowInstanceDetails)
            }.body()

        override suspend fun getWorkflowActionSection(userId: String, projectId: String, workflowInstanceDetails: WorkflowInstanceDetails): WorkflowInstanceDetails =
            client.post("users/$userId/projects/$projectId/workflows/actionsection") {
                authorised()
                jsonBody(workflowInstanceDetails)
            }.body()

        override suspend fun getWorkflowFieldOptions(
            userId: String,
            projectId: String,
            fieldId: String,
            workflowId: String,
            workflowTypeId: String,
            isDynamicGridField: Boolean,
        ): List<FieldOption> =
            client.get("users/$userId/projects/$projectId/workflowtypes/$workflowTypeId/fields/$fieldId/options") {
                authorised()
                parameter("workflowId", workflowId)
                parameter("isDynamicGrid", isDynamicGridField)
            }.body()

        override suspend fun getWorkflowFieldListOptions(
            userId: String,
            projectID: String,
            fieldID: String,
            workflowTypeID: String,
            isDynamicGrid: Boolean,
        ): WorkflowListOptions? =
            client.get("users/$userId/projects/$projectID/workflowtypes/$workflowTypeID/fields/$fieldID/listoptions") {
                authorised()
                parameter("isDynamicGrid", isDynamicGrid)
            }.body()

        override suspend fun getFieldDependency(userId: String, accountId: String, processId: String, projectId: String): List<WorkflowDependencyData> =
            client.get("users/$userId/accounts/$accountId/projects/$projectId/processes/$processId/fielddependencies") { authorised() }.body()

        override suspend fun getWorkflowInstanceSignatureInfo(userId: String, projectId: String, workflowInstanceId: String): ESignatureInfo =
            client.get("users/$userId/projects/$projectId/workflows/$workflowInstanceId/signature") { authorised() }.body()
    }

    override suspend fun copyWorkflowInstance(customerId: String, projectId: String, details: WorkflowInstanceDetails): ApiResponse<WorkflowInstanceDetails> =
        tryCallApi {
            client.post("users/$customerId/projects/$projectId/workflows/${details.workflowInstanceId}/copy") {
                authorised()
                jsonBody(details)
            }.body<WorkflowInstanceDetails>()
        }

    override suspend fun getSimpleListOptions(
        userId: String,
        projectId: String,
        fieldId: String,
        workflowTypeId: String,
        isDynamicGridField: Boolean,
    ): WorkflowListOptions =
        client.get("users/$userId/projects/$projectId/workflowtypes/$workflowTypeId/fields/$fieldId/listoptions") {
            authorised()
            parameter("isDynamicGrid", isDynamicGridField)
        }.body()

    override suspend fun getLookupOptions(
        userId: String,
        projectId: String,
        fieldId: String,
        workflowId: String,
        workflowTypeId: String,
        isDynamicGridField: Boolean,
        parentLookupValue: String?,
    ): List<FieldOption> =
        client.get("users/$userId/projects/$projectId/workflowtypes/$workflowTypeId/fields/$fieldId/lookupoptions") {
            authorised()
            parameter("workflowId", workflowId)
            parameter("isDynamicGrid", isDynamicGridField)
            parameter("parentValue", parentLookupValue)
        }.body()

    override val dynamicGrid: DynamicGridApi = object : DynamicGridApi {
        private fun path(userId: String, accountId: String, instanceId: String, gridName: String) =
            "users/$userId/accounts/$accountId/workflows/$instanceId/grids/$gridName/rows"

        override suspend fun addDynamicRows(userId: String, accountId: String, instanceId: String, gridName: String, rows: List<DynamicGridRow>): WorkflowCustomSection =
            client.post(path(userId, accountId, instanceId, gridName)) {
                authorised()
                jsonBody(rows)
            }.body()

        override suspend fun updateDynamicRows(userId: String, accountId: String, instanceId: String, gridName: String, rows: List<DynamicGridRow>): WorkflowCustomSection =
            client.put(path(userId, accountId, instanceId, gridName)) {
                authorised()
                jsonBody(rows)
            }.body()

        override suspend fun deleteDynamicRows(userId: String, accountId: String, instanceId: String, gridName: String, rows: List<DynamicGridRow>): WorkflowCustomSection? {
            val response = client.delete(path(userId, accountId, instanceId, gridName)) {
                authorised()
                jsonBody(rows)
            }
            return if (response.status == HttpStatusCode.NoContent) null else response.body()
        }
    }

    override val document: DocumentApi = object : DocumentApi {
        override suspend fun getFolderHierarchy(userId: String, projectId: String, folderId: String): Folder =
            client.get("users/$userId/projects/$projectId/folders/$folderId/hierarchy") { authorised() }.body()

        override suspend fun getFolder(userId: String, projectId: String, folderId: String): Folder =
            client.get("users/$userId/projects/$projectId/folders/$folderId") { authorised() }.body()

        override suspend fun renameFile(userId: String, projectId: String, fileId: String, newName: String) {
            client.put("users/$userId/projects/$projectId/documents/$fileId/name") {
                authorised()
                parameter("name", newName)
            }
        }

        override suspend fun updateDescription(userId: String, projectId: String, fileId: String, body: FileDetail) {
            client.put("users/$userId/projects/$projectId/documents/$fileId") {
                authorised()
                jsonBody(body)
            }
        }
    }

    override val download: DownloadApi = object : DownloadApi {
        override suspend fun download(accountId: String, projectId: String, dmsObjectId: String): HttpStatement =
            client.prepareGet("users/$accountId/projects/$projectId/documents/$dmsObjectId/content") { authorised() }
    }

    override val upload: UploadApi = object : UploadApi {
        override suspend fun upload(
            userId: String,
            projectId: String,
            folderId: String,
            fileName: String,
            description: String,
            content: OutgoingContent,
        ): HttpResponse =
            client.post("users/$userId/projects/$projectId/folders/$folderId/documents") {
                authorised()
                parameter("fileName", fileName)
                parameter("description", description)
                setBody(content)
            }
    }

    override val costCommitment: CostCommitmentApi = object : CostCommitmentApi {
        override suspend fun getCostCommitments(userId: String, projectId: String, workflowTypeId: String?): List<CostCommitment> =
            client.get("users/$userId/projects/$projectId/commitments") {
                authorised()
                parameter("workflowTypeId", workflowTypeId)
            }.body()

        override suspend fun getCostCommitmentDetails(userId: String, projectId: String, commitmentId: String): CostCommitmentDetail =
            client.get("users/$userId/projects/$projectId/commitments/$commitmentId") { authorised() }.body()

        override suspend fun getDynamicCostCommitmentLineItems(userId: String, projectId: String, instanceId: String): List<DynamicCommitmentItem> =
            client.get("users/$userId/projects/$projectId/workflows/$instanceId/commitmentitems") { authorised() }.body()

        override suspend fun updateDynamicCostCommitmentLineItems(
            userId: String,
            projectId: String,
            itemId: String,
            commitmentId: String,
            body: List<DynamicCommitmentItem>,
        ) {
            client.put("users/$userId/projects/$projectId/workflows/$itemId/commitments/$commitmentId/items") {
                authorised()
                jsonBody(body)
            }
        }
    }
}
