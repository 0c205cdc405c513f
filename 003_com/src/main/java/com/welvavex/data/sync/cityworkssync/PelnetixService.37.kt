/*
 * Wraps Pelnetix case update endpoints so each call returns an ApiResponse rather than throwing.
 * Each public method hands a labelled lambda to executeApiCall, which runs it and logs a non-zero
 * status or a missing value using getErrorOrWarningMessages. It turns any thrown error into a new
 * response with failure status. The label only shapes log text.
 */
package com.welvavex.data.sync.cityworkssync

import com.welvavex.di.DbClient
import com.welvavex.di.ServiceMappingKey
import com.welvavex.kmp.pelnetix.api.ApiConfiguration
import com.welvavex.kmp.pelnetix.api.ApiResponse
import com.welvavex.kmp.pelnetix.api.BaseApiResponse
import com.welvavex.kmp.pelnetix.api.models.GISPoint
import com.welvavex.kmp.pelnetix.api.models.pll.CaCorrectionsItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.CaTaskItem
import com.welvavex.kmp.pelnetix.api.models.pll.casecorrections.CaseCorrectionsUpdateApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.caseobject.CaseObjectMoveApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casetask.CaseTaskSetResultApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casetask.CaseTaskUpdateApiRequest
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.warn

/**
 * The token repository is passed on to the PelnetixApiUtil that makePelnetixApi builds.
 */
class PelnetixService(
    private val pelnetixTokenRepository: PelnetixTokenRepository,
): PelnetixServiceInterface, DbClient {

    override suspend fun updateCaseCoordinates(request: CaseObjectMoveApiRequest): ApiResponse<GISPoint> {
        // Failures are only logged here, so callers must check status and value on the returned
        // response themselves.
        return executeApiCall<GISPoint>("Update case coordinates") {
            pelnetixApi.caseObject.move(request)
        }
    }

    override suspend fun updateCaseCorrection(caseCorrection: CaseCorrectionsUpdateApiRequest): ApiResponse<CaCorrectionsItemBase> {
        return executeApiCall<CaCorrectionsItemBase>("Update case Task") {
            pelnetixApi.caseCorrections.update(caseCorrection)
        }
    }

    override suspend fun updateCaseTask(caseTask: CaseTaskUpdateApiRequest): ApiResponse<CaTaskItem> {
        return executeApiCall<CaTaskItem>("Update case Task") {
            pelnetixApi.caseTask.update(caseTask)
        }
    }

    override suspend fun updateCaseTaskResult(updateRequest: CaseTaskSetResultApiRequest): ApiResponse<CaTaskItem> {
        return executeApiCall<CaTaskItem>("Update case results") {
            pelnetixApi.caseTask.setResult(updateRequest)
        }
    }

    // A status of 0 means success; 1 marks a failed call.
    private suspend fun executeBaseApiCall(description: String, method: suspend ()-> BaseApiResponse): BaseApiResponse {
        try {
            val result = method()

            // A non-zero status is logged, but the response is still returned unchanged.
            if (result.status != 0)
                errorLog("$description failed\n${getErrorOrWarningMessages(result)}")

            return result

        } catch (e: Throwable) {
            errorLog("$description error", e)

            // Catching Throwable means every error thrown by the lambda lands here. Only status is
            // set on this new response.
            val response = BaseApiResponse()
            response.status = 1

            return response
        }
    }

    private suspend fun <TResponse> executeApiCall(description: String, method: suspend ()-> ApiResponse<TResponse>): ApiResponse<TResponse> {
        try {
            val result = method()

            if (result.status != 0)
                errorLog("$description failed\n${getErrorOrWarningMessages(result)}")
            else if (result.value == null)
                warn("$description had an unexpected null value\n${getErrorOrWarningMessages(result)}")

            return result

        } catch (e: Throwable) {
            errorLog("$description error", e)

            val response = ApiResponse<TResponse>()
            response.status = 1

            return response
        }
    }

    fun getErrorOrWarningMessages(result: BaseApiResponse): String? {
        // Error texts take priority, and warnings are used only when the errors are null or join
        // to an empty string. Example: null errors and warnings "a", "b" give "a\nb". When both
        // are null the result is null, which the log templates print as "null".
        val errorMessage = result.errorMessages?.map { it.displayText }?.joinToString("\n")
        if (errorMessage.isNullOrEmpty()) {
            return result.warningMessages?.map { it.displayText }?.joinToString("\n")
        }
        return errorMessage
    }

    private fun makePelnetixApi(key: ServiceMappingKey): PelnetixApiUtil {
        // Each call builds a fresh configuration from the current base URL, reusing the service's
        // token repository.
        val baseUrl = getBaseUrl()
        return PelnetixApiUtil(ApiConfiguration(baseUrl), pelnetixTokenRepository)
    }
}
