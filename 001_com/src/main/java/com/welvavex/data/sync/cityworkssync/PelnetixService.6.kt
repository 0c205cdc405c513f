package com.welvavex.data.sync.cityworkssync

import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.models.ProblemLeafBase
import com.welvavex.kmp.pelnetix.api.models.ProblemNode
import com.welvavex.kmp.pelnetix.api.models.crew.ByEmployeeApiRequest
import com.welvavex.kmp.pelnetix.api.models.crew.ByIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.crew.CrewBase
import com.welvavex.kmp.pelnetix.api.models.crew.EmployeesApiRequest
import com.welvavex.kmp.pelnetix.api.models.crew.EquipmentApiRequest
import com.welvavex.kmp.pelnetix.api.models.servicerequest.create.ProblemNodesApiRequest
import com.welvavex.kmp.pelnetix.api.models.servicerequesttemplate.TemplatesApiRequest
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.warn

/**
 * Every fetch below has the same shape: one Pelnetix API call, a status check, an empty fallback
 * for a null value, and log-and-rethrow on any exception.
 */
class PelnetixService : PelnetixServiceInterface, DbClient {

    // --- AMS Service methods ---

    override suspend fun fetchServiceRequestTemplates(): List<ProblemLeafBase> {
        try {
            val result = getPelnetixApi().serviceRequestTemplate.templates(
                TemplatesApiRequest()
            )

            // A non-zero status is the only failure signal. The ApiError thrown here is caught by
            // the catch below, logged a second time and rethrown unchanged, so callers still get
            // the API's status code.
            if (result.status != 0)
                run {
                    errorLog("ServiceRequest Templates Request has failed. Error Code = ${result.errorMessages}")
                    throw ApiError(
                        code = result.status,
                        message = getErrorOrWarningMessages(result)
                    )
                }
            // A zero status with a null value is not treated as an error. It logs a warning and
            // becomes an empty list, so callers cannot tell it apart from a genuinely empty
            // result.
            if (result.value == null) warn(
                "ServiceRequest Templates Request returned null value. Warning: ${result.warningMessages}"
            )

            return result.value ?: listOf()
        } catch (e: Exception) {
            errorLog("Exception fetching ServiceRequest Templates services from pelnetix", e)
            // Rethrowing keeps the original exception type, including coroutine cancellation. This
            // block adds a log line and never swallows a failure.
            throw e
        }
    }

    override suspend fun fetchServiceRequestProblemNodes(): List<ProblemNode> {

        try {
            val result = getPelnetixApi().serviceRequest.problemNodes(
                ProblemNodesApiRequest(
                    // Only the top level of the category hierarchy is fetched
                    nodeHierarchyLevels = 1
                )
            )

            if (result.status != 0)
                run {
                    errorLog("ServiceRequest Problem Nodes Request has failed. Error Code = ${result.errorMessages}")
                    throw ApiError(
                        code = result.status,
                        message = getErrorOrWarningMessages(result)
                    )
                }
            if (result.value == null) warn(
                "ServiceRequest Problem Nodes returned null value. Warning: ${result.warningMessages}"
            )

            return result.value ?: listOf()
        } catch (e: Exception) {
            errorLog("Exception fetching ServiceRequest Problem Nodes services from pelnetix", e)
            throw e
        }
    }

    // --- Employee service methods ---

    override suspend fun fetchCrewIds(
        employeeSid: Int,
        domainId: Int
    ): List<Int> {
        try {
            val result =
                getPelnetixApi().crew.byEmployee(ByEmployeeApiRequest(domainId, employeeSid))
            // Non-zero status means failure here too, and becomes an ApiError carrying that
            // status.
            if (result.status != 0) {
                errorLog("Crew Ids by Employee Request has failed. Error Code = ${result.errorMessages}")
                throw ApiError(
                    code = result.status,
                    message = getErrorOrWarningMessages(result)
                )
            }
            if (result.value == null)
                warn("Crew Ids by Employee Request returned null value. Warning: ${result.warningMessages}")
            return result.value ?: listOf()
        } catch (e: Exception) {
            errorLog("Exception fetching Crew Ids by Employee services from pelnetix", e)
            throw e
        }
    }

    /**
     * An empty crewIds list is still sent to the API; nothing here short-circuits it.
     */
    override suspend fun fetchCrewByIds(crewIds: List<Int>): List<CrewBase> {
        try {
            val result = getPelnetixApi().crew.byIds(ByIdsApiRequest(crewIds))
            if (result.status != 0) {
                errorLog("Crew by Ids Request has failed. Error Code = ${result.errorMessages}")
                throw ApiError(
                    code = result.status,
                    message = getErrorOrWarningMessages(result)
                )
            }
            if (result.value == null)
                warn("Crew by Ids Request returned null value. Warning: ${result.warningMessages}")
            return result.value ?: listOf()
        } catch (e: Exception) {
            errorLog("Exception fetching Crew by Ids services from pelnetix", e)
            throw e
        }
    }

    override suspend fun fetchEmployeeIds(crewIds: List<Int>): Map<Int, List<Int>> {
        try {
            val result = getPelnetixApi().crew.employees(EmployeesApiRequest(crewIds))
            if (result.status != 0) {
                errorLog("Employee Ids Request has failed. Error Code = ${result.errorMessages}")
                throw ApiError(
                    code = result.status,
                    message = getErrorOrWarningMessages(result)
                )
            }
            if (result.value == null)
                warn("Employee Ids Request returned null value. Warning: ${result.warningMessages}")
            // A null map falls back to an empty map, so callers never receive null.
            return result.value ?: mapOf()
        } catch (e: Exception) {
            errorLog("Exception fetching Employee Ids services from pelnetix", e)
            throw e
        }
    }

    override suspend fun fetchEquipmentIds(crewIds: List<Int>): Map<Int, List<Int>> {
        try {
            val result = getPelnetixApi().crew.equipment(EquipmentApiRequest(crewIds))
            if (result.status != 0) {
                errorLog("Equipment Ids Request has failed. Error Code = ${result.errorMessages}")
                throw ApiError(
                    code = result.status,
                    message = getErrorOrWarningMessages(result)
                )
            }
            if (result.value == null)
                warn("Equipment Ids Request returned null value. Warning: ${result.warningMessages}")
            return result.value ?: mapOf()
        } catch (e: Exception) {
            errorLog("Exception fetching Equipment Ids services from pelnetix", e)
            throw e
        }
    }
}
