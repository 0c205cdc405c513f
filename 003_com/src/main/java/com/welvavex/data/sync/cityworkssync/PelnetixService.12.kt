/*
 * Connects the app's cost data to the Pelnetix API for inspection labor costs, inspection
 * equipment costs and service request labor costs. Every method follows one path: get the API
 * client from getPelnetixApi, build a request, await the call, check the result status, then
 * unwrap result.value. No state is kept between calls and no call order is required, because each
 * method asks for the client again. Failures leave the fetch methods as thrown exceptions but
 * leave the add and delete methods only as an empty collection.
 */
package com.welvavex.data.sync.cityworkssync

import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.AddInspectionEquipmentCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.InspectionEquipmentCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.RequestLaborCost
import com.welvavex.kmp.pelnetix.api.models.equipmentcost.InspectionCostsByInspectionApiRequest
import com.welvavex.kmp.pelnetix.api.models.laborcost.DeleteInspectionCostsApiRequest
import com.welvavex.kmp.pelnetix.api.models.laborcost.RequestCostsByRequestsApiRequest
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.warn

/**
 * Each method wraps one Pelnetix API call and treats any non-zero result status as failure. The
 * fetch methods pass failures on to the caller, while the add and delete methods log them and
 * return an empty result instead.
 */
class PelnetixService : PelnetixServiceInterface, DbClient {

    /**
     * Returns the server's map as is. An empty map means either a failed call or a null value, so
     * callers can't tell a failure from no result.
     */
    override suspend fun deleteInspectionLaborCosts(
        laborCostIds: List<Int>
    ): Map<Int, Boolean> {
        // The outer try covers getting the API and the network call itself. The inner try covers
        // the status check, so a non-zero status is handled by the inner catch rather than the
        // outer one.
        return try {
            val laborCostApiService = getPelnetixApi().laborCost
            val request = DeleteInspectionCostsApiRequest(
                laborCostIdList = laborCostIds
            )
            val result = laborCostApiService.deleteInspectionCosts(request)
            try {
                if (result.status != 0) {
                    errorLog("Failed to delete Inspection labor costs. Error Code = ${result.errorMessages}")
                    // Thrown only to be caught by the catch just below, which turns it into an
                    // empty map, so it never leaves this method. Example: status 3 logs the error,
                    // builds ApiError(3, ...), and the method then returns emptyMap().
                    throw ApiError(result.status, getErrorOrWarningMessages(result))
                }

                if (result.value == null) {
                    warn("Failed to delete Inspection labor costs returned null value. Warning: ${result.warningMessages}")
                }
                // Status 0 with a null value counts as success with nothing to report, and only a
                // warning is logged.
                result.value ?: emptyMap()
            } catch (e: Exception) {
                errorLog("Exception Updating Inspection Labor Costs to pelnetix", e)
                emptyMap()
            }
        } catch (e: Exception) {
            // Reached when getPelnetixApi or deleteInspectionCosts throws, for example on a
            // network failure.
            errorLog("Exception Updating Inspection Labor Costs to pelnetix", e)
            emptyMap()
        }
    }

    override suspend fun fetchInspectionEquipmentCosts(inspectionIds: List<Int>): List<InspectionEquipmentCost> {
        return try {
            val equipmentCostApi = getPelnetixApi().equipmentCost
            // Passes false as the first argument and the ids unchanged. An empty id list is still
            // sent, unlike fetchRequestLaborCosts, which stops early.
            val request = InspectionCostsByInspectionApiRequest(
                false,
                inspectionIds
            )
            val result = equipmentCostApi.inspectionCostsByInspection(request)
            try {
                if (result.status != 0) {
                    errorLog("Fetching Inspection Equipment Costs Request has failed. Error Code = ${result.errorMessages}")
                    throw ApiError(result.status, getErrorOrWarningMessages(result))
                }

                if (result.value == null) {
                    warn("Fetching Inspection Equipment Costs Request returned null value. Warning: ${result.warningMessages}")
                }
                result.value ?: emptyList()
            } catch (e: Exception) {
                errorLog("Exception fetching Inspection Equipment Costs services from pelnetix", e)
                // Rethrown, so the outer catch logs the same exception a second time and throws it
                // again. A non-zero status therefore reaches the caller as ApiError.
                throw e
            }
        } catch (e: Exception) {
            errorLog("Exception fetching Inspection Equipment Costs services from pelnetix", e)
            throw e
        }
    }

    /**
     * The cost object is sent unchanged, and the result is whatever list the server puts in
     * result.value.
     */
    override suspend fun addInspectionEquipmentCosts(
        addInspectionEquipmentCost: AddInspectionEquipmentCost
    ): List<InspectionEquipmentCost> {
        return try {
            val equipmentCostApi = getPelnetixApi().equipmentCost
            val result = equipmentCostApi.addInspectionCosts(addInspectionEquipmentCost)
            try {
                if (result.status != 0) {
                    errorLog(
                        "Failed to update Inspection Equipment costs. Error Code = ${result.errorMessages}"
                    )
                    throw ApiError(result.status, getErrorOrWarningMessages(result))
                }

                if (result.value == null) {
                    warn("Failed to update Inspection Equipment costs returned null value. Warning: ${result.warningMessages}")
                }
                result.value ?: emptyList()
            } catch (e: Exception) {
                errorLog("Exception Updating Inspection Equipment Costs to pelnetix", e)
                // Swallows ApiError as well as any other exception from the status check, so a
                // rejected add looks the same to callers as an add that returned nothing.
                emptyList()
            }
        } catch (e: Exception) {
            errorLog("Exception Updating Inspection Equipment Costs to pelnetix", e)
            emptyList()
        }
    }

    override suspend fun deleteInspectionEquipmentCosts(
        equipmentCostIds: List<Int>
    ): Map<Int, Boolean> {
        return try {
            val equipmentCostApi = getPelnetixApi().equipmentCost
            // Fully qualified because the labor cost DeleteInspectionCostsApiRequest imported
            // above has the same simple name.
            val requestBody =
                com.welvavex.kmp.pelnetix.api.models.equipmentcost.DeleteInspectionCostsApiRequest(equipmentCostIdList = equipmentCostIds)
            val result = equipmentCostApi.deleteInspectionCosts(requestBody)
            try {
                if (result.status != 0) {
                    errorLog(
                        "Failed to delete Inspection Equipment costs. Error Code = ${result.errorMessages}"
                    )
                    throw ApiError(result.status, getErrorOrWarningMessages(result))
                }
                if (result.value == null) {
                    warn("Failed to delete Inspection Equipment costs returned null value. Warning: ${result.warningMessages}")
                }
                result.value ?: emptyMap()
            } catch (e: Exception) {
                errorLog("Exception Updating Inspection Equipment Costs to pelnetix", e)
                emptyMap()
            }
        } catch (e: Exception) {
            errorLog("Exception Updating Inspection Equipment Costs to pelnetix", e)
            emptyMap()
        }
    }

    /**
     * Unlike the other methods, this one checks its input before touching the API.
     */
    override suspend fun fetchRequestLaborCosts(
        requestIds: List<Int>
    ): List<RequestLaborCost> {
        // Empty ids return an empty list without any network call and without throwing, even
        // though this method rethrows its other failures.
        if (requestIds.isEmpty()) {
            warn("Fetching Service Request Labor Costs Request can't be performed with empty requestIds.")
            return emptyList()
        }
        return try {
            val laborCostApiService = getPelnetixApi().laborCost
            val requestBody =
                RequestCostsByRequestsApiRequest(requestIdList = requestIds)
            val result = laborCostApiService.requestCostsByRequest(requestBody)
            try {
                if (result.status != 0) {
                    errorLog("Fetching Service Request Labor Costs Request has failed. Error Code = ${result.errorMessages}")
                    throw ApiError(result.status, getErrorOrWarningMessages(result))
                }
                if (result.value == null) {
                    warn("Fetching Service Request Labor Costs Request returned null value. Warning: ${result.warningMessages}")
                }
                result.value ?: emptyList()
            } catch (e: Exception) {
                errorLog("Exception Service Request Labor Costs to pelnetix", e)
                // Same double log and rethrow as in fetchInspectionEquipmentCosts, so the caller
                // gets the original exception or ApiError.
                throw e
            }
        } catch (e: Exception) {
            errorLog("Exception Service Request Labor Costs to pelnetix", e)
            throw e
        }
    }

}
