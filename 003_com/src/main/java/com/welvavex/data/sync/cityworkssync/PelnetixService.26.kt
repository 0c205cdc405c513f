/*
 * Wraps calls to the remote API returned by getPelnetixApi() that query, update and move service
 * requests and add or delete equipment costs on a request. Every method follows the same path: it
 * sends the request, treats any nonzero status as failure by throwing ApiError built from
 * getErrorOrWarningMessages, logs a warning when the response value is null, and then returns.
 * They differ in how failures reach the caller. The query rethrows, update and move return a
 * failed Result, and the cost methods log the failure and return an empty list or map. The class
 * keeps no state between calls.
 */
package com.welvavex.data.sync.cityworkssync

import androidx.compose.runtime.internal.StabilityInferred
import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.ApiResponse
import com.welvavex.kmp.pelnetix.api.models.GISPoint
import com.welvavex.kmp.pelnetix.api.models.RequestBase
import com.welvavex.kmp.pelnetix.api.models.costs.request.AddRequestEquipmentCost
import com.welvavex.kmp.pelnetix.api.models.costs.request.RequestEquipmentCost
import com.welvavex.kmp.pelnetix.api.models.equipmentcost.DeleteRequestCostsApiRequest
import com.welvavex.kmp.pelnetix.api.models.query.QueryResult
import com.welvavex.kmp.pelnetix.api.models.query.ServiceRequestQueryApiRequest
import com.welvavex.kmp.pelnetix.api.models.query.ServiceRequestQueryResult
import com.welvavex.kmp.pelnetix.api.models.servicerequest.MoveServiceRequestApiRequest
import com.welvavex.kmp.pelnetix.api.models.servicerequest.create.UpdateServiceRequest
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.warn

@StabilityInferred(parameters = 0)
class PelnetixService : PelnetixServiceInterface, DbClient {

    /**
     * Queries the service requests submitted to the given id whose status is one of the given statuses.
     */
    override suspend fun fetchDefaultServiceRequestQueryResponse(submitToId : Int, statusList : List<String>) : QueryResult<ServiceRequestQueryResult>{
        val result = try {
            // Builds the SQL-like list: ('a','b','c')
            var equippedCondition = "("
            // Joins the statuses into a quoted, comma-separated list in parentheses; for example,
            // ["Open","Closed"] gives ('Open','Closed'). The last element closes the parenthesis,
            // so an empty statusList leaves the string as a lone "(".
            statusList.forEachIndexed { index, status ->
                if (index == statusList.size - 1) {
                    equippedCondition += "'$status')"
                }else{
                    equippedCondition += "'$status',"
                }
            }
            val query = getPelnetixApi().query
            // Asks for only the first page of up to 1000 rows, sorted by RequestId in ascending
            // order, so any matches past that are not returned by this call.
            val requestBody = ServiceRequestQueryApiRequest(
                query = "ServiceRequest(SubmitToSid= $submitToId AND Status IN $equippedCondition)",
                resourceRequest = "",
                orderBy =	"RequestId" ,
                descending =	false ,
                pageNumber = 1,
                rows =	1000)
            query.query(requestBody)
        }
        catch (e: Exception) {
            errorLog("Exception fetching Default Inspection Query services from pelnetix", e)
            // Transport or API-layer exceptions are logged and then rethrown, so the caller sees
            // the original exception rather than an empty result.
            throw e
        }
        try {
            // A status of 0 counts as success. The ApiError thrown here is caught by the catch
            // block just below, which logs it a second time and rethrows it.
            if (result.status != 0) {
                errorLog("Default Inspection Query Request has failed. Error Code = ${result.errorMessages}")
                throw ApiError(
                    status = result.status,
                    messages = getErrorOrWarningMessages(result)
                )
            }
            if (result.value == null) {
                warn("Default Inspection Query Request returned null value. Warning: ${result.warningMessages}")
            }
            // A successful response with a null value becomes an empty QueryResult instead of an
            // error.
            return result.value ?: QueryResult()
        }
        catch (e: Exception) {
            errorLog("Exception fetching Default Inspection Query services from pelnetix", e)
            throw e
        }
    }
    /**
     * update Service Request
     */
    override suspend fun updateServiceRequest(serviceRequest : UpdateServiceRequest) : Result<ApiResponse<RequestBase>> =
        runCatching {
            // runCatching turns both exceptions from the call and the ApiError below into a failed
            // Result. onFailure logs the failure and passes the same Result through unchanged.
            val result = getPelnetixApi().serviceRequest.update(serviceRequest)
            if (result.status != 0) {
                errorLog("Updating Service has failed. Error Code = ${result.errorMessages}")
                throw ApiError(
                    status = result.status,
                    messages = getErrorOrWarningMessages(result)
                )
            }
            if (result.value == null) {
                warn("Unable to Update Service Request, returned with value null. Warning: ${result.warningMessages}")
            }
            // The whole ApiResponse is returned even when its value is null, so callers must check
            // value themselves.
            result
        }.onFailure {
            errorLog("error Updating Service Request service from pelnetix ${it.message}", it)
        }

    /**
     * move Service Request Location
     */
    override suspend fun updateServiceRequestCoordinates(request: MoveServiceRequestApiRequest): Result<ApiResponse<GISPoint>> =
        runCatching {
            // Uses the same status and null-value handling as updateServiceRequest, but the
            // response value is a GISPoint.
            val result = getPelnetixApi().serviceRequest.move(request)
            if (result.status != 0) {
                errorLog("Moving the service request has failed. Error Code = ${result.errorMessages}")
                throw ApiError(
                    status = result.status,
                    messages = getErrorOrWarningMessages(result)
                )
            }
            if (result.value == null) {
                warn("Unable to the move the service request, returned null. Warning: ${result.warningMessages}")
            }
            result
        }.onFailure {
            errorLog("error moving the service request location ${it.message}", it)
        }

    /**
     * Add Request Equipment cost
     */
    override suspend fun addRequestEquipmentCosts(addRequestEquipmentCost: AddRequestEquipmentCost): List<RequestEquipmentCost> {
        val result = try {
            getPelnetixApi().equipmentCost.addRequestCosts(addRequestEquipmentCost)
        } catch (e: Exception) {
            errorLog("Exception Updating Request Equipment Costs to pelnetix", e)
            // Returns early with an empty list, so the caller gets the same result for a failed
            // call as for a call that added nothing.
            return emptyList()
        }
        try {
            if (result.status != 0) {
                errorLog("Failed to update Request Equipment costs. Error Code = ${result.errorMessages}")
                // This ApiError does not reach the caller. The catch below logs it and converts it
                // to an empty list.
                throw ApiError(
                    status = result.status,
                    messages = getErrorOrWarningMessages(result)
                )
            }
            if (result.value == null) {
                warn("Failed to update Request Equipment costs returned null value. Warning: ${result.warningMessages}")
            }
            return result.value ?: emptyList()
        }
        catch (e: Exception) {
            errorLog("Exception Updating Request Equipment Costs to pelnetix", e)
            return emptyList()
        }
    }

    /**
     * delete Request Equipment cost
     */
    override suspend fun deleteRequestEquipmentCosts(equipmentCostIds: List<Int>): Map<Int, Boolean> {
        val result = try {
            // All ids go in one request, so they are deleted by a single API call.
            val request = DeleteRequestCostsApiRequest(equipmentCostIds)
            getPelnetixApi().equipmentCost.deleteRequestCosts(request)
        } catch (e: Exception) {
            errorLog("Exception Updating Request Equipment Costs to pelnetix", e)
            return emptyMap()
        }
        try {
            if (result.status != 0) {
                errorLog("Failed to delete Request Equipment costs. Error Code = ${result.errorMessages}")
                throw ApiError(
                    status = result.status,
                    messages = getErrorOrWarningMessages(result)
                )
            }
            if (result.value == null) {
                warn("Failed to delete Request Equipment costs returned null value. Warning: ${result.warningMessages}")
            }
            // A null value, a nonzero status and an exception all end in an empty map, so callers
            // cannot tell a failure from an empty response.
            return result.value ?: emptyMap()
        }
        catch (e: Exception) {
            errorLog("Exception Updating Request Equipment Costs to pelnetix", e)
            return emptyMap()
        }
    }

}
