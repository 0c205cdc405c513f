/*
 * Wraps calls to a remote API for a license check, a token, employees, the current user and entity
 * groups and types, and turns each response into a plain result. The three list fetches share one
 * pattern: a status of 0 counts as success, a null value on success becomes an empty list with a
 * warning, and any other status is logged and thrown as ApiError. The license check never throws;
 * it reports failure as false and records every returned service flag through insertLicencedDetail
 * before deciding. getToken only reads the token repository and signals failure with an empty
 * string.
 */
package com.welvavex.data.sync.cityworkssync

import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.ApiResponse
import com.welvavex.kmp.pelnetix.api.models.authentication.User
import com.welvavex.kmp.pelnetix.api.models.authentication.UserApiRequest
import com.welvavex.kmp.pelnetix.api.models.authorization.LicensedService
import com.welvavex.kmp.pelnetix.api.models.authorization.LicensedServicesCheckApiRequest
import com.welvavex.kmp.pelnetix.api.models.crew.EmployeeBase
import com.welvavex.kmp.pelnetix.api.models.employee.ByIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.entity.PWEntity
import com.welvavex.kmp.pelnetix.api.models.entity.PWModule
import com.welvavex.kmp.pelnetix.api.models.entity.TypesApiRequest
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import com.welvavex.kmp.util.warn

/**
 * Holds no state of its own beyond the token repository that getToken reads.
 */
class PelnetixService(
    private val pelnetixTokenRepository: PelnetixTokenRepository,
) : PelnetixServiceInterface, DbClient {

    /**
     * Returns true only when the status is 0, the returned map is non-empty and every service
     * other than Storeroom maps to true. For example, {Entity: true, Storeroom: false} gives true,
     * while {Entity: false, Storeroom: true} gives false. Any exception, including one thrown
     * while recording a flag, yields false.
     */
    override suspend fun performLicenseServicesCheck(): Boolean {
        try {
            val apiResponse =
                getPelnetixApi().authorization.licensedServicesCheck(
                    LicensedServicesCheckApiRequest(
                        buildList {
                            // The request names twenty services by their toString form, and the
                            // Storeroom exclusion below compares map keys against that same form.
                            add(LicensedService.Designer.toString())
                            add(LicensedService.Entity.toString())
                            add(LicensedService.Code.toString())
                            add(LicensedService.Inspection.toString())
                            add(LicensedService.InspectionTemplate.toString())
                            add(LicensedService.Attachments.toString())
                            add(LicensedService.Crew.toString())
                            add(LicensedService.Employee.toString())
                            add(LicensedService.Equipment.toString())
                            add(LicensedService.LaborCost.toString())
                            add(LicensedService.EquipmentCost.toString())
                            add(LicensedService.Material.toString())
                            add(LicensedService.MaterialCost.toString())
                            add(LicensedService.UniversalCustomField.toString())
                            add(LicensedService.WorkOrder.toString())
                            add(LicensedService.WorkOrderEntity.toString())
                            add(LicensedService.WorkOrderTemplate.toString())
                            add(LicensedService.Tasks.toString())
                            add(LicensedService.MapService.toString())
                            add(LicensedService.Storeroom.toString())
                        },
                    ),
                )

            info("Pelnetix service result $apiResponse")

            // A success with an empty map is still treated as failure below, so an empty response
            // can never pass the check.
            if (apiResponse.value != null && apiResponse.status == 0) {
                val licensedServicesChecksMap = apiResponse.value ?: emptyMap()

                if (licensedServicesChecksMap.isEmpty()) {
                    errorLog("LicensedServicesCheck Response is empty.")
                    return false
                }
                // Each flag is stored with the kind "SERVICE" before the pass/fail decision.
                // Stored flags therefore reflect the response even when the overall check fails.
                licensedServicesChecksMap.forEach { (licenceId, isEnabled) ->
                    insertLicencedDetail(licenceId, "SERVICE", isEnabled)
                    info("Pelnetix user licenced for service '$licenceId': $isEnabled")
                }

                // Any unlicensed service fails the check, except Storeroom, which is excluded from the requirement list
                val miniumumRequiredAreValid =
                    licensedServicesChecksMap.filter { it.value == false && LicensedService.Storeroom.toString() != it.key }.isEmpty()

                return miniumumRequiredAreValid
            } else {
                errorLog("LicensedServicesCheck Request has failed. Error Code = ${apiResponse.errorMessages}")
                return false
            }
        } catch (e: Exception) {
            errorLog("Exception fetching services from pelnetix", e)
            return false
        }
    }

    /**
     * Callers must test for an empty string rather than catch. Both a null or empty token and an
     * exception from the repository return "".
     */
    override suspend fun getToken(): String {
        try {
            val apiResponse = pelnetixTokenRepository.getPelnetixToken()
            if (apiResponse.isNullOrEmpty()) {
                errorLog("Pelnetix Token Request has failed.")
                return ""
            }

            return apiResponse
        } catch (e: Exception) {
            errorLog("Exception fetching Pelnetix Token from pelnetix", e)
            return ""
        }
    }

    /**
     * On success a null value becomes an empty list, so an empty result does not tell "no matches"
     * apart from "no value". A non-zero status throws ApiError, which the catch below logs a
     * second time and rethrows.
     */
    override suspend fun fetchEmployees(employeeIds: List<Int>): List<EmployeeBase> {
        try {
            val apiResponse = getPelnetixApi().employee.byIds(ByIdsApiRequest(employeeIds))

            if (apiResponse.status == 0) {
                if (apiResponse.value == null) {
                    warn("Fetch Employees Request returned null value. Warning: ${apiResponse.warningMessages}")
                }

                return apiResponse.value ?: listOf()
            } else {
                errorLog("Fetch Employees Request has failed. Error Code = ${apiResponse.errorMessages}")
                throw ApiError(
                    status = apiResponse.status,
                    message = getErrorOrWarningMessages(apiResponse),
                )
            }
        } catch (e: Exception) {
            errorLog("Exception fetching Employees services from pelnetix", e)
            // Rethrowing keeps the original exception, so callers get ApiError for a bad status
            // and the underlying exception for any other failure.
            throw e
        }
    }

    /**
     * Unlike the other fetches, this hands the call to executeApiCall with a label and returns the
     * ApiResponse itself. Status handling is left to that helper and to the caller.
     */
    override suspend fun fetchUser(): ApiResponse<User> {
        return executeApiCall("Fetch the user") {
            getPelnetixApi().authentication.user(UserApiRequest())
        }
    }

    /**
     * Follows the same success, empty and failure rules as fetchEmployees, but the request takes
     * no arguments.
     */
    override suspend fun fetchEntityGroups(): List<PWModule> {
        try {
            val apiResponse = getPelnetixApi().entity.groups()

            if (apiResponse.status == 0) {
                if (apiResponse.value == null) {
                    warn("EntityGroups Request returned null value. Warning: ${apiResponse.warningMessages}")
                }

                return apiResponse.value ?: listOf()
            } else {
                errorLog("EntityGroups Request has failed. Error Code = ${apiResponse.errorMessages}")
                throw ApiError(
                    status = apiResponse.status,
                    message = getErrorOrWarningMessages(apiResponse),
                )
            }
        } catch (e: Exception) {
            errorLog("Exception fetching EntityGroups services from pelnetix", e)
            throw e
        }
    }

    /**
     * The given group names are passed unchanged as the request's groups filter. The status
     * handling matches fetchEmployees.
     */
    override suspend fun fetchEntityTypes(entityGroups: List<String>): List<PWEntity> {
        try {
            val apiResponse =
                getPelnetixApi().entity.types(
                    apiRequest =
                        TypesApiRequest(
                            groups = entityGroups,
                        ),
                )

            if (apiResponse.status == 0) {
                if (apiResponse.value == null) {
                    warn("EntityTypes Request returned null value. Warning: ${apiResponse.warningMessages}")
                }

                return apiResponse.value ?: listOf()
            } else {
                errorLog("EntityTypes Request has failed. Error Code = ${apiResponse.errorMessages}")
                throw ApiError(
                    status = apiResponse.status,
                    message = getErrorOrWarningMessages(apiResponse),
                )
            }
        } catch (e: Exception) {
            errorLog("Exception fetching EntityTypes services from pelnetix", e)
            throw e
        }
    }

}
