package com.welvavex.data.sync.cityworkssync

import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.ApiResponse
import com.welvavex.kmp.pelnetix.api.models.WorkOrderBase
import com.welvavex.kmp.pelnetix.api.models.workorder.create.CreateWOFromInspection
import com.welvavex.kmp.pelnetix.api.models.workorder.create.CreateWOFromServiceRequest
import com.welvavex.kmp.pelnetix.api.models.workorder.create.CreateWOFromWorkOrder
import com.welvavex.kmp.pelnetix.api.models.workorder.create.UpdateWorkOrder
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.warn

class PelnetixService : PelnetixServiceInterface, DbClient {

    /**
     * Returns a value only when the server status is 0, and throws on any other status or error.
     */
    override suspend fun createWorkOrderFromParent(workOrder: CreateWOFromWorkOrder): ApiResponse<WorkOrderBase> {
        try {
            val result = getPelnetixApi().workOrder.createFromParent(workOrder)
            // Any status other than 0 counts as failure. The ApiError thrown here is also caught
            // below, so it is logged a second time before it reaches the caller.
            if (result.status != 0) {
                errorLog("Creating WorkOrder from Parent has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            // A null value only logs a warning; the status forced to 1 further down is what marks
            // the empty result.
            if (result.value == null) {
                warn("Unable to Create WorkOrder From Parent, returned with value null. Warning: ${result.warningMessages}")
            }
            // Only the first returned work order is kept; any others in the list are dropped.
            val workOrderResponse: WorkOrderBase? = result.value?.firstOrNull()

            return ApiResponse<WorkOrderBase>().apply {
                // A null value or an empty list both leave no first item, so status is forced to 1
                // even though the server reported 0.
                this.status = if (workOrderResponse != null) result.status else 1
                this.value = workOrderResponse
            }
        } catch (e: Throwable) {
            // The failure is logged and then rethrown to the caller.
            errorLog("error Creating Workorder from Parent service from pelnetix", e)
            ApiResponse<WorkOrderBase>().apply {
                this.status = 1
            }
            throw e
        }
    }

    override suspend fun createWorkOrderFromServiceRequest(workOrder: CreateWOFromServiceRequest): ApiResponse<WorkOrderBase> {
        try {
            val result = getPelnetixApi().workOrder.createFromServiceRequest(workOrder)
            if (result.status != 0) {
                errorLog("Creating WorkOrder from ServiceRequest has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            if (result.value == null) {
                warn("Unable to Create WorkOrder From ServiceRequest, returned with value null. Warning: ${result.warningMessages}")
            }
            val workOrderResponse: WorkOrderBase? = result.value?.firstOrNull()

            return ApiResponse<WorkOrderBase>().apply {
                this.status = if (workOrderResponse != null) result.status else 1
                this.value = workOrderResponse
            }
        } catch (e: Throwable) {
            errorLog("error Creating Workorder from ServiceRequest service from pelnetix", e)
            ApiResponse<WorkOrderBase>().apply {
                this.status = 1
            }
            throw e
        }
    }

    override suspend fun createWorkOrderFromInspection(workOrder: CreateWOFromInspection): ApiResponse<WorkOrderBase> {
        try {
            val result = getPelnetixApi().workOrder.createFromInspection(workOrder)
            if (result.status != 0) {
                errorLog("Creating WorkOrder From Inspection has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            if (result.value == null) {
                warn("Unable to Create WorkOrder From Inspection, returned with value null. Warning: ${result.warningMessages}")
            }
            val workOrderResponse: WorkOrderBase? = result.value?.firstOrNull()

            return ApiResponse<WorkOrderBase>().apply {
                this.status = if (workOrderResponse != null) result.status else 1
                this.value = workOrderResponse
            }
        } catch (e: Throwable) {
            errorLog("error Creating WorkOrder From Inspection service from pelnetix", e)
            ApiResponse<WorkOrderBase>().apply {
                this.status = 1
            }
            throw e
        }
    }

    /**
     * Unlike the create methods, this one reports every failure as Result.failure instead of
     * throwing.
     */
    override suspend fun updateWorkOrder(workOrder: UpdateWorkOrder): Result<ApiResponse<WorkOrderBase>> {
        try {
            val result = getPelnetixApi().workOrder.update(workOrder)
            if (result.status != 0) {
                errorLog("Updating WorkOrder has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            if (result.value == null) {
                warn("Unable to Update WorkOrder, returned with value null. Warning: ${result.warningMessages}")
            }

            // The full response is returned as is, so a null value still comes back as a success
            // with status 0.
            return Result.success(result)
        } catch (e: Throwable) {
            errorLog("error Updating Workorder service from pelnetix ${e.message}", e)
            return Result.failure(e)
        }
    }

}
