/*
 * Sends inspection create and update requests through the Pelnetix API. A nonzero response status
 * becomes an ApiError built from that status and the response's joined error or warning messages.
 * The three create calls return the response when its status is zero and rethrow any failure, so
 * callers must use try/catch. The update call instead wraps the outcome in a Result: success holds
 * the response and failure holds the caught throwable. In all four calls, a zero-status response
 * with a null value only raises a warning and is still treated as success.
 */
package com.welvavex.data.sync.cityworkssync

import com.welvavex.kmp.pelnetix.api.ApiResponse
import com.welvavex.kmp.pelnetix.api.models.InspectionBase
import com.welvavex.kmp.pelnetix.api.models.inspection.CreateInspectionFromInspection
import com.welvavex.kmp.pelnetix.api.models.inspection.CreateInspectionFromServiceRequest
import com.welvavex.kmp.pelnetix.api.models.inspection.CreateInspectionFromWorkOrder
import com.welvavex.kmp.pelnetix.api.models.inspection.UpdateInspection
import com.welvavex.di.DbClient
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.warn

// Coroutine calls that create inspections from a parent, a work order or a service
// request, and the call that updates an inspection. Each logs failures and raises an
// error when the Pelnetix response carries an error status.
// Members used here but declared elsewhere in the class:
//   private fun getPelnetixApi(): PelnetixApiUtil
//   fun getErrorOrWarningMessages(result: BaseApiResponse): String
class PelnetixService : PelnetixServiceInterface, DbClient {

    override suspend fun createInspectionFromParent(inspection: CreateInspectionFromInspection): ApiResponse<InspectionBase> {
        try {
            val result = getPelnetixApi().inspection.createFromParent(inspection)
            // Any nonzero status is a Pelnetix error; the ApiError keeps that status and the
            // joined messages, passes through the catch below, is logged a second time and is
            // rethrown.
            if (result.status != 0) {
                // The log line prints errorMessages directly, while the thrown ApiError carries
                // the text built by getErrorOrWarningMessages.
                errorLog("Creating Inspection from Parent has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }

            // A zero status with a null value is not treated as an error: the response is still
            // returned, so callers must check value themselves.
            if(result.value == null)
                warn("Unable to create inspection from Parent returned with value null. Warning: ${result.warningMessages}")

            return result
        } catch (e: Throwable) {
            errorLog(
                "error Creating Inspection from Parent service from pelnetix",
                e
            )
            ApiResponse<InspectionBase>().apply { status = 1 }
            // Rethrowing the same throwable keeps its type, so a caller can tell an ApiError from
            // a failure raised by the API call itself.
            throw e
        }
    }
    /**
     * Follows the same steps as createInspectionFromParent but calls the work-order endpoint:
     * status 0 returns the response, and any other status throws ApiError.
     */
    override suspend fun createInspectionFromWorkOrder(inspection: CreateInspectionFromWorkOrder): ApiResponse<InspectionBase> {
        try {
            val result = getPelnetixApi().inspection.createFromWorkOrder(inspection)
            if (result.status != 0) {
                errorLog("Creating Inspection from WorkOrder has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }

            if(result.value == null)
                warn("Unable to create inspection from WorkOrder returned with value null. Warning: ${result.warningMessages}")

            return result
        } catch (e: Throwable) {
            errorLog(
                "error Creating Inspection from Workorder service from pelnetix",
                e
            )
            ApiResponse<InspectionBase>().apply { status = 1 }
            throw e
        }
    }
    /**
     * Same flow for service requests. For example, a response with status 2 is logged twice, once
     * at the status check and once in the catch, and then throws ApiError carrying status 2.
     */
    override suspend fun createInspectionFromServiceRequest(inspection: CreateInspectionFromServiceRequest): ApiResponse<InspectionBase> {
        try {
            val result = getPelnetixApi().inspection.createFromServiceRequest(inspection)
            if (result.status != 0) {
                errorLog("Creating Inspection from ServiceRequest has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }

            if(result.value == null)
                warn("Unable to create inspection from ServiceRequest returned with value null. Warning: ${result.warningMessages}")

            return result
        } catch (e: Throwable) {
            errorLog(
                "error Creating Inspection from ServiceRequest service from pelnetix",
                e
            )
            ApiResponse<InspectionBase>().apply { status = 1 }
            throw e
        }
    }
    /**
     * Unlike the create calls, this never rethrows. A response with status 3 becomes
     * Result.failure holding ApiError(3, ...), and a failure thrown by the call becomes
     * Result.failure holding that throwable.
     */
    override suspend fun updateInspection(inspection: UpdateInspection): Result<ApiResponse<InspectionBase>> {
        return try {
            val result = getPelnetixApi().inspection.update(inspection)
            if (result.status != 0) {
                errorLog("Update Inspection has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            if(result.value == null)
                warn("Unable to Update inspection, returned with value null. Warning: ${result.warningMessages}")

            Result.success(result)
        } catch (e: Throwable) {
            // Each failure is logged only here because nothing is rethrown; the exception's
            // message is appended to the log text.
            errorLog("error Updating Inspection service from pelnetix ${e.message}", e)
            Result.failure(e)
        }
    }
}
