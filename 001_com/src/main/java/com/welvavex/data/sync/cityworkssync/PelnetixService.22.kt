package com.welvavex.data.sync.cityworkssync

import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.ApiResponse
import com.welvavex.kmp.pelnetix.api.models.ReqCustField
import com.welvavex.kmp.pelnetix.api.models.RequestBase
import com.welvavex.kmp.pelnetix.api.models.contractor.ContractorBase
import com.welvavex.kmp.pelnetix.api.models.servicerequest.CustomFieldsApiRequest
import com.welvavex.kmp.pelnetix.api.models.servicerequest.create.CreateServiceRequest
import com.welvavex.kmp.pelnetix.api.models.workorder.contract.ContractBase
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.warn

/**
 * These suppressions cover the cast on the create result and the log-and-rethrow catch blocks.
 */
@Suppress("CastNullableToNonNullableType", "SwallowedException", "RethrowCaughtException")
class PelnetixService constructor() : PelnetixServiceInterface, DbClient {

    override suspend fun fetchWorkOrderContracts(): List<ContractBase> {
        try {
            val workOrder = getPelnetixApi().getWorkOrder()
            workOrder.fetchContracts().apply {
                // Any non-zero status is a failure and is thrown as ApiError with the response's
                // error or warning messages.
                if (status != 0) {
                    errorLog("Fetching WorkOrder Contracts has failed. Error Code = $errorMessages")
                    throw ApiError(status, getErrorOrWarningMessages(this))
                }
                // A null value on success is only warned about. The empty list below means callers
                // never receive null.
                value ?: warn("Fetching WorkOrder Contracts returned null value. Warning: $warningMessages")
                return value ?: listOf<ContractBase>()
            }
        } catch (exception: Exception) {
            errorLog(message = "error fetching WorkOrder Contracts services from pelnetix",exception)
            // Rethrown unchanged, so an ApiError from the status check is logged twice and still
            // reaches the caller.
            throw exception
        }
    }

    override suspend fun fetchAllContractors(): List<ContractorBase> {
        try {
            val contractorApi = getPelnetixApi().getContractorApi()
            contractorApi.fetchAllContractor().apply {
                if (status != 0) {
                    errorLog("Fetching All Contractors has failed. Error Code = $errorMessages")
                    throw ApiError(status, getErrorOrWarningMessages(this))
                }
                value ?: warn("Fetching All Contractors returned null value. Warning: $warningMessages")
                return value ?: listOf<ContractorBase>()
            }
        } catch (exception: Exception) {
            errorLog(message = "error fetching All Contractors services from pelnetix",exception)
            throw exception
        }
    }

    override suspend fun createServiceRequest(serviceRequest: CreateServiceRequest): ApiResponse<RequestBase> {
        try {
            val serviceRequestApi = getPelnetixApi().getServiceRequest()
            serviceRequestApi.create(serviceRequest).apply {
                if (status != 0) {
                    errorLog("Creating Service Request has failed. Error Code = $errorMessages")
                    throw ApiError(status, getErrorOrWarningMessages(this))
                }
                value ?: warn("Unable to create Service Request returned with value null. Warning: $warningMessages")
                // On status 0 the response is returned as-is, so a null value reaches the caller
                // with a success status.
                return this as ApiResponse<RequestBase>
            }
        } catch (exception: Throwable) {
            errorLog(message = "error Creating Service Request service from pelnetix",exception)
            ApiResponse<RequestBase>().apply { status = 1 }
            throw exception
        }
    }

    override suspend fun createServiceRequestFromEntities(serviceRequest: CreateServiceRequest): ApiResponse<RequestBase> {
        try {
            val serviceRequestApi = getPelnetixApi().getServiceRequest()
            serviceRequestApi.createFromEntities(serviceRequest).apply result@{
                if (status != 0) {
                    errorLog("Creating Service Request has failed. Error Code = $errorMessages")
                    throw ApiError(status, getErrorOrWarningMessages(this))
                }
                value ?: warn("Unable to create Service Request returned with value null. Warning: $warningMessages")
                return ApiResponse<RequestBase>().apply {
                    // Only the first created request is kept. A null or empty list gives status 1
                    // with a null value, so callers must check status rather than rely on an
                    // exception.
                    this@result.value?.firstOrNull().also { serviceRequestResponse ->
                        status = if (serviceRequestResponse != null) {
                            this@result.status
                        } else {
                            1
                        }
                        value = serviceRequestResponse
                    }
                }
            }
        } catch (exception: Throwable) {
            errorLog(message = "error Creating Service Request service from pelnetix",exception)
            ApiResponse<RequestBase>().apply { status = 1 }
            throw exception
        }
    }

    override suspend fun fetchServiceRequestCustomFields(requestIds: List<Int>): Map<Int, List<ReqCustField>> {
        try {
            val serviceRequest = getPelnetixApi().getServiceRequest()
            val request = CustomFieldsApiRequest(requestIds)
            serviceRequest.customFields(request).apply {
                if (status != 0) {
                    errorLog("Fetching Service Request Custom Fields By Service Request Ids Request has failed. Error Code = $errorMessages")
                    throw ApiError(status, getErrorOrWarningMessages(this))
                }
                value ?: warn("Fetching Service Request Custom Fields By Service Request Ids Request returned null value. Warning: $warningMessages")
                // A successful call with a null value yields an empty map, not null.
                return value ?: mapOf<Int, List<ReqCustField>>()
            }
        } catch (exception: Exception) {
            errorLog(message = "error fetching Service Request Custom Fields By Service Request Ids services from pelnetix",exception)
            throw exception
        }
    }

}
