package com.welvavex.data.sync.cityworkssync

import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.ApiResponse
import com.welvavex.kmp.pelnetix.api.models.GISPoint
import com.welvavex.kmp.pelnetix.api.models.InspectionBase
import com.welvavex.kmp.pelnetix.api.models.WorkOrderBase
import com.welvavex.kmp.pelnetix.api.models.inspection.AddEntityApiRequest
import com.welvavex.kmp.pelnetix.api.models.inspection.CreateInspectionFromServiceRequest
import com.welvavex.kmp.pelnetix.api.models.inspection.MoveInspectionApiRequest
import com.welvavex.kmp.pelnetix.api.models.inspection.UpdateInspection
import com.welvavex.kmp.pelnetix.api.models.workorder.create.CreateWorkOrder
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.warn

/**
 * Every call turns a nonzero API status into an ApiError carrying that status and the error or
 * warning messages.
 */
class PelnetixService: PelnetixServiceInterface, DbClient {
    override suspend fun createInspectionFromServiceRequest(inspection: CreateInspectionFromServiceRequest): ApiResponse<InspectionBase> {
        // Failures are logged and then rethrown by getOrThrow. Callers receive either ApiError,
        // carrying the nonzero status, or the original exception.
        return runCatching {
            val result = getPelnetixApi().inspection.createFromServiceRequest(inspection)
            when {
                0 != result.status -> {
                    errorLog("Creating Inspection from ServiceRequest has failed. Error Code = ${result.errorMessages}")
                    throw ApiError(result.status, getErrorOrWarningMessages(result))
                }
                // A null value is only logged. The response is still returned with status 0, so
                // callers must check value themselves.
                null == result.value -> warn("Unable to create inspection from ServiceRequest returned with value null. Warning: ${result.warningMessages}")
            }
            result
        }.onFailure {
            errorLog("error Creating Inspection from ServiceRequest service from pelnetix", it)
            ApiResponse<InspectionBase>().apply { status = 1 }
        }.getOrThrow()
    }

    override suspend fun updateInspection(inspection: UpdateInspection): Result<ApiResponse<InspectionBase>> {
        // Unlike the create calls, failures are returned inside the Result rather than thrown.
        // Callers must inspect it.
        return runCatching {
            val result = getPelnetixApi().inspection.update(inspection)
            when {
                0 != result.status -> {
                    errorLog("Update Inspection has failed. Error Code = ${result.errorMessages}")
                    throw ApiError(result.status, getErrorOrWarningMessages(result))
                }
                null == result.value -> warn("Unable to Update inspection, returned with value null. Warning: ${result.warningMessages}")
            }
            result
        }.onFailure {
            errorLog("error Updating Inspection service from pelnetix ${it.message}", it)
        }
    }

    override suspend fun updateInspectionCoordinates(request: MoveInspectionApiRequest): Result<ApiResponse<GISPoint>> {
        return runCatching {
            val result = getPelnetixApi().inspection.move(request)
            when {
                0 != result.status -> {
                    errorLog("Moving the work order has failed. Error Code = ${result.errorMessages}")
                    throw ApiError(result.status, getErrorOrWarningMessages(result))
                }
                null == result.value -> warn("Unable to move the inspection, returned null. Warning: ${result.warningMessages}")
            }
            result
        }.onFailure {
            errorLog("error moving the inspection location ${it.message}", it)
        }
    }

    /**
     * Returns 0 on success and 1 on any failure, including API warnings. Exceptions are logged and
     * never propagate to the caller.
     */
    override suspend fun addEntityByPayload(inspectionId: Int, entityType: String, entityUid: String): Int {
        return try {
            val request = AddEntityApiRequest(
                entityType = entityType,
                objectGlobalId = entityUid,
                PKey = inspectionId,
                updateXY = true
            )
            val result = getPelnetixApi().inspection.addEntity(request)
            when {
                0 != result.status -> {
                    errorLog("Add Entity By Payload has failed. Error Code = ${result.errorMessages}")
                    throw ApiError(result.status, getErrorOrWarningMessages(result))
                }
                null == result.value -> warn("Unable to Add Entity, returned with value null. Warning: ${result.warningMessages}")
                // Warnings count as failure only for this call. This branch runs only when status
                // is 0 and value is non-null, because the earlier branches match first.
                !result.warningMessages.isNullOrEmpty() -> {
                    result.warningMessages?.forEach { warn("Add Entity to Inspection Warning: ${it.displayText}") }
                    throw ApiError(1, getErrorOrWarningMessages(result))
                }
            }
            // This is always 0 here, since any nonzero status threw above.
            result.status
        } catch (e:Exception){
            errorLog("error Adding Entity By Payload  from ServiceRequest service from pelnetix", e)
            1
        }
    }

    override suspend fun createWorkOrder(workOrder: CreateWorkOrder): ApiResponse<WorkOrderBase> {
        return runCatching {
            val result = getPelnetixApi().workOrder.create(workOrder)
            when {
                0 != result.status -> {
                    errorLog("Creating WorkOrder has failed. Error Code = ${result.errorMessages}")
                    throw ApiError(result.status, getErrorOrWarningMessages(result))
                }
                null == result.value -> warn("Unable to Create WorkOrder, returned with value null. Warning: ${result.warningMessages}")
            }
            // Only the first created work order is kept. A null or empty list yields status 1 with
            // a null value even though the API reported 0.
            val value = result.value?.firstOrNull()
            ApiResponse<WorkOrderBase>().apply {
                status = if(null != value) result.status else 1
                this.value = value
            }
        }.onFailure {
            errorLog("error Creating Workorder service from pelnetix", it)
            ApiResponse<WorkOrderBase>().apply { status = 1 }
        }.getOrThrow()
    }

}
