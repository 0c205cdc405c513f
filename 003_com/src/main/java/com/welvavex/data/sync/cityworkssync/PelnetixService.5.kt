/*
 * Loads lookup lists of CodeDesc entries from the Pelnetix API, one endpoint per method, and
 * returns them to sync code. Every method follows the same path: it calls getPelnetixApi(), treats
 * a non-zero status as failure by logging it and throwing an ApiError built with
 * getErrorOrWarningMessages, and on success replaces a null value with an empty list after logging
 * a warning. The catch block logs any exception, including that ApiError, and rethrows it, so
 * callers still see every failure. The methods share no state and can be called in any order.
 */
package com.welvavex.data.sync.cityworkssync

import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.models.CodeDesc
import com.welvavex.kmp.pelnetix.api.models.codedescription.CodeDescriptionType
import com.welvavex.kmp.pelnetix.api.models.codedescription.toCodeDescriptionPayload
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.warn

/**
 * Has no fields, so every call depends only on the API response and not on earlier calls.
 */
class PelnetixService : PelnetixServiceInterface, DbClient {

    override suspend fun fetchInspectionPriorities(): List<CodeDesc> {
        try {
            val result = getPelnetixApi().inspection.priorities()

            // Only a status of zero counts as success; any other value, for example 3, is logged
            // and then carried unchanged into the ApiError.
            if (result.getStatus() != 0) {
                errorLog("Inspection Priorities Request has failed. Error Code = ${result.getErrorMessages()}")
                // This throw is inside the try, so the catch below logs the same failure a second
                // time before it propagates.
                throw ApiError(result.getStatus(), getErrorOrWarningMessages(result))
            } else {
                if (result.getValue() == null) {
                    warn("Inspection Priorities Request returned null value. Warning: ${result.getWarningMessages()}")
                }
            }
            // A null value and an empty list from the server both return an empty list, and only
            // the warning log tells them apart.
            return result.getValue() ?: listOf()
        } catch (e: Exception) {
            // The exception is rethrown unchanged, so this block adds logging only and does not
            // recover from anything.
            errorLog("Exception fetching Inspection Priorities services from pelnetix",e = e)
            throw e
        }
    }

    override suspend fun fetchWorkOrderStatuses(): List<CodeDesc> {
        try {
            val result = getPelnetixApi().workOrder.statuses()

            if (result.getStatus() != 0) {
                errorLog("WorkOrder Statuses Request has failed. Error Code = ${result.getErrorMessages()}")
                throw ApiError(result.getStatus(), getErrorOrWarningMessages(result))
            } else {
                if (result.getValue() == null) {
                    warn("WorkOrder Statuses Request returned null value. Warning: ${result.getWarningMessages()}")
                }
            }
            // Keeps only entries whose isActive is exactly true: for entries A (true), B (null)
            // and C (false), the result is [A]. The filter runs only when the value is non-null.
            return result.getValue()?.filter { it.isActive == true } ?: listOf()
        } catch (e: Exception) {
            errorLog("Exception fetching WorkOrder Statuses services from pelnetix",e = e)
            throw e
        }
    }

    override suspend fun fetchWorkOrderPriorities(): List<CodeDesc> {
        try {
            val result = getPelnetixApi().workOrder.priorities()

            if (result.getStatus() != 0) {
                errorLog("WorkOrder Priorities Request has failed. Error Code = ${result.getErrorMessages()}")
                throw ApiError(result.getStatus(), getErrorOrWarningMessages(result))
            } else {
                if (result.getValue() == null) {
                    warn("WorkOrder Priorities Request returned null value. Warning: ${result.getWarningMessages()}")
                }
            }
            return result.getValue() ?: listOf()
        } catch (e: Exception) {
            errorLog("Exception fetching WorkOrderPriorities services from pelnetix",e = e)
            throw e
        }
    }

    override suspend fun fetchServiceRequestStatuses(): List<CodeDesc> {
        try {
            val result = getPelnetixApi().serviceRequest.statuses()

            if (result.getStatus() != 0) {
                errorLog("Service Request Statuses Request has failed. Error Code = ${result.getErrorMessages()}")
                throw ApiError(result.getStatus(), getErrorOrWarningMessages(result))
            } else {
                if (result.getValue() == null) {
                    warn("Service Request Statuses Request returned null value. Warning: ${result.getWarningMessages()}")
                }
            }
            // Uses the same isActive rule as the work order statuses, so inactive and unflagged
            // service request statuses are dropped.
            return result.getValue()?.filter { it.isActive == true } ?: listOf()
        } catch (e: Exception) {
            errorLog("Exception fetching Service Request Statuses services from pelnetix", e = e)
            throw e
        }
    }

    override suspend fun fetchServiceRequestCallerTypes(): List<CodeDesc> {
        try {
            // The designer codeDescriptions endpoint is shared, and this payload's CALLER_TYPE
            // value selects which list it returns.
            val payload =
                CodeDescriptionType.CALLER_TYPE.toCodeDescriptionPayload()
            val result = getPelnetixApi().designer.codeDescriptions(payload)

            if (result.getStatus() != 0) {
                errorLog("Service Request Caller Types Request has failed. Error Code = ${result.getErrorMessages()}")
                throw ApiError(result.getStatus(), getErrorOrWarningMessages(result))
            } else {
                if (result.getValue() == null) {
                    warn("Service Request Caller Types Request returned null value. Warning: ${result.getWarningMessages()}")
                }
            }
            return result.getValue() ?: listOf()
        } catch (e: Exception) {
            errorLog("Exception fetching Service Request Caller types from pelnetix", e = e)
            throw e
        }
    }

    override suspend fun fetchServiceRequestCallerTitles(): List<CodeDesc> {
        try {
            // The request is the same as for caller types except for the CALLER_TITLE payload, so
            // this method returns a different list.
            val payload =
                CodeDescriptionType.CALLER_TITLE.toCodeDescriptionPayload()
            val result = getPelnetixApi().designer.codeDescriptions(payload)

            if (result.getStatus() != 0) {
                errorLog("Service Request Caller Types Request has failed. Error Code = ${result.getErrorMessages()}")
                throw ApiError(result.getStatus(), getErrorOrWarningMessages(result))
            } else {
                if (result.getValue() == null) {
                    warn("Service Request Caller Types Request returned null value. Warning: ${result.getWarningMessages()}")
                }
            }
            return result.getValue() ?: listOf()
        } catch (e: Exception) {
            errorLog("Exception fetching Service Request Caller types from pelnetix", e = e)
            throw e
        }
    }
}
