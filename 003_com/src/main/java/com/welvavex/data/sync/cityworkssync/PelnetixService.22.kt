/*
 * Wraps three remote calls made through the client from getPelnetixApi(): moving an inspection's
 * location, attaching an entity to an inspection, and creating a work order. The two inspection
 * calls treat any nonzero response status as failure, logging the error messages and throwing
 * ApiError, and they only warn when the returned value is null. Each call reports failure in its
 * own way: a failed Result, the integer 1, or whatever executeApiCall does.
 */
package com.welvavex.data.sync.cityworkssync

import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.ApiResponse
import com.welvavex.kmp.pelnetix.api.models.GISPoint
import com.welvavex.kmp.pelnetix.api.models.WorkOrderBase
import com.welvavex.kmp.pelnetix.api.models.inspection.AddEntityApiRequest
import com.welvavex.kmp.pelnetix.api.models.inspection.MoveInspectionApiRequest
import com.welvavex.kmp.pelnetix.api.models.inspection.RemoveInspectionEntityPayload
import com.welvavex.kmp.pelnetix.api.models.servicerequest.RemoveServiceRequestEntityPayload
import com.welvavex.kmp.pelnetix.api.models.workorder.RemoveWorkOrderEntityPayload
import com.welvavex.kmp.pelnetix.api.models.workorder.create.CreateWorkOrder
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.warn

class PelnetixService(
) : PelnetixServiceInterface, DbClient {

    override suspend fun updateInspectionCoordinates(
        request: MoveInspectionApiRequest
    ): Result<ApiResponse<GISPoint?>> {
        // runCatching turns the thrown ApiError and any call exception into a failed Result, so
        // callers check the Result rather than catch; a null value still comes back as success.
        return runCatching {
            val response = getPelnetixApi().getInspection().move(request)
            if (response.status != 0) {
                errorLog("Moving the work order has failed. Error Code = ${response.errorMessages}")
                throw ApiError(response.status, getErrorOrWarningMessages(response))
            }
            if (response.value == null) {
                warn("Unable to move the inspection, returned null. Warning: ${response.warningMessages}")
            }
            response
        }.onFailure { exception ->
            errorLog("error moving the inspection location ${exception.message}", exception)
        }
    }

    override suspend fun addEntityByPayload(
        inspectionId: Int,
        entityType: String,
        entityUid: String
    ): Int {
        // Returns 0 on success and 1 on any failure. For example, status 0 with a null value only
        // warns and returns 0, but status 0 with a value and one warning throws ApiError(1) and
        // returns 1.
        return try {
            val response =
                getPelnetixApi().getInspection()
                    .addEntity(
                        AddEntityApiRequest(
                            entityType = entityType,
                            entityID = entityUid,
                            inspectionID = inspectionId,
                            keepComments = true
                        )

                    )
            if (response.status != 0) {
                errorLog("Add Entity By Payload has failed. Error Code = ${response.errorMessages}")
                throw ApiError(response.status, getErrorOrWarningMessages(response))
            }
            if (response.value == null) {
                warn("Unable to Add Entity, returned with value null. Warning: ${response.warningMessages}")
            } else if (!response.warningMessages.isNullOrEmpty())
            {
                response.warningMessages?.forEach {
                    warn("Add Entity to Inspection Warning: ${it.displayText}")
                }
                // This throw is caught just below, so the caller sees only 1.
                throw ApiError(1, getErrorOrWarningMessages(response))
            }
            response.status
        } catch (e: Exception) {
            errorLog("error Adding Entity By Payload  from ServiceRequest service from pelnetix",e)
            1
        }
    }


    override suspend fun createWorkOrder(request: CreateWorkOrder): ApiResponse<List<WorkOrderBase>> {
        // This response is not status-checked here but handed back through executeApiCall under
        // this label.
        return executeApiCall("Create workOrder") {
            getPelnetixApi().getWorkOrder().create(request)
        }
    }

}
