package com.welvavex.data.sync.cityworkssync

import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.models.attachment.WOAttachment
import com.welvavex.kmp.pelnetix.api.models.attachment.WorkOrderAttachmentsApiRequest
import com.welvavex.kmp.pelnetix.api.models.costs.request.AddRequestEquipmentCost
import com.welvavex.kmp.pelnetix.api.models.costs.request.RequestEquipmentCost
import com.welvavex.kmp.pelnetix.api.models.equipmentcost.DeleteRequestCostsApiRequest
import com.welvavex.kmp.pelnetix.api.models.equipmentcost.RequestCostsByRequestApiRequest
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.warn

/**
 * Each call maps the Pelnetix status and a null value onto an empty result, a warning or an
 * ApiError.
 */
class PelnetixService : PelnetixServiceInterface, DbClient {

    override suspend fun addRequestEquipmentCosts(
        addRequestEquipmentCost: AddRequestEquipmentCost
    ): List<RequestEquipmentCost> {
        // Every failure, including the ApiError thrown below for a non-zero status, is caught and
        // logged here. Callers then get an empty list, which looks the same as having no costs.
        try {
            val result = getPelnetixApi().equipmentCost.addRequestCosts(
                payload = addRequestEquipmentCost
            )
            // Only a status of 0 counts as success; any other status becomes an ApiError carrying
            // the server's messages.
            if (result.status != 0) {
                val errorCode = result.errorMessages
                errorLog("Failed to update Request Equipment costs. Error Code = $errorCode")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            // Success with a null value is not treated as an error: it is logged as a warning and
            // returned as empty.
            if (result.value == null) {
                warn(message = "Failed to update Request Equipment costs returned null value. Warning: ${result.warningMessages}")
            }
            return result.value ?: listOf()
        } catch (e: Exception) {
            errorLog("Exception Updating Request Equipment Costs to pelnetix", e)
            return listOf()
        }
    }

    override suspend fun deleteRequestEquipmentCosts(equipmentCostIds: List<Int>): Map<Int, Boolean> {
        // As with adding, every error ends as an empty map rather than an exception.
        try {
            val result = getPelnetixApi().equipmentCost.deleteRequestCosts(
                payload = DeleteRequestCostsApiRequest(equipmentCostIds)
            )
            if (result.status != 0) {
                val errorCode = result.errorMessages
                errorLog("Failed to delete Request Equipment costs. Error Code = $errorCode")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            if (result.value == null) {
                warn(message = "Failed to delete Request Equipment costs returned null value. Warning: ${result.warningMessages}")
            }
            return result.value ?: mapOf()
        } catch (e: Exception) {
            errorLog("Exception Updating Request Equipment Costs to pelnetix", e)
            return mapOf()
        }
    }

    override suspend fun fetchRequestEquipmentCosts(requestIds: List<Int>): List<RequestEquipmentCost> {
        // Unlike add and delete, this method rethrows after logging, so the ApiError for a
        // non-zero status reaches the caller.
        try {
            val result = getPelnetixApi().equipmentCost.requestCostsByRequest(
                payload = RequestCostsByRequestApiRequest(returnFullObject = false, requestIds =  requestIds)
            )
            if (result.status != 0) {
                val errorCode = result.errorMessages
                errorLog("Fetching Request Equipment Costs Request has failed. Error Code = $errorCode")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            if (result.value == null) {
                warn(message = "Fetching Request Equipment Costs Request returned null value. Warning: ${result.warningMessages}")
            }
            return result.value ?: listOf()
        } catch (e: Exception) {
            errorLog("Exception fetching Request Equipment Costs services from pelnetix", e)
            throw e
        }
    }

    override suspend fun fetchWorkOrderAttachments(workOrderIds: List<String>): List<WOAttachment> {
        // An empty id list returns an empty list at once, with a warning but no API call and no
        // error.
        if (workOrderIds.isEmpty()) {
            warn(message = "Fetching WorkOrder Attachments Request can't be performed with empty workOrderIds.")
            return listOf()
        }
        // Errors here are logged and rethrown, as in fetchRequestEquipmentCosts.
        try {
            val result = getPelnetixApi().attachments.workOrderAttachments(
                payload = WorkOrderAttachmentsApiRequest(workOrderIds = workOrderIds)
            )
            if (result.status != 0) {
                val errorCode = result.errorMessages
                errorLog("Fetching WorkOrder Attachments Request has failed. Error Code = $errorCode")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            if (result.value == null) {
                warn(message = "Fetching WorkOrder Attachments Request returned null value. Warning: ${result.warningMessages}")
            }
            return result.value ?: listOf()
        } catch (e: Exception) {
            errorLog("Exception fetching WorkOrder Attachments services from pelnetix", e)
            throw e
        }
    }

}
