/*
 * Wraps Pelnetix client calls for service request templates, problem nodes, crews and crew
 * employees in suspending functions that all follow one pattern. Each function takes a sub-API
 * from pelnetixApi, sends one request, and checks the response in two separate try blocks. If the
 * call throws, the exception is logged and rethrown. A non-zero status becomes an ApiError, while
 * a null value on a zero status only logs a warning and becomes an empty list or map. No fields
 * are kept between calls, so the functions can be called in any order.
 */
package com.welvavex.data.sync.cityworkssync

import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.models.ProblemLeafBase
import com.welvavex.kmp.pelnetix.api.models.ProblemNode
import com.welvavex.kmp.pelnetix.api.models.crew.ByEmployeeApiRequest
import com.welvavex.kmp.pelnetix.api.models.crew.CrewBase
import com.welvavex.kmp.pelnetix.api.models.crew.EmployeesApiRequest
import com.welvavex.kmp.pelnetix.api.models.servicerequest.create.ProblemNodesApiRequest
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.warn

// Suspending fetch functions that call the Pelnetix APIs for service request
// templates, problem nodes, crews and employees, then check and return each result.
class PelnetixService : PelnetixServiceInterface, DbClient {
    /**
     * Returns the templates for the given problem sids, or an empty list when the call succeeds
     * with a null value. Any failure reaches the caller as a logged exception.
     */
    override suspend fun fetchServiceRequestTemplateByIds(problemSids: List<Int>): List<ProblemLeafBase> {

            val api = pelnetixApi.serviceRequestTemplate
            val response = try {
                // The full name is needed because the crew package has its own ByIdsApiRequest,
                // used in fetchCrewByIds, and both cannot be imported under one simple name.
                api.byIds(com.welvavex.kmp.pelnetix.api.models.servicerequesttemplate.ByIdsApiRequest(problemSids))
            } catch (e: Exception) {
                // Covers exceptions thrown by the call itself, before any response exists. The
                // exception is logged and rethrown unchanged.
                errorLog("Exception fetching ServiceRequest Template By Ids By Type services from pelnetix", e)
                throw e
            }

            // The ApiError thrown inside this block is caught by its own catch below. A failed
            // status is therefore logged twice, once with the error messages and once with the
            // exception, before it leaves the function.
            try {
                // A status of 0 counts as success. Any other value, say 3, throws an ApiError
                // carrying that status and the messages from getErrorOrWarningMessages.
                if (response.status != 0) {
                    errorLog("ServiceRequest Template By Ids Request has failed. Error Code = ${response.errorMessages}")
                    throw ApiError(response.status, getErrorOrWarningMessages(response))
                }
                // A null value with a successful status is not treated as an error, only warned
                // about with the response's warning messages.
                if (response.value == null) {
                    warn("ServiceRequest Template By Ids Request returned null value. Warning: ${response.warningMessages}")
                }

                // Callers never get null: a null value becomes an empty list, so an empty result
                // and a missing one look the same to them.
                return response.value ?: emptyList()
            } catch (e: Exception) {
                errorLog("Exception fetching ServiceRequest Template By Ids By Type services from pelnetix", e)
                throw e
            }
    }

    /**
     * Fetches all service request templates with a request that takes no arguments, using the same
     * two-stage checks as fetchServiceRequestTemplateByIds.
     */
    override suspend fun fetchServiceRequestTemplates(): List<ProblemLeafBase> {
            val api = pelnetixApi.serviceRequestTemplate
            val response = try {
                api.templates(com.welvavex.kmp.pelnetix.api.models.servicerequesttemplate.TemplatesApiRequest())
            } catch (e: Exception) {
                errorLog("Exception fetching ServiceRequest Templates services from pelnetix", e)
                throw e
            }

            try {
                if (response.status != 0) {
                    errorLog("ServiceRequest Templates Request has failed. Error Code = ${response.errorMessages}")
                    throw ApiError(response.status, getErrorOrWarningMessages(response))
                }
                if (response.value == null) {
                    warn("ServiceRequest Templates Request returned null value. Warning: ${response.warningMessages}")
                }

                return response.value ?: emptyList()
            } catch (e: Exception) {
                errorLog("Exception fetching ServiceRequest Templates services from pelnetix", e)
                throw e
            }

    }

    /**
     * Returns problem nodes, or an empty list on a successful null value, with the same error and
     * logging path as the template fetches.
     */
    override suspend fun fetchServiceRequestProblemNodes(): List<ProblemNode> {
            val api = pelnetixApi.serviceRequest
            val response = try {
                // Only maxNodeLevelDepth is set, to 1; any other ProblemNodesApiRequest parameters
                // keep their defaults.
                api.problemNodes(
                    ProblemNodesApiRequest(
                        maxNodeLevelDepth = 1,
                    )
                )
            } catch (e: Exception) {
                errorLog(
                    "Exception fetching ServiceRequest Problem Nodes services from pelnetix",
                    e
                )
                throw e
            }

            try {
                if (response.status != 0) {
                    errorLog("ServiceRequest Problem Nodes Request has failed. Error Code = ${response.errorMessages}")
                    throw ApiError(response.status, getErrorOrWarningMessages(response))
                }
                if (response.value == null) {
                    warn("ServiceRequest Problem Nodes returned null value. Warning: ${response.warningMessages}")
                }

                return response.value ?: emptyList()
            } catch (e: Exception) {
                errorLog(
                    "Exception fetching ServiceRequest Problem Nodes services from pelnetix",
                    e
                )
                throw e
            }

    }

    /**
     * Returns the crew ids linked to one employee in a domain, with the same status and null
     * handling as the other fetches.
     */
    override suspend fun fetchCrewIds(employeeSid: Int, domainId: Int): List<Int> {

            val api = pelnetixApi.crew
            val response = try {
                // ByEmployeeApiRequest is built positionally with domainId before employeeSid, the
                // reverse of this function's parameter order. Both are Int, so swapping them would
                // still compile but send the wrong values.
                api.byEmployee(ByEmployeeApiRequest(domainId, employeeSid))
            } catch (e: Exception) {
                errorLog("Exception fetching Crew Ids by Employee services from pelnetix", e)
                throw e
            }

            try {
                if (response.status != 0) {
                    errorLog("Crew Ids by Employee Request has failed. Error Code = ${response.errorMessages}")
                    throw ApiError(response.status, getErrorOrWarningMessages(response))
                }
                if (response.value == null) {
                    warn("Crew Ids by Employee Request returned null value. Warning: ${response.warningMessages}")
                }

                return response.value ?: emptyList()
            } catch (e: Exception) {
                errorLog("Exception fetching Crew Ids by Employee services from pelnetix", e)
                throw e
            }

    }

    /**
     * Loads full crew records for a list of crew ids, returning an empty list when the response
     * value is null.
     */
    override suspend fun fetchCrewByIds(crewIds: List<Int>): List<CrewBase> {

            val api = pelnetixApi.crew
            val response = try {
                // This is the crew package's ByIdsApiRequest, a different class from the template
                // one above, which is why it needs its full name.
                api.byIds(com.welvavex.kmp.pelnetix.api.models.crew.ByIdsApiRequest(crewIds))
            } catch (e: Exception) {
                errorLog("Exception fetching Crew by Ids services from pelnetix", e)
                throw e
            }

            try {
                if (response.status != 0) {
                    errorLog("Crew by Ids Request has failed. Error Code = ${response.errorMessages}")
                    throw ApiError(response.status, getErrorOrWarningMessages(response))
                }
                if (response.value == null) {
                    warn("Crew by Ids Request returned null value. Warning: ${response.warningMessages}")
                }

                return response.value ?: emptyList()
            } catch (e: Exception) {
                errorLog("Exception fetching Crew by Ids services from pelnetix", e)
                throw e
            }

    }

    /**
     * Fetches employee ids for the given crews, returned as a map from Int keys to lists of Int
     * ids.
     */
    override suspend fun fetchEmployeeIds(crewIds: List<Int>): Map<Int, List<Int>> {

            val api = pelnetixApi.crew
            val response = try {
                api.employees(EmployeesApiRequest(crewIds))
            } catch (e: Exception) {
                errorLog("Exception fetching Employee Ids services from pelnetix", e)
                throw e
            }

            try {
                if (response.status != 0) {
                    errorLog("Employee Ids Request has failed. Error Code = ${response.errorMessages}")
                    throw ApiError(response.status, getErrorOrWarningMessages(response))
                }
                if (response.value == null) {
                    warn("Employee Ids Request returned null value. Warning: ${response.warningMessages}")
                }

                // Unlike the list-returning functions, this one turns a null value into an empty
                // map, so callers can read it without a null check.
                return response.value ?: emptyMap()
            } catch (e: Exception) {
                errorLog("Exception fetching Employee Ids services from pelnetix", e)
                throw e
            }

    }
}
