/*
 * Calls the Pelnetix service-request and query endpoints through pelnetixApi and turns each reply
 * into a plain result for the sync code. Every method follows the same order: make the call, raise
 * ApiError built from the status and getErrorOrWarningMessages when the status is non-zero, log a
 * warning when the value is null, then return the value or a default. Exceptions are logged in the
 * catch block and rethrown, so callers see failures as thrown errors rather than as status codes.
 */
package com.welvavex.data.sync.cityworkssync

import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.ApiResponse
import com.welvavex.kmp.pelnetix.api.models.ReqCustField
import com.welvavex.kmp.pelnetix.api.models.RequestBase
import com.welvavex.kmp.pelnetix.api.models.query.QueryResult
import com.welvavex.kmp.pelnetix.api.models.query.ServiceRequestUserQueryByIdRequest
import com.welvavex.kmp.pelnetix.api.models.query.ServiceRequestUserQueryResult
import com.welvavex.kmp.pelnetix.api.models.servicerequest.ByIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.servicerequest.CustomFieldsApiRequest
import com.welvavex.kmp.pelnetix.api.models.servicerequest.create.CreateServiceRequest
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.warn

/**
 * Wraps the Pelnetix API calls: a non-zero status is raised as ApiError, and a null value is only
 * logged as a warning.
 */
class PelnetixService :
    PelnetixServiceInterface,
    DbClient {

    /**
     * Once the status is 0, the API response is returned unchanged; a null value is logged as a
     * warning but still reaches the caller.
     */
    override suspend fun createServiceRequest(serviceRequest: CreateServiceRequest): ApiResponse<RequestBase> = try {
        val result = pelnetixApi.serviceRequest.create(serviceRequest)

        // Status 0 is the only success code here; any other status is thrown as ApiError, and the
        // catch block below logs that error a second time before rethrowing it.
        if (result.status != 0) {
            errorLog("Creating Service Request has failed. Error Code = ${result.errorMessages}")
            throw ApiError(result.status, getErrorOrWarningMessages(result))
        }

        if (result.value == null) {
            warn("Unable to create Service Request returned with value null. Warning: ${result.warningMessages}")
        }

        result
    } catch (e: Throwable) {
        errorLog("error Creating Service Request service from pelnetix", e)
        ApiResponse<RequestBase>().apply {
            status = 1
        }
        throw e
    }

    /**
     * Unlike createServiceRequest, this reduces the list reply to its first RequestBase and builds
     * a new ApiResponse around it.
     */
    override suspend fun createServiceRequestFromEntities(serviceRequest: CreateServiceRequest): ApiResponse<RequestBase> = try {
        val result = pelnetixApi.serviceRequest.createFromEntities(serviceRequest)

        if (result.status != 0) {
            errorLog("Creating Service Request has failed. Error Code = ${result.errorMessages}")
            throw ApiError(result.status, getErrorOrWarningMessages(result))
        }

        if (result.value == null) {
            warn("Unable to create Service Request returned with value null. Warning: ${result.warningMessages}")
        }

        val serviceRequestResponse = result.value?.firstOrNull()
        ApiResponse<RequestBase>().apply {
            // The status is already known to be 0 here, so the new status is 0 when the list has a
            // first item, and 1 when the value is null or empty; for example, a reply of [] gives
            // status 1 with a null value.
            status = if (serviceRequestResponse != null) result.status else 1
            value = serviceRequestResponse
        }
    } catch (e: Throwable) {
        errorLog("error Creating Service Request service from pelnetix", e)
        ApiResponse<RequestBase>().apply {
            status = 1
        }
        throw e
    }

    /**
     * Returns custom fields grouped under Int keys; a null value becomes an empty map, so callers
     * cannot tell a null reply from a reply with no fields.
     */
    override suspend fun fetchServiceRequestCustomFields(requestIds: List<Int>): Map<Int, List<ReqCustField>> = try {
        val result = pelnetixApi.serviceRequest
            .customFields(CustomFieldsApiRequest(requestIds))
        if (result.status != 0) {
            errorLog("Fetching Service Request Custom Fields By Service Request Ids Request has failed. Error Code = ${result.errorMessages}")
            throw ApiError(result.status, getErrorOrWarningMessages(result))
        }

        if (result.value == null) {
            warn("Fetching Service Request Custom Fields By Service Request Ids Request returned null value. Warning: ${result.warningMessages}")
        }

        result.value ?: emptyMap()
    } catch (e: Exception) {
        errorLog("error fetching Service Request Custom Fields By Service Request Ids services from pelnetix", e)
        throw e
    }

    /**
     * Follows the same steps as the custom-field fetch, except that a null value becomes an empty
     * list.
     */
    override suspend fun fetchServiceRequestByIds(requestIds: List<Int>): List<RequestBase> = try {
        val result = pelnetixApi.serviceRequest
            .byIds(ByIdsApiRequest(requestIds))
        if (result.status != 0) {
            errorLog("Fetching ServiceRequest By Ids Request has failed. Error Code = ${result.errorMessages}")
            throw ApiError(result.status, getErrorOrWarningMessages(result))
        }

        if (result.value == null) {
            warn("Fetching ServiceRequest By Ids Request returned null value. Warning: ${result.warningMessages}")
        }

        result.value ?: emptyList()
    } catch (e: Exception) {
        errorLog("error fetching ServiceRequest By Ids services from pelnetix", e)
        throw e
    }

    /**
     * Requests only page 1, with at most 1000 rows sorted by RequestId in descending order, so
     * rows beyond that count are not returned by this call.
     */
    override suspend fun fetchServiceRequestUserQueryResponse(queryId: Int): QueryResult<ServiceRequestUserQueryResult>? = try {
        val result = pelnetixApi.query
            .queryRunById(
                ServiceRequestUserQueryByIdRequest(
                    queryId = queryId,
                    ascending = false,
                    sortBy = "RequestId",
                    page = 1,
                    pageSize = 1000,
                ),
            )

        if (result.status != 0) {
            errorLog("Default ServiceRequest Query Request has failed. Failed to Download ServiceRequest Ids for QueryId $queryId. Error Code = ${result.errorMessages}")
            throw ApiError(result.status, getErrorOrWarningMessages(result))
        }

        if (result.value == null) {
            warn("Default ServiceRequest Query Request returned null value. Warning: ${result.warningMessages}")
        }

        // Unlike the other fetches, a null value is passed on as null, which the nullable return
        // type allows.
        result.value
    } catch (e: Exception) {
        errorLog("error fetching Default ServiceRequest Query services from pelnetix", e)
        throw e
    }
}
