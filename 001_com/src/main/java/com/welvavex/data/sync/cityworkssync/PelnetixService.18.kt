package com.welvavex.data.sync.cityworkssync

import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.ApiResponse
import com.welvavex.kmp.pelnetix.api.models.CodeDesc
import com.welvavex.kmp.pelnetix.api.models.InspectionBase
import com.welvavex.kmp.pelnetix.api.models.inspection.CreateInspection
import com.welvavex.kmp.pelnetix.api.models.inspection.CreateInspectionFromInspection
import com.welvavex.kmp.pelnetix.api.models.inspection.CreateInspectionFromWorkOrder
import com.welvavex.kmp.pelnetix.api.models.storeroom.StockApiRequest
import com.welvavex.kmp.pelnetix.api.models.storeroom.StoreroomsApiRequest
import com.welvavex.kmp.pelnetix.api.models.workorder.storeroom.StorermStock
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.warn

/**
 * Wraps Pelnetix storeroom and inspection calls. Status 0 means success; failures are logged and
 * turned into a return value rather than rethrown.
 */
class PelnetixService : PelnetixServiceInterface, DbClient {

    override suspend fun downloadStoreroomDetails(): List<CodeDesc>? {
        return try {
            val result = getPelnetixApi().getStoreroom().storerooms(StoreroomsApiRequest(true, null, null, true))
            if (result.status != 0) {
                errorLog("Storeroom details Request has failed. Error Code = ${result.errorMessages}")
                // This throw lands in the catch below, so a failed status ends as null, the same
                // as a null value on success; callers cannot tell the two apart.
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }

            // A successful status with no value is only logged, and null is still returned.
            if (result.value == null) {
                warn("Storeroom details Request returned null value. Warning: ${result.warningMessages}")
            }
            result.value
        } catch (e: Exception) {
            errorLog("Exception fetching Storeroom details from pelnetix", e)
            null
        }

    }

    override suspend fun downloadStockForStoreroom(storeroom: String): List<StorermStock>? {
        return try {
            val result = getPelnetixApi().getStoreroom().stock(StockApiRequest(storeroom = storeroom))
            if (result.status != 0) {
                errorLog("Stock details Request has failed. Error Code = ${result.errorMessages}")
                // As above, this is caught locally and the method returns null.
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }

            if (result.value == null) {
                warn("Stock details Request returned null value. Warning: ${result.warningMessages}")
            }
            result.value
        } catch (e: Exception) {
            errorLog("Exception fetching Storeroom details from pelnetix", e)
            null
        }

    }

    override suspend fun createInspection(inspection: CreateInspection): ApiResponse<InspectionBase?> {
        return runCatching {
            getPelnetixApi().getInspection().create(inspection)
        }.mapCatching { result ->
            if (result.status != 0) {
                errorLog("Creating Inspection has failed. Error Code = ${result.errorMessages}")
                // Caught by getOrElse, which replaces this response: the server's status and
                // messages are dropped and the caller sees status 1 instead.
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }

            if (result.value == null) {
                warn("Unable to create inspection returned with value null. Warning: ${result.warningMessages}")
            }
            // Returned even when value is null, so status 0 does not promise that an inspection
            // was created.
            result
        }.getOrElse {
            errorLog("error Creating Inspection service from pelnetix", it)
            // Fresh response with status 1 and no value; any non-zero status marks failure,
            // matching the check above.
            ApiResponse<InspectionBase>().apply {
                status = 1
            }
        }
    }

    override suspend fun createInspectionFromParent(inspection: CreateInspectionFromInspection): ApiResponse<InspectionBase?> {
        return runCatching {
            getPelnetixApi().getInspection().createFromParent(inspection)
        }.mapCatching { result ->
            if (result.status != 0) {
                errorLog("Creating Inspection from Parent has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }

            if (result.value == null) {
                warn("Unable to create inspection from Parent returned with value null. Warning: ${result.warningMessages}")
            }
            result
        }.getOrElse {
            errorLog("error Creating Inspection from Parent service from pelnetix", it)
            ApiResponse<InspectionBase>().apply {
                status = 1
            }
        }
    }

    override suspend fun createInspectionFromWorkOrder(inspection: CreateInspectionFromWorkOrder): ApiResponse<InspectionBase?> {
        return runCatching {
            getPelnetixApi().getInspection().createFromWorkOrder(inspection)
        }.mapCatching { result ->
            if (result.status != 0) {
                errorLog("Creating Inspection from WorkOrder has failed. Error Code = ${result.errorMessages}")
                // Same handling as createInspection: any failure becomes a status 1 response.
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }

            if (result.value == null) {
                warn("Unable to create inspection from WorkOrder returned with value null. Warning: ${result.warningMessages}")
            }
            result
        }.getOrElse {
            errorLog("error Creating Inspection from Workorder service from pelnetix", it)
            ApiResponse<InspectionBase>().apply {
                status = 1
            }
        }
    }

}
