package com.welvavex.data.sync.cityworkssync

import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.ApiResponse
import com.welvavex.kmp.pelnetix.api.models.GISPoint
import com.welvavex.kmp.pelnetix.api.models.RequestBase
import com.welvavex.kmp.pelnetix.api.models.query.QueryResult
import com.welvavex.kmp.pelnetix.api.models.query.ServiceRequestQueryApiRequest
import com.welvavex.kmp.pelnetix.api.models.query.ServiceRequestQueryResult
import com.welvavex.kmp.pelnetix.api.models.query.ServiceRequestUserQueryByIdRequest
import com.welvavex.kmp.pelnetix.api.models.query.ServiceRequestUserQueryResult
import com.welvavex.kmp.pelnetix.api.models.servicerequest.ByIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.servicerequest.MoveServiceRequestApiRequest
import com.welvavex.kmp.pelnetix.api.models.servicerequest.create.UpdateServiceRequest
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.warn

/**
 * Fetches service requests and query results from Pelnetix, and sends service request updates
 * and location moves to it, logging failures along the way.
 */
class PelnetixService : PelnetixServiceInterface, DbClient {

    override suspend fun fetchServiceRequestUserQueryResponse(queryId: Int): QueryResult<ServiceRequestUserQueryResult>? =
        try {
            // Only the first page of up to 1000 rows, sorted by RequestId ascending, is requested.
            // Rows past 1000 are not fetched.
            getPelnetixApi().getQuery().queryRunById(
                ServiceRequestUserQueryByIdRequest(
                    id = queryId, sortBy = "RequestId", sortingDescending = false,
                    pageNumber = 1, pageSize = 1000,
                ),
            ).run {
                // A status of 0 is the only one treated as success. A null value under that status
                // is a warning, not a failure.
                if (status == 0) {
                    if (value == null) {
                        warn("Default ServiceRequest Query Request returned null value. Warning: $warningMessages")
                    }
                    // This return leaves the whole function from inside run, so a successful call
                    // with a null value yields null to the caller. The other fetchers substitute
                    // an empty default instead.
                    return value
                } else {
                    errorLog("Default ServiceRequest Query Request has failed. Failed to Download ServiceRequest Ids " +
                            "for QueryId " + queryId + ". Error Code = " + this.errorMessages,
                    )
                    // The ApiError is caught by the handler below, so a failed status is logged
                    // twice before it reaches the caller.
                    throw ApiError(
                        this.status,
                        errorMessages = getErrorOrWarningMessages(this),
                    )
                }
            }
        } catch (e: java.lang.Exception) {
            errorLog("error fetching Default ServiceRequest Query services from pelnetix", e)
            // The exception is rethrown after logging, so callers see either a value or an
            // exception, never an error result.
            throw e
        }

    override suspend fun fetchDefaultServiceRequestQueryResponse(
        submitToId: Int,
        statusList: List<String>,
    ): QueryResult<ServiceRequestQueryResult> =
        try {
            // Builds the IN list by quoting each status, so ["Open", "Closed"] becomes
            // ('Open','Closed'). An empty statusList leaves the string as just "(", with no
            // closing parenthesis.
            val queryString = "'"
            var statusString = "("
            statusList.forEachIndexed { index, it ->
                if (index == statusList.count() - 1) {
                    statusString += "$queryString$it$queryString)"
                } else {
                    statusString += "$queryString$it$queryString,"
                }
            }
            getPelnetixApi().getQuery()
                .query(
                    ServiceRequestQueryApiRequest(
                        query = "ServiceRequest(SubmitToSid= $submitToId AND Status IN $statusString)",
                        requestCapabilities = "", sortBy = "RequestId",
                        sortingDescending = false, pageNumber = 1, pageSize = 1000,
                    ),
                )
                .run {
                    if (status == 0) {
                        if (value == null) {
                            warn("Default Inspection Query Request returned null value. Warning: $warningMessages")
                        }
                        // A null value becomes an empty QueryResult, so this method never returns
                        // null.
                        return value ?: QueryResult()
                    } else {
                        errorLog("Default Inspection Query Request has failed. Error Code = ${this.errorMessages}")
                        throw ApiError(
                            this.status,
                            errorMessages = getErrorOrWarningMessages(this),
                        )
                    }
                }
        } catch (e: java.lang.Exception) {
            errorLog("Exception fetching Default Inspection Query services from pelnetix", e)
            throw e
        }

    override suspend fun fetchServiceRequestByIds(requestIds: List<Int>): List<RequestBase?> =
        try {
            getPelnetixApi().getServiceRequest()
                .byIds(ByIdsApiRequest(ids = requestIds)).run {
                    if (status == 0) {
                        if (value == null) {
                            warn("Fetching ServiceRequest By Ids Request returned null value. Warning: $warningMessages")
                        }
                        // A null value becomes an empty list. Entries inside a returned list may
                        // still be null.
                        return value ?: emptyList<RequestBase?>()
                    } else {
                        errorLog("Fetching ServiceRequest By Ids Request has failed. Error Code = ${this.errorMessages}")
                        throw ApiError(
                            this.status,
                            errorMessages = getErrorOrWarningMessages(this),
                        )
                    }
                }
        } catch (e: java.lang.Exception) {
            errorLog("error fetching ServiceRequest By Ids services from pelnetix", e)
            throw e
        }

    /**
     * runCatching turns any exception, including ApiError, into Result.failure instead of
     * throwing.
     */
    override suspend fun updateServiceRequest(serviceRequest: UpdateServiceRequest): Result<ApiResponse<RequestBase>> =
        runCatching {
            getPelnetixApi().getServiceRequest().update(serviceRequest).run {
                if (status == 0) {
                    if (value == null) {
                        warn("Unable to Update Service Request, returned with value null. Warning: $warningMessages")
                    }
                    // The whole response is returned as a success even when its value is null, so
                    // callers must check value themselves.
                    return@runCatching this
                } else {
                    errorLog("Updating Service has failed. Error Code = ${this.errorMessages}")
                    throw ApiError(
                        this.status,
                        errorMessages = getErrorOrWarningMessages(this),
                    )
                }
            }
        }.onFailure {
            errorLog("error Updating Service Request service from pelnetix ${it.message}", it)
        }

    /**
     * Same contract as updateServiceRequest. Failures come back as Result.failure after being
     * logged.
     */
    override suspend fun updateServiceRequestCoordinates(request: MoveServiceRequestApiRequest): Result<ApiResponse<GISPoint>> =
        runCatching {
            getPelnetixApi().getServiceRequest().move(request).run {
                if (status == 0) {
                    if (value == null) {
                        warn("Unable to the move the service request, returned null. Warning: $warningMessages")
                    }
                    return@runCatching this
                } else {
                    errorLog("Moving the service request has failed. Error Code = ${this.errorMessages}")
                    throw ApiError(
                        this.status,
                        errorMessages = getErrorOrWarningMessages(this),
                    )
                }
            }
        }.onFailure {
            errorLog("error moving the service request location ${it.message}", it)
        }
}
