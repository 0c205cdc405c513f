/*
 * Wraps five remote calls made through getPelnetixApi(): saved queries, the user's map services, a
 * service's GIS layers, work orders by id and their instructions. Each response becomes a plain
 * list or map. Every method follows the same order: build the request, call the API, throw
 * ApiError on a nonzero status, warn when value is null, then return value or an empty collection.
 * savedQueries and fetchAllLayersForService log any exception and return an empty list. The other
 * three log it and rethrow. The class declares no fields of its own.
 */
package com.welvavex.data.sync.cityworkssync

import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.models.AllLayersRequest
import com.welvavex.kmp.pelnetix.api.models.GISLayer
import com.welvavex.kmp.pelnetix.api.models.SimpleGisServiceInfo
import com.welvavex.kmp.pelnetix.api.models.WorkOrderBase
import com.welvavex.kmp.pelnetix.api.models.query.SavedQueriesApiRequest
import com.welvavex.kmp.pelnetix.api.models.query.SavedQuery
import com.welvavex.kmp.pelnetix.api.models.workorder.ByIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.workorder.InstructionsByWorkOrderIdsApiRequest
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import com.welvavex.kmp.util.warn

class PelnetixService : PelnetixServiceInterface, DbClient {
    override suspend fun savedQueries(
        createdOnly: Boolean,
        includeQuery: Boolean,
        queryTypes: List<String>,
        isGisQuery: Boolean
    ): List<SavedQuery> {
        return try {
            // isGisQuery only decides whether includeDomains is forced to false; every other
            // argument, including includeFields = true, is the same in both branches.
            val request = if (isGisQuery) {
                SavedQueriesApiRequest(
                    includeQuery = includeQuery,
                    createdOnly = createdOnly,
                    includeDomains = false,
                    queryTypes = queryTypes,
                    includeFields = true
                )
            } else {
                // Leaves the third argument at its default value
                SavedQueriesApiRequest(
                    includeQuery = includeQuery,
                    createdOnly = createdOnly,
                    queryTypes = queryTypes,
                    includeFields = true
                )
            }
            val result = getPelnetixApi().query.savedQueries(request)
            // Any status other than 0 counts as failure; the ApiError thrown here is caught just
            // below, so callers of savedQueries get an empty list instead of the error.
            if (result.status != 0) {
                errorLog("Fetching Saved Queries Request has failed. Error Code = ${result.message}")
                throw ApiError(result.status, result.getErrorOrWarningMessages())
            }

            // The elvis calls warn only for its logging side effect when value is null; the
            // expression's result is discarded.
            result.value ?: warn("Fetching Saved Queries Request returned null value. Warning: ${result.warningMessages}")
            result.value ?: listOf()
        } catch (e: Exception) {
            errorLog("Exception fetching Saved Queries services from pelnetix", e)
            // Every exception, whether from the request, the API call or the status check, ends
            // here as an empty list.
            listOf()
        }
    }

    override suspend fun fetchMapConfigForUser(): List<SimpleGisServiceInfo> {
        return try {
            val result = getPelnetixApi().mapService.user()
            if (result.status != 0) {
                errorLog("Fetching Map config for user has failed. Error Code = ${result.errorMessages}")
                // This ApiError reaches the catch below, which logs it again and rethrows it to
                // the caller.
                throw ApiError(result.status, result.getErrorOrWarningMessages())
            }
            result.value ?: warn("Fetching Map config for user returned null value. Warning: ${result.warningMessages}")
            // The return inside try exits the function directly, so the outer return only ever
            // sees this value.
            return result.value ?: listOf()
        } catch (e: Exception) {
            errorLog("Exception fetching Map config for user from pelnetix", e)
            throw e
        }
    }

    override suspend fun fetchAllLayersForService(service: String): List<GISLayer> {
        return try {
            val result = getPelnetixApi().gisApi.allLayers(
                AllLayersRequest(
                    service = service,
                    includeSymbology = true
                )
            )
            if (result.status != 0) {
                errorLog("Fetching AllLayers For Service has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, result.getErrorOrWarningMessages())
            }
            result.value ?: warn("Fetching AllLayers For Service returned null value. Warning: ${result.warningMessages}")
            // The two safe-call checks split a non-null value into empty, which is a warning, and
            // non-empty, which is info with its size; a list of 12 layers logs "returned 12
            // layers.". A null value matches neither branch and was already warned above.
            if (result.value?.isEmpty() == true) {
                warn("Fetching AllLayers For Service returned zero layers.")
            } else if (result.value?.isEmpty() == false) {
                info("Fetching AllLayers For Service returned ${result.value?.size} layers.")
            }
            result.value ?: listOf()
        } catch (e: Exception) {
            errorLog("Exception fetching AllLayers For Service from pelnetix", e)
            // Unlike fetchMapConfigForUser, failures here are not rethrown, so callers cannot tell
            // an error from a service with no layers.
            listOf()
        }
    }

    override suspend fun fetchWorkOrderByIds(workOrderIds: List<String>): List<WorkOrderBase> {
        return try {
            // The ids are passed to the request unchanged, with no filtering or deduplication
            // here.
            val result = getPelnetixApi().workOrder.byIds(ByIdsApiRequest(workOrderIds))
            if (result.status != 0) {
                errorLog("Fetching WorkOrder By Ids Request has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, result.getErrorOrWarningMessages())
            }
            result.value ?: warn("Fetching Workorder By Ids Request returned null value. Warning: ${result.warningMessages}")
            return result.value ?: listOf()
        } catch (e: Exception) {
            errorLog("error fetching Workorder By Ids services from pelnetix", e)
            // Rethrowing keeps ApiError and any other exception visible to the caller after
            // logging.
            throw e
        }
    }

    override suspend fun fetchWorkOrderInstructions(workOrderIds: List<String>): Map<String, String?> {
        return try {
            val result = getPelnetixApi().workOrder.instructionsByWorkOrderIds(
                InstructionsByWorkOrderIdsApiRequest(
                    workOrderIds
                )
            )
            if (result.status != 0) {
                errorLog("Fetching Instructions By Workorder Ids Request has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, result.getErrorOrWarningMessages())
            }
            result.value ?: warn("Fetching Instructions By Workorder Ids Request returned null value. Warning: ${result.warningMessages}")
            // A null value yields an empty map; entries in a returned map may still hold null
            // strings, as the return type allows.
            return result.value ?: mapOf()
        } catch (e: Exception) {
            errorLog("error fetching Instructions By Workorder Ids services from pelnetix", e)
            throw e
        }
    }

}
