package com.welvavex.data.sync.cityworkssync

import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.AddWorkOrderEquipmentCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.AddWorkOrderLaborCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.WorkOrderEquipmentCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.WorkOrderLaborCost
import com.welvavex.kmp.pelnetix.api.models.equipmentcost.WorkOrderCostsByWorkOrderApiRequest
import com.welvavex.kmp.pelnetix.api.models.laborcost.DeleteWorkOrderCostsApiRequest
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.warn

/**
 * Wraps the Pelnetix labor and equipment cost endpoints. A response counts as successful only
 * when its status is 0. The add and delete methods turn every failure into an empty result, while
 * the equipment fetch rethrows.
 */
class PelnetixService : PelnetixServiceInterface, DbClient {

    /**
     * Add Work Order labor costs
     * @return the labor costs returned by the api, or an empty list on failure
     */
    override suspend fun addWorkOrderLaborCosts(addWorkOrderLaborCost: AddWorkOrderLaborCost): List<WorkOrderLaborCost> {
        return try {
            getPelnetixApi().getLaborCost().addWorkOrderCosts(addWorkOrderLaborCost)
        } catch (e: Exception) {
            errorLog(message = "error updating WorkOrder Labor Costs to pelnetix", e)
            // This return leaves the whole function, so the status checks below never run when the
            // call itself threw.
            return emptyList()
        }.let { results ->
            try {
                if (results.status != 0) {
                    errorLog(
                        "Failed to add WorkOrder" +
                            "Labor costs. Error Code = ${results.errorMessages}",
                    )
                    // Thrown only to reach the catch below, which logs it again and yields an
                    // empty list, so ApiError never reaches the caller of this method.
                    throw ApiError(results.status, getErrorOrWarningMessages(results))
                }
                if (results.value == null) {
                    // A null value is not treated as a failure. It is logged and becomes an empty
                    // list, so callers cannot tell it apart from an error or a genuinely empty
                    // result.
                    warn("Failed to add WorkOrder Labor Costs returned null value. Warning: ${results.warningMessages}")
                }
                // The cast checks only that value is a List, not its element type. A non-list
                // value throws ClassCastException, which the catch below turns into an empty list.
                results.value as List<WorkOrderLaborCost>? ?: listOf()
            } catch (e: Exception) {
                errorLog(message = "error updating WorkOrder Labor Costs to pelnetix", e)
                listOf()
            }
        }
    }

    /**
     * To delete work order labor costs
     * @return the delete result per labor cost id, or an empty map on failure
     */
    override suspend fun deleteWorkOrderLaborCosts(laborCostIds: List<Int>): Map<Int, Boolean> {
        return try {
            getPelnetixApi().getLaborCost().deleteWorkOrderCosts(
                DeleteWorkOrderCostsApiRequest(
                    LaborCostIds = laborCostIds,
                ),
            )
        } catch (e: Exception) {
            errorLog(message = "error deleting WorkOrder Labor Costs to pelnetix", e)
            // Any failure yields an empty map, so an id missing from the returned map has no
            // reported delete result.
            return mapOf()
        }.let { results ->
            try {
                if (results.status != 0) {
                    errorLog(
                        "Failed to delete WorkOrder " +
                            "labor costs. Error Code = ${results.errorMessages}",
                    )
                    throw ApiError(results.status, getErrorOrWarningMessages(results))
                }
                if (results.value == null) {
                    warn("Failed to delete WorkOrder Labor Costs returned null value. Warning: ${results.warningMessages}")
                }
                results.value ?: mapOf()
            } catch (e: Exception) {
                errorLog(message = "error deleting WorkOrder Labor Costs to pelnetix", e)
                mapOf()
            }
        }
    }

    /**
     * Get Work Order Equipment costs by work order ids
     * @return the equipment costs returned by the api
     */
    override suspend fun fetchWorkOrderEquipmentCost(workOrderIds: List<String>): List<WorkOrderEquipmentCost> =
        try {
            getPelnetixApi().getEquipmentCost().workOrderCostsByWorkOrder(
                WorkOrderCostsByWorkOrderApiRequest(
                    workOrderIds = workOrderIds,
                ),
            )
        } catch (e: Exception) {
            errorLog("error fetching WorkOrder Equipment Costs By Workorder Ids services from pelnetix", e)
            // Unlike the add and delete methods, fetch failures propagate, so callers must handle
            // both call exceptions and ApiError themselves.
            throw e
        }.let { results ->
            try {
                if (results.status != 0) {
                    errorLog(
                        "Fetching WorkOrder Equipment " +
                            "Costs By Workorder Ids Request has failed. Error Code = ${results.errorMessages}",
                    )
                    // A non-zero status is logged here and again by the catch below before the
                    // ApiError is rethrown.
                    throw ApiError(results.status, getErrorOrWarningMessages(results))
                }
                if (results.value == null) {
                    warn(
                        "Fetching WorkOrder Equipment Costs By Workorder Ids Request returned null value. " +
                            "Warning: ${results.warningMessages}",
                    )
                }
                // As in the add methods, only List-ness is checked, but here a ClassCastException
                // is rethrown to the caller instead of becoming an empty list.
                results.value as List<WorkOrderEquipmentCost>? ?: listOf()
            } catch (e: Exception) {
                errorLog("error fetching WorkOrder Equipment Costs By Workorder Ids services from pelnetix", e)
                throw e
            }
        }

    /**
     * Add Work Order equipment costs
     * @return the equipment costs returned by the api, or an empty list on failure
     */
    override suspend fun addWorkOrderEquipmentCosts(
        addWorkOrderEquipmentCost: AddWorkOrderEquipmentCost,
    ): List<WorkOrderEquipmentCost> {
        return try {
            getPelnetixApi().getEquipmentCost().addWorkOrderCosts(addWorkOrderEquipmentCost)
        } catch (e: Exception) {
            errorLog(message = "error updating WorkOrder Equipment Costs to pelnetix", e)
            return emptyList()
        }.let { results ->
            try {
                if (results.status != 0) {
                    errorLog(
                        "Failed to Add WorkOrder Equipment " +
                            "costs. Error Code = ${results.errorMessages}",
                    )
                    throw ApiError(results.status, getErrorOrWarningMessages(results))
                }
                if (results.value == null) {
                    warn(
                        "Failed to Add WorkOrder Equipment Costs returned null value." +
                            " Warning: ${results.warningMessages}",
                    )
                }
                results.value as List<WorkOrderEquipmentCost>? ?: listOf()
            } catch (e: Exception) {
                errorLog(message = "error updating WorkOrder Equipment Costs to pelnetix", e)
                listOf()
            }
        }
    }

    /**
     * To delete work order Equipment costs
     * @return the delete result per equipment cost id, or an empty map on failure
     */
    override suspend fun deleteWorkOrderEquipmentCosts(equipmentCostIds: List<Int>): Map<Int, Boolean> {
        return try {
            getPelnetixApi().getEquipmentCost().deleteWorkOrderCosts(
                com.welvavex.kmp.pelnetix.api.models.equipmentcost.DeleteWorkOrderCostsApiRequest(
                    EquipmentCostIds = equipmentCostIds,
                ),
            )
        } catch (e: Exception) {
            errorLog(message = "Exception Updating WorkOrder Equipment Costs to pelnetix", e)
            // Same early return as the labor delete, so the status check is skipped when the
            // request throws.
            return mapOf()
        }.let { results ->
            try {
                if (results.status != 0) {
                    errorLog(
                        "Failed to delete WorkOrder Equipment " +
                            "costs. Error Code = ${results.errorMessages}",
                    )
                    throw ApiError(results.status, getErrorOrWarningMessages(results))
                }
                if (results.value == null) {
                    warn(
                        "Failed to delete WorkOrder Equipment Costs returned null value." +
                            " Warning: ${results.warningMessages}",
                    )
                }
                results.value ?: mapOf()
            } catch (e: Exception) {
                errorLog(message = "Exception Updating WorkOrder Equipment Costs to pelnetix", e)
                mapOf()
            }
        }
    }
}
