package com.welvavex.data.sync.cityworkssync

import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.models.CodeDesc
import com.welvavex.kmp.pelnetix.api.models.codedescription.CodeDescriptionType
import com.welvavex.kmp.pelnetix.api.models.codedescription.toCodeDescriptionPayload
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.warn

/**
 * Each fetch follows the same pattern: call one Pelnetix endpoint, throw ApiError on a non-zero
 * status, and map a null value to an empty list.
 */
class PelnetixService(
) : PelnetixServiceInterface, DbClient {

    override suspend fun fetchInspectionPriorities(): List<CodeDesc> {
        return try {
            val result = getPelnetixApi().inspection.priorities()

            // A non-zero status is the only failure signal. It is checked before value is read, so
            // a failed request throws even if value is present.
            if (result.status != 0) {
                errorLog("Inspection Priorities Request has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            } else if (result.value == null) {
                warn("Inspection Priorities Request returned null value. Warning: ${result.warningMessages}")
            }
            // A null value with status 0 is not an error. It is only logged as a warning and
            // callers get an empty list, so an absent result and an empty one look the same.
            result.value ?: emptyList()
        } catch (e: Exception) {
            errorLog("Exception fetching Inspection Priorities services from pelnetix", e)
            // Every exception is rethrown unchanged, including the ApiError thrown above, so that
            // error is logged twice. Coroutine cancellation also still propagates.
            throw e
        }
    }


    override suspend fun fetchWorkOrderStatuses(): List<CodeDesc> {
        return try {
            val result = getPelnetixApi().workOrder.statuses()

            if (result.status != 0) {
                errorLog("WorkOrder Statuses Request has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            } else if (result.value == null) {
                warn("WorkOrder Statuses Request returned null value. Warning: ${result.warningMessages}")
            }
            result.value ?: emptyList()
        } catch (e: Exception) {
            errorLog("Exception fetching WorkOrder Statuses services from pelnetix", e)
            throw e
        }
    }

    override suspend fun fetchWorkOrderPriorities(): List<CodeDesc> {
        return try {
            val result = getPelnetixApi().workOrder.priorities()

            if (result.status != 0) {
                errorLog("WorkOrder Priorities Request has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            } else if (result.value == null) {
                warn("WorkOrder Priorities Request returned null value. Warning: ${result.warningMessages}")
            }
            result.value ?: emptyList()
        } catch (e: Exception) {
            errorLog("Exception fetching WorkOrderPriorities services from pelnetix", e)
            throw e
        }
    }

    override suspend fun fetchServiceRequestStatuses(): List<CodeDesc> {
        return try {
            val result = getPelnetixApi().serviceRequest.statuses()

            if (result.status != 0) {
                errorLog("Service Request Statuses Request has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            } else if (result.value == null) {
                warn("Service Request Statuses Request returned null value. Warning: ${result.warningMessages}")
            }
            result.value ?: emptyList()
        } catch (e: Exception) {
            errorLog("Exception fetching Service Request Statuses services from pelnetix", e)
            throw e
        }
    }

    override suspend fun fetchServiceRequestCallerTypes(): List<CodeDesc> {
        return try {
            // Caller types come from the generic designer code-description endpoint, selected by
            // CodeDescriptionType, not from a service-request endpoint.
            val result =
                getPelnetixApi().designer.codeDescriptions(CodeDescriptionType.CALLER_TYPE.toCodeDescriptionPayload())

            if (result.status != 0) {
                errorLog("Service Request Caller Types Request has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            } else if (result.value == null) {
                warn("Service Request Caller Types Request returned null value. Warning: ${result.warningMessages}")
            }
            result.value ?: emptyList()
        } catch (e: Exception) {
            errorLog("Exception fetching Service Request Caller types from pelnetix", e)
            throw e
        }
    }

    override suspend fun fetchServiceRequestCallerTitles(): List<CodeDesc> {
        return try {
            // This uses the same endpoint as caller types. Only the CodeDescriptionType differs.
            val result =
                getPelnetixApi().designer.codeDescriptions(CodeDescriptionType.CALLER_TITLE.toCodeDescriptionPayload())

            if (result.status != 0) {
                errorLog("Service Request Caller Types Request has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            } else if (result.value == null) {
                warn("Service Request Caller Types Request returned null value. Warning: ${result.warningMessages}")
            }
            result.value ?: emptyList()
        } catch (e: Exception) {
            errorLog("Exception fetching Service Request Caller types from pelnetix", e)
            throw e
        }
    }

}
