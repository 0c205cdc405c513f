/*
 * Wraps work order calls on the Pelnetix API: creating a work order from an inspection, a parent
 * work order or a service request, updating one, and adding entities to one. The three create
 * methods hand a label and a lambda to executeApiCall and return its nullable response. Update and
 * add-entities check the response status themselves and turn a nonzero status into an ApiError.
 * Update reports failure through a Result, while add-entities logs the failure and returns null.
 */
package com.welvavex.data.sync.cityworkssync

import androidx.compose.runtime.internal.StabilityInferred
import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.ApiResponse
import com.welvavex.kmp.pelnetix.api.models.WorkOrderBase
import com.welvavex.kmp.pelnetix.api.models.workorder.AddEntitiesApiRequest
import com.welvavex.kmp.pelnetix.api.models.workorder.create.CreateWOFromInspection
import com.welvavex.kmp.pelnetix.api.models.workorder.create.CreateWOFromServiceRequest
import com.welvavex.kmp.pelnetix.api.models.workorder.create.CreateWOFromWorkOrder
import com.welvavex.kmp.pelnetix.api.models.workorder.create.UpdateWorkOrder
import com.welvavex.kmp.pelnetix.api.models.workorder.create.WorkOrderCreateFromCaseApiRequest
import com.welvavex.kmp.pelnetix.api.models.workorder.entities.WorkOrderEntity
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.warn

@StabilityInferred(parameters = 0)
class PelnetixService : PelnetixServiceInterface, DbClient {

    override suspend fun createWorkOrderFromInspection(
        request: CreateWOFromInspection,
    ): ApiResponse<List<WorkOrderBase>>? {
        return executeApiCall("Create workOrder from Inspection") {
            getPelnetixApi().workOrder.createFromInspection(request)
        }
    }

    override suspend fun createWorkOrderFromParent(
        request: CreateWOFromWorkOrder
    ): ApiResponse<List<WorkOrderBase>>? {
        return executeApiCall("Create workOrder from Parent") {
            getPelnetixApi().workOrder.createFromParent(request)

        }
    }

    override suspend fun createWorkOrderFromServiceRequest(
        request: CreateWOFromServiceRequest,
    ): ApiResponse<List<WorkOrderBase>>? {
        return executeApiCall("Create workOrder from Service Request") {
            getPelnetixApi().workOrder.createFromServiceRequest(request)
        }
    }

    override suspend fun updateWorkOrder(
        workOrder: UpdateWorkOrder
    ): Result<ApiResponse<WorkOrderBase>> {
        // runCatching captures anything thrown in the block, including the ApiError below, so
        // callers get Result.failure instead of an exception.
        val result = runCatching {
            val wkdetails = getPelnetixApi().workOrder.update(workOrder)
            // Status 0 is treated as success; any other status aborts with an ApiError carrying
            // that status, so status 2 gives ApiError(2, ...).
            if (wkdetails.status != 0) {
                errorLog("Updating WorkOrder has failed. Error Code = ${wkdetails.errorMessages}")
                throw ApiError(wkdetails.status, getErrorOrWarningMessages(wkdetails))
            }
            // A null value only logs a warning, and the response is still returned as a success,
            // so callers must handle a null value.
            wkdetails.value ?: warn("Unable to Update WorkOrder, returned with value null. Warning: ${wkdetails.warningMessages}")
            wkdetails
        }
        // The failure is logged here once, and the Result is returned unchanged.
        result.exceptionOrNull()?.let {
            errorLog("error Updating Workorder service from pelnetix ${it.message}",it)
        }

        return result
    }

    override suspend fun addWorkOrderEntities(
        addEntitiesApiRequest: AddEntitiesApiRequest
    ):
            ApiResponse<List<WorkOrderEntity>>? {
        try {
            val workOrder = getPelnetixApi().workOrder
            val wkdetails = workOrder.addEntities(addEntitiesApiRequest)
            if (wkdetails.status != 0) {
                errorLog("Add Entities to WorkOrder has failed. Error Code = ${wkdetails.errorMessages}")
                throw ApiError(wkdetails.status,getErrorOrWarningMessages(wkdetails))
            }
            when {
                // Branches are checked in order, so the warnings branch runs only when value is
                // non-null; a null value that also has warnings just logs and returns the
                // response.
                wkdetails.value == null -> warn("Unable to Add Entities to the WorkOrder, returned with value null. Warning: ${wkdetails.warningMessages}")

                // Warnings on an otherwise successful response are treated as a failure
                !wkdetails.warningMessages.isNullOrEmpty() -> {
                    wkdetails.warningMessages?.forEach { message ->
                        warn("Add Entities to WorkOrder Warning: ${message.displayText}")
                    }
                    // This ApiError is caught by the catch below, so it never reaches the caller
                    // and ends as a logged null return.
                    throw ApiError(1,getErrorOrWarningMessages(wkdetails))
                }
            }

            return wkdetails

        } catch (e: Exception) {
            // Every exception ends here, including the ApiErrors thrown above, so a null result
            // stands for any failure and the caller cannot tell which one.
            errorLog("error Adding Entities to workorder service from pelnetix", e)
        }
        return null
    }

}
