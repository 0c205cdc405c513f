/*
 * Wraps the labor and equipment cost endpoints of the pelnetix API for work orders and turns each
 * response into a plain list or map. Every method follows one pattern: build the request, call the
 * API, and treat status 0 as success, falling back to an empty result when the value is null. Any
 * other status is logged and raised as ApiError. That throw happens inside the method's own try,
 * so its catch decides the outcome: the two fetch methods log again and rethrow, while the add and
 * delete methods log and return an empty collection.
 */
package com.welvavex.data.sync.cityworkssync

import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.BaseApiResponse
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.AddWorkOrderEquipmentCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.AddWorkOrderLaborCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.WorkOrderEquipmentCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.WorkOrderLaborCost
import com.welvavex.kmp.pelnetix.api.models.laborcost.DeleteWorkOrderCostsApiRequest
import com.welvavex.kmp.pelnetix.api.models.laborcost.WorkOrderCostsByWorkOrderApiRequest
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.warn

/**
 * Holds no state of its own. Every call obtains the API through getPelnetixApi().
 */
object PelnetixService : PelnetixServiceInterface, DbClient {

    /**
     * Sends all ids in a single request, and an empty id list is passed on as it is.
     */
    override suspend fun fetchWorkOrderLaborCosts(workOrderIds:List<String>): List<WorkOrderLaborCost> {
        return try {
            val apiResponse =
                getPelnetixApi().laborCost.workOrderCostsByWorkOrder(
                    WorkOrderCostsByWorkOrderApiRequest(
                        workOrderUids = workOrderIds,
                    )
                )
            // Status 0 is the only success code checked. A successful response with a null value
            // yields an empty list after a warning, so callers cannot tell it apart from a work
            // order that has no costs.
            if (apiResponse.status == 0) {
                if(apiResponse.value == null) warn("Fetching WorkOrder Labor Costs By Workorder Ids Request returned null value. Warning: ${apiResponse.warningMessages}")
                apiResponse.value ?: emptyList()
            } else {
                errorLog("Fetching WorkOrder Labor Costs By Workorder Ids Request has failed. Error Code = ${apiResponse.errorMessages}")
                // The cast lets the shared helper read the messages. The ApiError thrown here is
                // caught by the catch below, which logs a second time and rethrows it.
                throw ApiError(apiResponse.status, getErrorOrWarningMessages(apiResponse as BaseApiResponse))
            }
        } catch (ex: Exception) {
            errorLog("error fetching WorkOrder Labor Costs By Workorder Ids services from pelnetix", ex)
            // Rethrows, so API errors and transport errors alike reach the caller of a fetch.
            throw ex
        }
    }

    override suspend fun addWorkOrderLaborCosts(addWorkOrderLaborCost: AddWorkOrderLaborCost): List<WorkOrderLaborCost> {
        return try {
            val apiResponse =
                getPelnetixApi().laborCost.addWorkOrderCosts(addWorkOrderLaborCost)
            // Same success rule as the fetch: a null value on status 0 becomes an empty list.
            if (apiResponse.status == 0) {
                if (apiResponse.value == null) {
                    warn("Failed to add WorkOrder Labor Costs returned null value. Warning: ${apiResponse.warningMessages}")
                }
                apiResponse.value ?: emptyList()
            } else {
                errorLog("Failed to add WorkOrderLabor costs. Error Code = ${apiResponse.errorMessages}")
                throw ApiError(apiResponse.status, getErrorOrWarningMessages(apiResponse as BaseApiResponse))
            }
        } catch (ex: Exception) {
            // Any failure ends up here, including the ApiError thrown above for a non-zero status,
            // and returns an empty list. That is the same result as a successful add that returned
            // nothing.
            errorLog("error updating WorkOrder Labor Costs to pelnetix", ex)
            emptyList()
        }
    }

    /**
     * The result maps labor cost ids to Booleans taken from the API reply. On any failure the map
     * is empty, so an id absent from it may come from an error or from the reply itself.
     */
    override suspend fun deleteWorkOrderLaborCosts(laborCostIds: List<Int>): Map<Int, Boolean> {
        return try {
            val apiResponse =
                getPelnetixApi().laborCost.deleteWorkOrderCosts(
                    DeleteWorkOrderCostsApiRequest(
                        laborCostIds = laborCostIds
                    )
                )
            if (apiResponse.status == 0) {
                if (apiResponse.value == null) {
                    warn("Failed to delete WorkOrder Labor Costs returned null value. Warning: ${apiResponse.warningMessages}")
                }
                apiResponse.value ?: emptyMap()
            } else {
                errorLog("Failed to delete WorkOrder labor costs. Error Code = ${apiResponse.errorMessages}")
                throw ApiError(apiResponse.status, getErrorOrWarningMessages(apiResponse as BaseApiResponse))
            }
        } catch (ex: Exception) {
            errorLog("error deleting WorkOrder Labor Costs to pelnetix", ex)
            emptyMap()
        }
    }

    override suspend fun fetchWorkOrderEquipmentCost(workOrderIds:List<String>): List<WorkOrderEquipmentCost> {
        return try {
            // The equipment request type shares its simple name with the imported labor request,
            // hence the fully qualified name below.
            val apiResponse =
                getPelnetixApi().equipmentCost.workOrderCostsByWorkOrder(
                    com.welvavex.kmp.pelnetix.api.models.equipmentcost.WorkOrderCostsByWorkOrderApiRequest(
                        workOrderUids = workOrderIds,
                    )
                )
            if (apiResponse.status == 0) {
                if(apiResponse.value == null) warn("Fetching WorkOrder Equipment Costs By Workorder Ids Request returned null value. Warning: ${apiResponse.warningMessages}")
                apiResponse.value ?: emptyList()
            } else {
                errorLog("Fetching WorkOrder Equipment Costs By Workorder Ids Request has failed. Error Code = ${apiResponse.errorMessages}")
                throw ApiError(apiResponse.status, getErrorOrWarningMessages(apiResponse as BaseApiResponse))
            }
        } catch (ex: Exception) {
            errorLog("error fetching WorkOrder Equipment Costs By Workorder Ids services from pelnetix", ex)
            // Same rethrow as the labor fetch, so both fetches surface errors while the add and
            // delete methods swallow them.
            throw ex
        }
    }

    override suspend fun addWorkOrderEquipmentCosts(addWorkOrderEquipmentCost: AddWorkOrderEquipmentCost): List<WorkOrderEquipmentCost> {
        return try {
            val apiResponse =
                getPelnetixApi().equipmentCost.addWorkOrderCosts(addWorkOrderEquipmentCost)
            if (apiResponse.status == 0) {
                if(apiResponse.value == null) warn("Failed to Add WorkOrder Equipment Costs returned null value. Warning: ${apiResponse.warningMessages}")
                apiResponse.value ?: emptyList()
            } else {
                errorLog("Failed to Add WorkOrder Equipment costs. Error Code = ${apiResponse.errorMessages}")
                throw ApiError(apiResponse.status, getErrorOrWarningMessages(apiResponse as BaseApiResponse))
            }
        } catch (ex: Exception) {
            // Returns an empty list on any error, matching the labor add.
            errorLog("error updating WorkOrder Equipment Costs to pelnetix", ex)
            emptyList()
        }
    }

}
