/*
 * Builds the pelnetix service clients and extracts display text from API responses.
 * PelnetixApiUtil creates one OkHttp-backed Ktor client lazily and hands that same client, the
 * ApiConfiguration and the token provider to every service. Each service property is itself lazy,
 * so nothing is built until first use and the instance is then reused. The two getter functions
 * and withTemporaryLaborCostApi instead build a fresh service on each call, the last with its own
 * short-lived client. getErrorOrWarningMessages stands apart from the class and reads only the
 * response it is given.
 */
package com.welvavex.data.sync.cityworkssync

import com.welvavex.kmp.pelnetix.api.ApiConfiguration
import com.welvavex.kmp.pelnetix.api.BaseApiResponse
import com.welvavex.kmp.pelnetix.api.services.ams.*
import com.welvavex.kmp.pelnetix.api.services.general.*
import com.welvavex.kmp.pelnetix.api.services.pll.*
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout

/**
 * Prefers errors over warnings: it joins the error display texts with newlines, and when that is
 * null or empty it joins the warnings the same way. For example, errors A and B give "A\nB". A
 * null error list falls through to the warnings, and so does an empty one, because it joins to "".
 * With no warnings either, the result is null or "".
 */
fun getErrorOrWarningMessages(result: BaseApiResponse): String? {
    var msg =
        result.errorMessages?.map {
            it.displayText
        }?.joinToString("\n")
    if (msg.isNullOrEmpty()) {
        msg = result.warningMessages?.map { it.displayText }?.joinToString("\n")
    }
    return msg
}

/**
 * The pelnetix API client of one server and session: every service shares one HTTP client and
 * sends the session's pelnetix token from [pelnetixTokenRepository] (none without a repository).
 */
class PelnetixApiUtil(
    private val pelnetixApiConfiguration: ApiConfiguration,
    private val pelnetixTokenRepository: PelnetixTokenRepository? = null,
) {
    /**
     * A lambda rather than a stored value, so every call asks the repository again and picks up a
     * token saved after construction. With no repository it yields null.
     */
    private val token: TokenProvider = { pelnetixTokenRepository?.getPelnetixToken() }
    /**
     * Created on first access by any service property or by either getter, then shared by all of
     * them. withTemporaryLaborCostApi never uses it.
     */
    private val httpClient: HttpClient by lazy { createHttpClient() }

    /**
     * Serves both the shared client and each temporary labor cost client, so both get the same
     * timeouts.
     */
    private fun createHttpClient(): HttpClient = HttpClient(OkHttp) {
        install(HttpTimeout) {
            // That is 100 s for a whole request, 50 s to connect, and 120 s between data packets
            // on the socket.
            requestTimeoutMillis = 100000
            connectTimeoutMillis = 50000
            socketTimeoutMillis = 120000
        }
    }

    /**
     * Each service is built once, on first read, from the shared client, the configuration and the
     * token provider. Kotlin's default lazy is synchronized, so concurrent first reads still
     * construct only one instance.
     */
    val activityLink by lazy { ActivityLinkApi(pelnetixApiConfiguration, httpClient, token) }
    val attachments by lazy { AttachmentsApi(pelnetixApiConfiguration, httpClient, token) }
    val authentication by lazy { AuthenticationApi(pelnetixApiConfiguration, httpClient, token) }
    val authorization by lazy { AuthorizationApi(pelnetixApiConfiguration, httpClient, token) }
    val businessCaseLabel by lazy { BusinessCaseLabelApi(pelnetixApiConfiguration, httpClient, token) }
    val case by lazy { CaseApi(pelnetixApiConfiguration, httpClient, token) }
    val caseAddress by lazy { CaseAddressApi(pelnetixApiConfiguration, httpClient, token) }
    val caseCorrStatus by lazy { CaseCorrStatusApi(pelnetixApiConfiguration, httpClient, token) }
    val caseCorrections by lazy { CaseCorrectionsApi(pelnetixApiConfiguration, httpClient, token) }
    val caseInspectionRequest by lazy { CaseInspectionRequestApi(pelnetixApiConfiguration, httpClient, token) }
    val caseObject by lazy { CaseObjectApi(pelnetixApiConfiguration, httpClient, token) }
    val caseObjectComments by lazy { CaseObjectCommentsApi(pelnetixApiConfiguration, httpClient, token) }
    val caseRelDocs by lazy { CaseRelDocsApi(pelnetixApiConfiguration, httpClient, token) }
    val caseStatus by lazy { CaseStatusApi(pelnetixApiConfiguration, httpClient, token) }
    val caseTask by lazy { CaseTaskApi(pelnetixApiConfiguration, httpClient, token) }
    val caseTaskComments by lazy { CaseTaskCommentsApi(pelnetixApiConfiguration, httpClient, token) }
    val caseTaskResults by lazy { CaseTaskResultsApi(pelnetixApiConfiguration, httpClient, token) }
    val caseType by lazy { CaseTypeApi(pelnetixApiConfiguration, httpClient, token) }
    val caseUser by lazy { CaseUserApi(pelnetixApiConfiguration, httpClient, token) }
    val caseViolations by lazy { CaseViolationsApi(pelnetixApiConfiguration, httpClient, token) }
    val categoryCustomField by lazy { CategoryCustomFieldApi(pelnetixApiConfiguration, httpClient, token) }
    val codes by lazy { CodesApi(pelnetixApiConfiguration, httpClient, token) }
    val comments by lazy { CommentsApi(pelnetixApiConfiguration, httpClient, token) }
    val contractorApi by lazy { ContractorApi(pelnetixApiConfiguration, httpClient, token) }
    val crew by lazy { CrewApi(pelnetixApiConfiguration, httpClient, token) }
    val customerCallApi by lazy { CustomerCallApi(pelnetixApiConfiguration, httpClient, token) }
    val designer by lazy { DesignerApi(pelnetixApiConfiguration, httpClient, token) }
    val employee by lazy { EmployeeApi(pelnetixApiConfiguration, httpClient, token) }
    val entity by lazy { EntityApi(pelnetixApiConfiguration, httpClient, token) }
    val equipment by lazy { EquipmentApi(pelnetixApiConfiguration, httpClient, token) }
    val equipmentCost by lazy { EquipmentCostApi(pelnetixApiConfiguration, httpClient, token) }
    val fieldValidationConfigurationApi by lazy { FieldValidationConfigurationApi(pelnetixApiConfiguration, httpClient, token) }
    val gisApi by lazy { GisApi(pelnetixApiConfiguration, httpClient, token) }
    val inspection by lazy { InspectionApi(pelnetixApiConfiguration, httpClient, token) }
    val inspectionTemplate by lazy { InspectionTemplateApi(pelnetixApiConfiguration, httpClient, token) }
    val laborCost by lazy { LaborCostApi(pelnetixApiConfiguration, httpClient, token) }
    val loginLinksApi by lazy { LoginLinksApi(pelnetixApiConfiguration, httpClient, token) }
    val mapService by lazy { MapServiceApi(pelnetixApiConfiguration, httpClient, token) }
    val material by lazy { MaterialApi(pelnetixApiConfiguration, httpClient, token) }
    val materialCost by lazy { MaterialCostApi(pelnetixApiConfiguration, httpClient, token) }
    val preferences by lazy { PreferencesApi(pelnetixApiConfiguration, httpClient, token) }
    val projects by lazy { ProjectsApi(pelnetixApiConfiguration, httpClient, token) }
    val query by lazy { QueryApi(pelnetixApiConfiguration, httpClient, token) }
    val relates by lazy { RelatesApi(pelnetixApiConfiguration, httpClient, token) }
    val serviceRequest by lazy { ServiceRequestApi(pelnetixApiConfiguration, httpClient, token) }
    val serviceRequestEntitiesApi by lazy { ServiceRequestEntitiesApi(pelnetixApiConfiguration, httpClient, token) }
    val serviceRequestTemplate by lazy { ServiceRequestTemplateApi(pelnetixApiConfiguration, httpClient, token) }
    val storeroom by lazy { StoreroomApi(pelnetixApiConfiguration, httpClient, token) }
    val subType by lazy { SubTypeApi(pelnetixApiConfiguration, httpClient, token) }
    val tasks by lazy { TasksApi(pelnetixApiConfiguration, httpClient, token) }
    val universalCustomField by lazy { UniversalCustomFieldApi(pelnetixApiConfiguration, httpClient, token) }
    val violationsApi by lazy { ViolationsApi(pelnetixApiConfiguration, httpClient, token) }
    val workOrder by lazy { WorkOrderApi(pelnetixApiConfiguration, httpClient, token) }
    val workOrderTemplate by lazy { WorkOrderTemplateApi(pelnetixApiConfiguration, httpClient, token) }

    /**
     * Unlike the lazy properties, this returns a new instance on every call, though it still uses
     * the shared httpClient.
     */
    fun getTokenAuthentication(): TokenAuthenticationApi = TokenAuthenticationApi(pelnetixApiConfiguration, httpClient, token)

    /**
     * Also returns a fresh instance on every call, built on the shared httpClient.
     */
    fun getTidIntegration(): TidIntegrationApi = TidIntegrationApi(pelnetixApiConfiguration, httpClient, token)

    /** Runs [block] on a labor cost service with its own HTTP client, closed afterwards. */
    suspend fun <T> withTemporaryLaborCostApi(block: suspend (LaborCostApi) -> T): T {
        // Each call gets a separate client, so closing it cannot affect the shared one. The
        // LaborCostApi handed to block must not be used after block returns, because its client is
        // closed by then.
        val client = createHttpClient()
        return try {
            block(LaborCostApi(pelnetixApiConfiguration, client, token))
        } finally {
            // Runs whether block returns or throws, and any exception from block still propagates
            // after the close.
            client.close()
        }
    }
}
