package com.welvavex.data.sync.cityworkssync

import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.AddWorkOrderMaterialCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.WorkOrderMaterialCost
import com.welvavex.kmp.pelnetix.api.models.materialcost.DeleteWorkOrderCostsApiRequest
import com.welvavex.kmp.pelnetix.api.models.materialcost.WorkOrderCostsByWorkOrderApiRequest
import com.welvavex.kmp.pelnetix.api.models.workorder.CustomFieldsApiRequest
import com.welvavex.kmp.pelnetix.api.models.workorder.WOCustField
import com.welvavex.kmp.pelnetix.api.models.workorder.entities.WorkOrderEntities
import com.welvavex.kmp.pelnetix.api.models.workorder.entities.WorkOrderEntity
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.warn

/**
 * Every call follows one pattern, with status 0 meaning success. The fetch methods rethrow both
 * transport failures and non-zero statuses. The add and delete methods log them and return an
 * empty result instead, so their callers cannot tell a failure from an empty answer.
 */
class PelnetixService : PelnetixServiceInterface, DbClient {

    override suspend fun fetchWorkOrderMaterialCost(workOrderIds: List<String>): List<WorkOrderMaterialCost> {
        try {
            pelnetixApi.materialCost.workOrderCostsByWorkOrder(
                WorkOrderCostsByWorkOrderApiRequest(
                    workOrderIds = workOrderIds
                )
            )
        } catch (e: Exception) {
            errorLog("error fetching WorkOrder Material Costs By Workorder Ids services from pelnetix", e)
            throw e
        }.run {
            try {
                // Any status other than 0 is handled as a failure, whatever its value.
                when (status) {
                    0 -> {
                        if (value == null) {
                            warn(message = "Fetching WorkOrder Material Costs By Workorder Ids Request returned null value. Warning: ${this.warningMessages}")
                        }
                    }

                    else -> {
                        errorLog(message = "Fetching WorkOrder Material Costs By Workorder Ids Request has failed. Error Code = ${this.errorMessages}")
                        // The catch below logs this a second time and rethrows it, so callers of
                        // this fetch receive an ApiError for a non-zero status.
                        throw ApiError(status, getErrorOrWarningMessages(this))
                    }
                }
                // With status 0 and a null value the caller gets an empty list, not an error, and
                // only the warning records it.
                return value ?: emptyList()
            } catch (e: Exception) {
                errorLog("error fetching WorkOrder Material Costs By Workorder Ids services from pelnetix", e)
                throw e
            }
        }
    }
    override suspend fun addWorkOrderMaterialCosts(addWorkOrderMaterialCost: AddWorkOrderMaterialCost): List<WorkOrderMaterialCost> {
        return try {
            pelnetixApi.materialCost.addWorkOrderCosts(addWorkOrderMaterialCost)
        } catch (e: Exception) {
            errorLog("error updating WorkOrder Material Costs to pelnetix", e)
            // This return leaves the whole function, so the status check in the run block is
            // skipped when the call itself throws.
            return emptyList()
        }.run {
            try {
                when (status) {
                    0 -> {
                        if (value == null) {
                            warn(message = "Failed to add WorkOrder Material Costs returned null value. Warning: ${this.warningMessages}")
                        }
                    }

                    else -> {
                        errorLog(message = "Failed to add WorkOrder Material costs. Error Code = ${this.errorMessages}")
                        // Thrown only to reach the catch below, which turns any non-zero status
                        // into an empty list for the caller.
                        throw ApiError(status, getErrorOrWarningMessages(this))
                    }
                }
                return value ?: emptyList()
            } catch (e: Exception) {
                errorLog("error updating WorkOrder Material Costs to pelnetix", e)
                // A failed add and a successful add that returned no costs look the same to the
                // caller.
                emptyList()
            }
        }
    }
    override suspend fun deleteWorkOrderMaterialCosts(materialCostIds: List<Int>): Map<Int, Boolean> {
        return try {
            pelnetixApi.materialCost.deleteWorkOrderCosts(
                DeleteWorkOrderCostsApiRequest(
                    materialCostIds = materialCostIds
                )
            )
        } catch (e: Exception) {
            errorLog("error deleting WorkOrder Material Costs to pelnetix", e)
            // This return leaves the whole function, so the status check in the run block is
            // skipped when the call itself throws.
            return emptyMap()
        }.run {
            try {
                when (status) {
                    0 -> {
                        if (value == null) {
                            warn(message = "Failed to delete WorkOrder Material Costs returned null value. Warning: ${this.warningMessages}")
                        }
                    }

                    else -> {
                        errorLog(message = "Failed to delete WorkOrder Material costs. Error Code = ${this.errorMessages}")
                        // Caught below and turned into an empty map, so an empty map means no
                        // result was received, not that each id failed.
                        throw ApiError(status, getErrorOrWarningMessages(this))
                    }
                }
                return value ?: emptyMap()
            } catch (e: Exception) {
                errorLog("error deleting WorkOrder Material Costs to pelnetix", e)
                emptyMap()
            }
        }
    }

    /**
     * Fetches the custom fields for a list of WorkOrder IDs from Pelnetix.
     */
    override suspend fun fetchWorkOrderCustomFields(workOrderSids: List<Long>): Map<String, List<WOCustField>> {
        try {
            // The request takes the ids as strings, so each Long is converted with toString, for
            // example 42 becomes "42".
            pelnetixApi.workOrder.customFields(
                CustomFieldsApiRequest(
                    workOrderSids.map { it.toString() }
                )
            )
        } catch (e: Exception) {
            errorLog("error fetching WorkOrder Custom Fields By Workorder Ids services from pelnetix", e)
            throw e
        }.run {
            try {
                when (status) {
                    0 -> {
                        if (value == null) {
                            warn(message = "Fetching WorkOrder Custom Fields By Workorder Ids Request returned null value. Warning: ${this.warningMessages}")
                        }
                    }

                    else -> {
                        errorLog(message = "Fetching WorkOrder Custom Fields By Workorder Ids Request has failed. Error Code = ${this.errorMessages}")
                        throw ApiError(status, getErrorOrWarningMessages(this))
                    }
                }
                // With status 0 and a null value the caller gets an empty map, and only the
                // warning records it.
                return value ?: emptyMap()
            } catch (e: Exception) {
                errorLog("error fetching WorkOrder Custom Fields By Workorder Ids services from pelnetix", e)
                throw e
            }
        }
    }

    override suspend fun fetchWorkOrderEntitiesByWorkOrderIds(workOrderSids: List<Long>, getGisData: Boolean): List<WorkOrderEntity> {
        return try {
            pelnetixApi.workOrder.entities(
                WorkOrderEntities(
                    workOrderSids = workOrderSids,
                    getGisData = getGisData
                )
            )
        } catch (e: Exception) {
            errorLog("error fetching WorkOrder Entities By Workorder Ids services from pelnetix", e)
            throw e
        }.run {
            try {
                when (status) {
                    0 -> {
                        if (value == null) {
                            warn(message = "Fetching WorkOrder Entities By Workorder Ids Request returned null value. Warning: ${this.warningMessages}")
                        }
                    }

                    else -> {
                        errorLog(message = "Fetching WorkOrder Entities By Workorder Ids Request has failed. Error Code = ${this.errorMessages}")
                        throw ApiError(status, getErrorOrWarningMessages(this))
                    }
                }
                return value ?: emptyList()
            } catch (e: Exception) {
                errorLog("error fetching WorkOrder Entities By Workorder Ids services from pelnetix", e)
                throw e
            }
        }
    }

}
