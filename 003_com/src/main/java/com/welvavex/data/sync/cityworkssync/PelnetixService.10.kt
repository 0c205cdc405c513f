/*
 * Fetches category custom fields and a default inspection query from the Pelnetix API, returning
 * what the server sends or an empty default. Both methods follow the same steps: build a request,
 * send it through getPelnetixApi(), check the response status, then unwrap the value. A nonzero
 * status becomes an ApiError. A null value is only warned about and replaced with an empty result.
 * Any exception is logged and rethrown, so callers must still handle failures.
 */
package com.welvavex.data.sync.cityworkssync

import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.models.CategoryCustField
import com.welvavex.kmp.pelnetix.api.models.categoryCustomField.ByIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.fieldvalidation.ActivityFieldValidationConfiguration
import com.welvavex.kmp.pelnetix.api.models.fieldvalidation.InspectionFieldValidationConfigurationRequest
import com.welvavex.kmp.pelnetix.api.models.fieldvalidation.ServiceRequestFieldValidationConfigurationRequest
import com.welvavex.kmp.pelnetix.api.models.fieldvalidation.WorkOrderFieldValidationConfigurationRequest
import com.welvavex.kmp.pelnetix.api.models.query.InspectionQueryApiRequest
import com.welvavex.kmp.pelnetix.api.models.query.InspectionQueryResult
import com.welvavex.kmp.pelnetix.api.models.query.QueryResult
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.warn

class PelnetixService : PelnetixServiceInterface, DbClient {

    override suspend fun fetchCustomFields(categoryCustomFieldIds: List<Int>): List<CategoryCustField> {
        return try {
            val request = ByIdsApiRequest(categoryCustomFieldIds)
            val response = getPelnetixApi().categoryCustomField.byCustomCategoryIds(request)
            // Any nonzero status counts as failure; the thrown ApiError is caught below, logged a
            // second time and rethrown.
            if (response.status != 0) {
                errorLog("CustomFields Request has failed. Error Code = ${response.errorMessages}")
                throw ApiError(response.status, getErrorOrWarningMessages(response))
            }
            // A null value is not an error here, so the caller gets an empty list rather than an
            // exception.
            if (response.value == null) {
                warn("CustomFields Request returned null value. Warning: ${response.warningMessages}")
            }
            response.value ?: emptyList()
        } catch (e: Exception) {
            errorLog("Exception fetching CustomFields services from pelnetix", e)
            throw e
        }
    }

    override suspend fun fetchDefaultInspectionQueryResponse(
        submitToId: Int,
        statusList: List<String>
    ): QueryResult<InspectionQueryResult> {
        return try {
            // Builds the "('A','B',...)" list used by the IN clause
            var statusString = "("
            // The last item closes the parenthesis and the others add a comma, so
            // ["Open","Closed"] becomes "('Open','Closed')".
            statusList.forEachIndexed { i, item ->
                if (i == (statusList.size - 1)) {
                    statusString += "'$item')"
                } else {
                    statusString += "'$item',"
                }
            }

            val request =
                InspectionQueryApiRequest(
                    "Inspection(SubmitToSid = $submitToId AND Status IN $statusString)",
                    "",
                    "InspectionId",
                    false,
                    1,
                    1000
                )
            val response = getPelnetixApi().query.query(request)
            if (response.status != 0) {
                errorLog("Default Inspection Query Request has failed. Error Code = ${response.errorMessages}")
                throw ApiError(response.status, getErrorOrWarningMessages(response))
            }
            if (response.value == null) {
                warn("Default Inspection Query Request returned null value. Warning: ${response.warningMessages}")
            }
            // A null value falls back to an empty QueryResult, matching how fetchCustomFields
            // falls back to emptyList.
            response.value ?: QueryResult()
        } catch (e: Exception) {
            errorLog("Exception fetching Default Inspection Query services from pelnetix", e)
            throw e
        }
    }

}
