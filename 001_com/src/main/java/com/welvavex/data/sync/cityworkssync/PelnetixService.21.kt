package com.welvavex.data.sync.cityworkssync

import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.ApiResponse
import com.welvavex.kmp.pelnetix.api.models.GISPoint
import com.welvavex.kmp.pelnetix.api.models.workorder.AddEntitiesApiRequest
import com.welvavex.kmp.pelnetix.api.models.workorder.MoveWorkOrderApiRequest
import com.welvavex.kmp.pelnetix.api.models.workorder.entities.PostWorkOrderEntity
import com.welvavex.kmp.pelnetix.api.models.workorder.entities.UpdateWorkOrderEntity
import com.welvavex.kmp.pelnetix.api.models.workorder.entities.WorkOrderEntity
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.warn

/**
 * Wraps Pelnetix API calls: a non-zero status is logged and raised as an ApiError, and each
 * method then maps failures to its own return shape (null, Result.failure or a default entity).
 */
class PelnetixService(
) : PelnetixServiceInterface,
    DbClient {

    override suspend fun addWorkOrderEntities(addEntitiesApiRequest: AddEntitiesApiRequest): ApiResponse<List<WorkOrderEntity>>? {
        return try {
            val result = getPelnetixApi().workOrder.addEntities(addEntitiesApiRequest)
            when {
                result.status != 0 -> {
                    errorLog("Add Entities to WorkOrder has failed. Error Code = ${result.errorMessages}")
                    throw ApiError(result.status, getErrorOrWarningMessages(result))
                }

                // Branches are first-match, so a response with a null value never reaches the
                // warning check below; its warnings are only logged and the response is still
                // returned.
                result.value == null -> {
                    warn("Unable to Add Entities to the WorkOrder, returned with value null. Warning: ${result.warningMessages}")
                }

                // Any warning on an otherwise successful response is treated as a failure
                !result.warningMessages.isNullOrEmpty() -> {
                    result.warningMessages?.forEach {
                        warn("Add Entities to WorkOrder Warning: ${it.displayText}")
                    }
                    // The status is 0 on this path, so code 1 is used to mark the error as coming
                    // from warnings.
                    throw ApiError(1, getErrorOrWarningMessages(result))
                }
            }
            result
        } catch (e: Exception) {
            errorLog("error Adding Entities to workorder service from pelnetix", e)
            null
        }
    }

    override suspend fun addServiceRequestEntities(addEntitiesApiRequest: com.welvavex.kmp.pelnetix.api.models.servicerequest.AddEntitiesApiRequest): ApiResponse<List<WorkOrderEntity>>? {
        return try {
            val result = getPelnetixApi().serviceRequest.addEntities(addEntitiesApiRequest)
            when {
                result.status != 0 -> {
                    errorLog("Add Entities to WorkOrder has failed. Error Code = ${result.errorMessages}")
                    throw ApiError(result.status, getErrorOrWarningMessages(result))
                }

                // As with work orders, a null value skips the warning check, so warnings alone do
                // not fail this call.
                result.value == null -> {
                    warn("Unable to Add Entities to the WorkOrder, returned with value null. Warning: ${result.warningMessages}")
                }

                // Any warning on an otherwise successful response is treated as a failure
                !result.warningMessages.isNullOrEmpty() -> {
                    result.warningMessages?.forEach {
                        warn("Add Entities to ServiceRequest Warning: ${it.displayText}")
                    }
                    throw ApiError(1, getErrorOrWarningMessages(result))
                }
            }
            result
        } catch (e: Exception) {
            errorLog("error Adding Entities to workorder service from pelnetix", e)
            null
        }
    }

    override suspend fun updateWorkOrderCoordinates(request: MoveWorkOrderApiRequest): Result<ApiResponse<GISPoint>> {
        return try {
            val result = getPelnetixApi().workOrder.move(request)
            when {
                result.status != 0 -> {
                    errorLog("Moving the work order has failed. Error Code = ${result.errorMessages}")
                    throw ApiError(result.status, getErrorOrWarningMessages(result))
                }

                result.value == null -> {
                    warn("Unable to the move the work order, returned null. Warning: ${result.warningMessages}")
                }
            }
            Result.success(result)
        } catch (e: Throwable) {
            errorLog("error moving the work order location ${e.message}", e)
            Result.failure(e)
        }
    }

    override suspend fun updateWorkOrderEntity(updateWorkOrderEntity: UpdateWorkOrderEntity): WorkOrderEntity {
        return try {
            val response = getPelnetixApi().workOrder.updateEntity(updateWorkOrderEntity)
            when {
                response.status != 0 -> {
                    errorLog("Pelnetix WorkOrder Entity Update ${updateWorkOrderEntity.entityType} Entity API Failed: `${response.message}` (${response.errorMessages})")
                    throw ApiError(response.status, getErrorOrWarningMessages(response))
                }

                response.value == null -> {
                    warn("Unable to Update WorkOrder Entity, returned with value null. Warning: ${response.warningMessages}")
                }
            }
            // A null value and any exception both produce a default WorkOrderEntity(), so callers
            // cannot tell a failed update from an empty result.
            response.value ?: WorkOrderEntity()
        } catch (e: Exception) {
            errorLog("error Updating Entities to workorder service from pelnetix", e)
            return WorkOrderEntity()
        }
    }

    override suspend fun removeWorkOrderEntities(postWorkOrderEntity: PostWorkOrderEntity): ApiResponse<List<String>>? {
        return try {
            val result = getPelnetixApi().workOrder.removeEntities(postWorkOrderEntity)
            when {
                result.status != 0 -> {
                    errorLog("Remove WorkOrder Entities has failed. Error Code = ${result.errorMessages}")
                    throw ApiError(result.status, getErrorOrWarningMessages(result))
                }

                result.value == null -> {
                    warn("Unable to Remove WorkOrder Entity, returned with value null. Warning: ${result.warningMessages}")
                }
            }
            result
        } catch (e: Exception) {
            errorLog("error Removing WorkOrder Entities service from pelnetix", e)
            null
        }
    }
}
