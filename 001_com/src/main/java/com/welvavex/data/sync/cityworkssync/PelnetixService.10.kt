package com.welvavex.data.sync.cityworkssync

import androidx.compose.runtime.internal.StabilityInferred
import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.AddInspectionEquipmentCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.AddInspectionLaborCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.InspectionEquipmentCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.InspectionLaborCost
import com.welvavex.kmp.pelnetix.api.models.laborcost.DeleteInspectionCostsApiRequest
import com.welvavex.kmp.pelnetix.api.models.laborcost.InspectionCostsByInspectionApiRequest
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.warn

// Suspend calls that fetch, add and delete inspection labor costs and inspection
// equipment costs against the Pelnetix API, logging and reporting failures.
@Suppress("ReturnCount")
@StabilityInferred(parameters = 0)
class PelnetixService(
) : PelnetixServiceInterface, DbClient {

    /**
     * Fetch failures reach the caller. A non-zero status is thrown as ApiError, caught below,
     * logged a second time and rethrown, so callers must handle the exception.
     */
    override suspend fun fetchInspectionLaborCosts(
        inspectionIds: List<Int>
    ): List<InspectionLaborCost> {
        try {
            return pelnetixApi.laborCost.run {
                val result = inspectionCostsByInspection(
                    InspectionCostsByInspectionApiRequest(inspectionIds)
                )
                // Only status 0 counts as success. Any other value stops here before the payload
                // is read.
                if (result.status != 0) {
                    errorLog("Fetching Inspection Labor Costs Request has failed. Error Code = ${result.errorMessages}")
                    throw ApiError(
                        result.status,
                        getErrorOrWarningMessages(result),
                    )
                }

                // A successful response with no value becomes an empty list, so callers cannot
                // tell a missing payload from an inspection with no costs.
                if (result.value == null) {
                    warn("Fetching Inspection Labor Costs Request returned null value. Warning: ${result.warningMessages}")
                }
                result.value ?: emptyList()
            }
        } catch (exception: Exception) {
            errorLog("Exception fetching Inspection Labor Costs services from pelnetix", exception)
            throw exception
        }
    }

    /**
     * Unlike the fetch calls, add failures never reach the caller. An ApiError or any other
     * exception ends in the catch below and yields an empty list.
     */
    override suspend fun addInspectionLaborCosts(
        addInspectionLaborCost: AddInspectionLaborCost
    ): List<InspectionLaborCost> {
        try {
            return pelnetixApi.laborCost.run {
                val result = addInspectionCosts(addInspectionLaborCost)
                if (result.status != 0) {
                    errorLog("Failed to update Inspection labor costs. Error Code = ${result.errorMessages}")
                    throw ApiError(
                        result.status,
                        getErrorOrWarningMessages(result),
                    )
                }

                if (result.value == null) {
                    warn("Failed to update Inspection labor costs returned null value. Warning: ${result.warningMessages}")
                }
                result.value ?: emptyList()
            }
        } catch (exception: Exception) {
            errorLog("Exception Updating Inspection Labor Costs to pelnetix", exception)
            // An empty list here means either a failure or no result. Nothing is rethrown.
            return emptyList()
        }
    }

    /**
     * Returns the map the API reports. On any failure, including a non-zero status, the result is
     * an empty map rather than an exception.
     */
    override suspend fun deleteInspectionLaborCosts(
        laborCostIds: List<Int>
    ): Map<Int, Boolean> {
        try {
            return pelnetixApi.laborCost.run {
                val result = deleteInspectionCosts(
                    DeleteInspectionCostsApiRequest(laborCostsIds = laborCostIds)
                )

                if (result.status != 0) {
                    errorLog("Failed to delete Inspection labor costs. Error Code = ${result.errorMessages}")
                    throw ApiError(
                        result.status,
                        getErrorOrWarningMessages(result),
                    )
                }

                if (result.value == null) {
                    warn("Failed to delete Inspection labor costs returned null value. Warning: ${result.warningMessages}")
                }
                // Because run is inline, this return exits deleteInspectionLaborCosts itself
                // rather than just the run block.
                return result.value ?: emptyMap()
            }
        } catch (exception: Exception) {
            errorLog("Exception Updating Inspection Labor Costs to pelnetix", exception)
            return emptyMap()
        }
    }

    /**
     * Same rules as fetchInspectionLaborCosts: errors are logged and rethrown, and a null value
     * becomes an empty list.
     */
    override suspend fun fetchInspectionEquipmentCosts(inspectionIds: List<Int>): List<InspectionEquipmentCost> {
        try {
            return pelnetixApi.equipmentCost.run {
                // The equipment request type comes from the equipmentcost package and takes an
                // extra leading flag, passed as false here. The labor request takes only the ids.
                val result = inspectionCostsByInspection(
                    com.welvavex.kmp.pelnetix.api.models.equipmentcost.InspectionCostsByInspectionApiRequest(
                        false,
                        inspectionIds
                    )
                )
                if (result.status != 0) {
                    errorLog("Fetching Inspection Equipment Costs Request has failed. Error Code = ${result.errorMessages}")
                    throw ApiError(
                        result.status,
                        getErrorOrWarningMessages(result),
                    )
                }

                if (result.value == null) {
                    warn("Fetching Inspection Equipment Costs Request returned null value. Warning: ${result.warningMessages}")
                }
                result.value ?: emptyList()
            }
        } catch (exception: Exception) {
            errorLog("Exception fetching Inspection Equipment Costs services from pelnetix", exception)
            throw exception
        }
    }

    /**
     * Follows addInspectionLaborCosts: any failure is logged and turned into an empty list.
     */
    override suspend fun addInspectionEquipmentCosts(
        addInspectionEquipmentCost: AddInspectionEquipmentCost
    ): List<InspectionEquipmentCost> {
        try {
            return pelnetixApi.equipmentCost.run {
                val result = addInspectionCosts(addInspectionEquipmentCost)
                if (result.status != 0) {
                    errorLog("Failed to update Inspection Equipment costs. Error Code = ${result.errorMessages}")
                    throw ApiError(
                        result.status,
                        getErrorOrWarningMessages(result),
                    )
                }

                if (result.value == null) {
                    warn("Failed to update Inspection Equipment costs returned null value. Warning: ${result.warningMessages}")
                }
                result.value ?: emptyList()
            }
        } catch (exception: Exception) {
            errorLog("Exception Updating Inspection Equipment Costs to pelnetix", exception)
            return emptyList()
        }
    }

    /**
     * Follows deleteInspectionLaborCosts: any failure yields an empty map and never an exception.
     */
    override suspend fun deleteInspectionEquipmentCosts(
        equipmentCostIds: List<Int>
    ): Map<Int, Boolean> {
        try {
            return pelnetixApi.equipmentCost.run {
                val result = deleteInspectionCosts(
                    com.welvavex.kmp.pelnetix.api.models.equipmentcost.DeleteInspectionCostsApiRequest(
                        equipmentCostIds
                    )
                )

                if (result.status != 0) {
                    errorLog("Failed to delete Inspection Equipment costs. Error Code = ${result.errorMessages}")
                    throw ApiError(
                        result.status,
                        getErrorOrWarningMessages(result),
                    )
                }

                if (result.value == null) {
                    warn("Failed to delete Inspection Equipment costs returned null value. Warning: ${result.warningMessages}")
                }
                return result.value ?: emptyMap()
            }
        } catch (exception: Exception) {
            errorLog("Exception Updating Inspection Equipment Costs to pelnetix", exception)
            return emptyMap()
        }
    }
}
