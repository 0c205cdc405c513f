package com.welvavex.data.sync.cityworkssync

import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.models.AllLayersRequest
import com.welvavex.kmp.pelnetix.api.models.GISLayer
import com.welvavex.kmp.pelnetix.api.models.SimpleGisServiceInfo
import com.welvavex.kmp.pelnetix.api.models.WorkOrderBase
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.WorkOrderLaborCost
import com.welvavex.kmp.pelnetix.api.models.laborcost.WorkOrderCostsByWorkOrderApiRequest
import com.welvavex.kmp.pelnetix.api.models.workorder.ByIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.workorder.InstructionsByWorkOrderIdsApiRequest
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import com.welvavex.kmp.util.warn

/**
 * Each fetch treats status 0 as success. Any other status is logged and thrown as ApiError with
 * that status. A successful call with a null value yields an empty result and only a warning.
 */
class PelnetixService : PelnetixServiceInterface, DbClient {

    override suspend fun fetchMapConfigForUser(): List<SimpleGisServiceInfo> {
        try {
            val result = getPelnetixApi().getMapService().user()
            if (result.status != 0) {
                errorLog("Fetching Map config for user has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            } else if (result.value == null) {
                warn("Fetching Map config for user returned null value. Warning: ${result.warningMessages}")
            }

            // A null value with status 0 is not an error, so callers get an empty list.
            return result.value ?: emptyList()
        } catch (e: Exception) {
            errorLog("Exception fetching Map config for user from pelnetix", e)
            // The exception is rethrown after logging, so an ApiError from the status check is
            // logged twice: once with its error messages and once here with the exception.
            throw e
        }
    }

    // Failures are logged and reported as an empty layer list.
    override suspend fun fetchAllLayersForService(service: String): List<GISLayer> {
        try {
            val gisApi = getPelnetixApi().getGisApi()
            val result = gisApi.allLayers(AllLayersRequest(service))
            if (result.status != 0) {
                errorLog("Fetching AllLayers For Service has failed. Error Code = ${result.errorMessages}")
                // This ApiError is caught by the handler below, so a failed status also ends as an
                // empty list and never reaches the caller.
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            } else if (result.value == null) {
                warn("Fetching AllLayers For Service returned null value. Warning: ${result.warningMessages}")
                return emptyList()
            } else if (result.value?.isEmpty() == true) {
                warn("Fetching AllLayers For Service returned zero layers.")
            } else {
                info("Fetching AllLayers For Service returned ${result.value?.size} layers.")
            }

            return result.value ?: emptyList()
        } catch (e: Exception) {
            errorLog("Exception fetching AllLayers For Service from pelnetix", e)
            // Every exception, including the API call failing outright, stops here, so callers
            // cannot tell a failure from a service with no layers.
            return emptyList()
        }
    }

    override suspend fun fetchWorkOrderByIds(workOrderIds: List<String>): List<WorkOrderBase> {
        try {
            val api = getPelnetixApi().getWorkOrder()
            val result = api.byIds(ByIdsApiRequest(workOrderIds))

            if (result.status != 0) {
                errorLog("Fetching WorkOrder By Ids Request has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            } else if (result.value == null) {
                warn("Fetching Workorder By Ids Request returned null value. Warning: ${result.warningMessages}")
            }

            return result.value ?: emptyList()
        } catch (e: Exception) {
            errorLog("error fetching Workorder By Ids services from pelnetix", e)
            throw e
        }
    }

    override suspend fun fetchWorkOrderInstructions(workOrderIds: List<String>): Map<String, String> {
        try {
            val api = getPelnetixApi().getWorkOrder()
            val result = api.instructionsByWorkOrderIds(InstructionsByWorkOrderIdsApiRequest(workOrderIds))

            if (result.status != 0) {
                errorLog("Fetching Instructions By Workorder Ids Request has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            } else if (result.value == null) {
                warn("Fetching Instructions By Workorder Ids Request returned null value. Warning: ${result.warningMessages}")
            }

            // A null value gives an empty map, so callers see no instructions rather than a
            // failure.
            return result.value ?: emptyMap()
        } catch (e: Exception) {
            errorLog("error fetching Instructions By Workorder Ids services from pelnetix", e)
            throw e
        }
    }

    override suspend fun fetchWorkOrderLaborCosts(workOrderIds: List<String>): List<WorkOrderLaborCost> {
        try {
            val api = getPelnetixApi().getLaborCost()
            val result = api.workOrderCostsByWorkOrder(
                WorkOrderCostsByWorkOrderApiRequest(
                    workOrderIds = workOrderIds
                )
            )

            if (result.status != 0) {
                errorLog("Fetching WorkOrder Labor Costs By Workorder Ids Request has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            } else if (result.value == null) {
                warn("Fetching WorkOrder Labor Costs By Workorder Ids Request returned null value. Warning: ${result.warningMessages}")
            }

            return result.value ?: emptyList()
        } catch (e: Exception) {
            errorLog("error fetching WorkOrder Labor Costs By Workorder Ids services from pelnetix", e)
            throw e
        }
    }
}
