/*
 * Wraps five remote calls made through getPelnetixApi(). Each method follows one pattern: make the
 * call, throw ApiError with messages from getErrorOrWarningMessages when status is nonzero, log a
 * warning when the value is null, then return. The methods differ only in how a failure reaches
 * the caller. addServiceRequestEntities returns null, updateWorkOrderCoordinates returns a failed
 * Result, updateWorkOrderEntity returns an empty WorkOrderEntity, and the two fetch methods log
 * and rethrow. The class holds no fields of its own, so the calls need no set order.
 */
package com.welvavex.data.sync.cityworkssync

import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.ApiResponse
import com.welvavex.kmp.pelnetix.api.models.GISPoint
import com.welvavex.kmp.pelnetix.api.models.contractor.ContractorBase
import com.welvavex.kmp.pelnetix.api.models.servicerequest.AddEntitiesApiRequest
import com.welvavex.kmp.pelnetix.api.models.workorder.MoveWorkOrderApiRequest
import com.welvavex.kmp.pelnetix.api.models.workorder.contract.ContractBase
import com.welvavex.kmp.pelnetix.api.models.workorder.entities.UpdateWorkOrderEntity
import com.welvavex.kmp.pelnetix.api.models.workorder.entities.WorkOrderEntity
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.warn

class PelnetixService : PelnetixServiceInterface, DbClient {

    override suspend fun addServiceRequestEntities(
        addEntitiesApiRequest: AddEntitiesApiRequest
    ): ApiResponse<List<WorkOrderEntity>>? {
        try {
            val result = getPelnetixApi().serviceRequest.addEntities(addEntitiesApiRequest)

            // A status of 0 means success. Any other value, for example 3, throws ApiError(3,
            // ...), which the catch below turns into a null return, so callers get the same null
            // for an API error as for a network exception.
            if (result.status != 0) {
                errorLog("Add Entities to WorkOrder has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }

            // A null value with status 0 is only logged, and the response is still returned. The
            // warning check below runs only when the value is non-null.
            if (result.value == null) {
                warn("Unable to Add Entities to the WorkOrder, returned with value null. Warning: ${result.warningMessages}")
            } else if (result.warningMessages?.isNotEmpty() == true) {
                // Warnings on an otherwise successful response are treated as a failure
                result.warningMessages?.forEach { message ->
                    warn("Add Entities to ServiceRequest Warning: ${message.displayText}")
                }
                // This ApiError carries status 1 and is caught by the handler below. Warnings on a
                // successful response therefore end in the same null return as a failed status.
                throw ApiError(
                    1,
                    getErrorOrWarningMessages(result)
                )
            }
            return result
        } catch (exception: Exception) {
            errorLog("error Adding Entities to workorder service from pelnetix", exception)
            return null
        }
    }

    override suspend fun updateWorkOrderCoordinates(request: MoveWorkOrderApiRequest): Result<ApiResponse<GISPoint>> {
        // runCatching captures every exception thrown inside, including the ApiError for a nonzero
        // status. This method hands failures back as Result.failure rather than throwing them.
        val result = runCatching {
            val result = getPelnetixApi().workOrder.move(request)

            if (result.status != 0) {
                errorLog("Moving the work order has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))

            }

            if (result.value == null) {
                warn("Unable to the move the work order, returned null. Warning: ${result.warningMessages}")
            }
            // A null value still produces a successful Result that holds the whole response.
            result
        }
            .onFailure {
                errorLog("error moving the work order location ${it.message}", it)
            }
        return result
    }

    override suspend fun updateWorkOrderEntity(updateWorkOrderEntity: UpdateWorkOrderEntity): WorkOrderEntity {
        try {
            val result = getPelnetixApi().workOrder.updateEntity(updateWorkOrderEntity)

            if (result.status != 0) {
                errorLog("Pelnetix WorkOrder Entity Update ${updateWorkOrderEntity.entityType} Entity API Failed: `${result.message}` (${result.errorMessages})")
                throw ApiError(result.status, getErrorOrWarningMessages(result))

            }

            if (result.value == null) {
                warn("Unable to Update WorkOrder Entity, returned with value null. Warning: ${result.warningMessages}")
            }

            // An empty WorkOrderEntity() is returned both here for a null value and in the catch
            // below for any exception. Callers cannot tell a failure from an empty entity.
            return result.value ?: WorkOrderEntity()
        } catch (exception: Exception) {
            errorLog("error Updating Entities to workorder service from pelnetix", exception)
            return WorkOrderEntity()
        }
    }

    override suspend fun fetchWorkOrderContracts(): List<ContractBase> {
        try {
            val result = getPelnetixApi().workOrder.fetchContracts()

            if (result.status != 0) {
                errorLog("Fetching WorkOrder Contracts has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }

            if (result.value == null) {
                warn("Fetching WorkOrder Contracts returned null value. Warning: ${result.warningMessages}")
            }
            // A null value becomes an empty list. Failures are rethrown rather than mapped, so an
            // empty list here means the call succeeded.
            return result.value ?: listOf()
        } catch (exception: Exception) {
            errorLog("error fetching WorkOrder Contracts services from pelnetix", exception)
            // Rethrowing after logging means callers must handle both ApiError and transport
            // exceptions themselves.
            throw exception
        }

    }

    override suspend fun fetchAllContractors(): List<ContractorBase> {
        try {
            val result = getPelnetixApi().contractorApi.fetchAllContractor()

            if (result.status != 0) {
                errorLog("Fetching All Contractors has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }

            if (result.value == null) {
                warn("Fetching All Contractors returned null value. Warning: ${result.warningMessages}")
            }
            // As with contracts, a null value becomes an empty list, while a nonzero status or a
            // thrown exception propagates to the caller after logging.
            return result.value ?: listOf()
        } catch (exception: Exception) {
            errorLog("error fetching All Contractors services from pelnetix", exception)
            throw exception
        }

    }

}
