package com.welvavex.data.sync.cityworkssync

import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.ApiResponse
import com.welvavex.kmp.pelnetix.api.models.InspTemplateBase
import com.welvavex.kmp.pelnetix.api.models.InspectionBase
import com.welvavex.kmp.pelnetix.api.models.entity.AssetAlias
import com.welvavex.kmp.pelnetix.api.models.inspection.ByIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.inspectiontemplate.TemplatesApiRequest
import com.welvavex.kmp.pelnetix.api.models.query.InspectionQueryApiRequest
import com.welvavex.kmp.pelnetix.api.models.query.InspectionQueryResult
import com.welvavex.kmp.pelnetix.api.models.query.InspectionUserQueryByIdRequest
import com.welvavex.kmp.pelnetix.api.models.query.InspectionUserQueryResult
import com.welvavex.kmp.pelnetix.api.models.query.QueryResult
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.warn

/**
 * Each fetch follows the same steps: call the API, throw ApiError on a nonzero status, warn on a
 * null value, then return the value or an empty default.
 */
class PelnetixService : PelnetixServiceInterface, DbClient {

    override suspend fun fetchDefaultInspectionQueryResponse(
        submitToId: Int,
        statusList: List<String>
    ): QueryResult<InspectionQueryResult> {
        // Every exception is logged and then rethrown, so callers still see failures, including
        // ApiError.
        try {
            // Builds a quoted, comma separated list like ('A','B') for the IN clause.
            var statusCSV = "("
            statusList.forEachIndexed { index, status ->
                val quotedStatus = status.replace("'", "''")
                // The closing parenthesis is added only with the last status, so ["Open","Closed"]
                // gives ('Open','Closed').
                statusCSV += if (index == statusList.size - 1)
                    "'$quotedStatus')"
                else
                    "'$quotedStatus',"

            }

            // Results start at row 1 and stop at MAX_INSPECTIONS_TO_FETCH, so rows past the cap
            // are not returned.
            val queryServiceResponse: ApiResponse<QueryResult<InspectionQueryResult>> =
                getPelnetixApi().query.query(
                    InspectionQueryApiRequest(
                        queryCriteria = "Inspection(SubmitToSid = $submitToId AND Status IN $statusCSV)",
                        formName = "",
                        orderBy = "InspectionId",
                        overrideSecurity = false,
                        start = 1,
                        max = MAX_INSPECTIONS_TO_FETCH,
                    )
                )
            // A status other than 0 is a failure. The ApiError thrown here is logged again by the
            // catch below before it is rethrown.
            if (queryServiceResponse.status != 0) {
                errorLog("Default Inspection Query Request has failed. Error Code = ${queryServiceResponse.errorMessages}")
                throw ApiError(queryServiceResponse.status, getErrorOrWarningMessages(queryServiceResponse))
            }
            if (queryServiceResponse.value == null) {
                warn("Default Inspection Query Request returned null value. Warning: ${queryServiceResponse.warningMessages}")
            }
            // A missing value becomes an empty QueryResult, so callers always get a non-null
            // result on success.
            return queryServiceResponse.value ?: QueryResult()
        } catch (e: Exception) {
            errorLog("Exception fetching Default Inspection Query services from pelnetix", e)
            throw e
        }
    }

    /**
     * Unlike the other fetches, this one returns null when the response carries no value.
     */
    override suspend fun fetchInspectionUserQueryResponse(queryId: Int): QueryResult<InspectionUserQueryResult>? {
        try {
            val queryUserQueryServiceResponse: ApiResponse<QueryResult<InspectionUserQueryResult>> =
                getPelnetixApi().query.queryRunById(
                    InspectionUserQueryByIdRequest(
                        queryId = queryId, overrideSecurity = false,
                        orderBy = "InspectionId",
                        start = 1,
                        max = MAX_INSPECTIONS_TO_FETCH
                    )
                )
            if (queryUserQueryServiceResponse.status != 0) {
                errorLog("Inspection User Query Request has failed. Failed to Download InspectionIds for QueryId $queryId. Error Code = ${queryUserQueryServiceResponse.errorMessages}")
                throw ApiError(queryUserQueryServiceResponse.status, getErrorOrWarningMessages(queryUserQueryServiceResponse))
            }
            if (queryUserQueryServiceResponse.value == null) {
                warn("Inspection User Query Request returned null value. Warning: ${queryUserQueryServiceResponse.warningMessages}")
            }
            return queryUserQueryServiceResponse.value
        } catch (e: Exception) {
            errorLog("Exception fetching Inspection User Query services from pelnetix",e)
            throw e
        }
    }

    override suspend fun fetchInspections(inspectionIds: List<Int>): List<InspectionBase> {

        try {
            val inspectionsServiceResponse: ApiResponse<List<InspectionBase>> =
                getPelnetixApi().inspection.byIds(ByIdsApiRequest(items = inspectionIds))
            if (inspectionsServiceResponse.status != 0) {
                errorLog("Fetching Inspections Request has failed. Error Code = ${inspectionsServiceResponse.errorMessages}")
                throw ApiError(inspectionsServiceResponse.status, getErrorOrWarningMessages(inspectionsServiceResponse))
            }
            if (inspectionsServiceResponse.value == null) {
                warn("Fetching Inspections Request returned null value. Warning: ${inspectionsServiceResponse.warningMessages}")
            }
            // A null value becomes an empty list rather than an error.
            return inspectionsServiceResponse.value ?: emptyList()
        } catch (e: Exception) {
            errorLog("Exception fetching Inspections services from pelnetix",e)
            throw e
        }
    }

    override suspend fun fetchInspectionTemplates(inspectionTemplateIds: List<Int>): List<InspTemplateBase> {
        try {
            val fetchInspectionTemplatesServiceResponse: ApiResponse<List<InspTemplateBase>> =
                getPelnetixApi().inspectionTemplate.templates(
                    TemplatesApiRequest(ids = inspectionTemplateIds)
                )
            if (fetchInspectionTemplatesServiceResponse.status != 0) {
                errorLog("Fetching Inspection Templates Request has failed. Error Code = ${fetchInspectionTemplatesServiceResponse.errorMessages}")
                throw ApiError(fetchInspectionTemplatesServiceResponse.status, getErrorOrWarningMessages(fetchInspectionTemplatesServiceResponse))
            }
            if (fetchInspectionTemplatesServiceResponse.value == null) {
                warn("Fetching Inspection Templates Request returned null value. Warning: ${fetchInspectionTemplatesServiceResponse.warningMessages}")
            }
            return fetchInspectionTemplatesServiceResponse.value ?: emptyList()
        } catch (e: Exception) {
            errorLog("Exception fetching Inspection Templates services from pelnetix",e)
            throw e
        }
    }

    override suspend fun fetchEntityAliases(): List<AssetAlias> {
        try {
            val fetchEntityAliasesServiceResponse: ApiResponse<List<AssetAlias>> =
                getPelnetixApi().entity.allAliases()
            if (fetchEntityAliasesServiceResponse.status != 0) {
                errorLog("Fetching Entity Aliases Request has failed. Error Code = ${fetchEntityAliasesServiceResponse.errorMessages}")
                throw ApiError(fetchEntityAliasesServiceResponse.status, getErrorOrWarningMessages(fetchEntityAliasesServiceResponse))
            }
            if (fetchEntityAliasesServiceResponse.value == null) {
                warn("Fetching Entity Aliases Request returned null value. Warning: ${fetchEntityAliasesServiceResponse.warningMessages}")
            }
            return fetchEntityAliasesServiceResponse.value ?: emptyList()
        } catch (e: Exception) {
            errorLog("Exception fetching Entity Aliases services from pelnetix",e)
            throw e
        }
    }

    companion object {
        /**
         * This one cap applies to both the default query and the user query.
         */
        private val MAX_INSPECTIONS_TO_FETCH: Int = 1000
    }
}
