package com.welvavex.data.sync.cityworkssync

import androidx.compose.runtime.internal.StabilityInferred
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

@StabilityInferred(parameters = 0)
class PelnetixService(
    private val pelnetixTokenRepository: PelnetixTokenRepository
) : PelnetixServiceInterface, DbClient {

    override suspend fun performLicenseServicesCheck(): Boolean {
        try {
            val licensedServicesCheck =
                getPelnetixApi().authorization.licensedServicesCheck(
                    LicensedServicesCheckApiRequest(
                        listOf(
                            LicensedService.Designer.toString(),
                            LicensedService.Entity.toString(),
                            LicensedService.Code.toString(),
                            LicensedService.Inspection.toString(),
                            LicensedService.InspectionTemplate.toString(),
                            LicensedService.Attachments.toString(),
                            LicensedService.Crew.toString(),
                            LicensedService.Employee.toString(),
                            LicensedService.Equipment.toString(),
                            LicensedService.LaborCost.toString(),
                            LicensedService.EquipmentCost.toString(),
                            LicensedService.Material.toString(),
                            LicensedService.MaterialCost.toString(),
                            LicensedService.UniversalCustomField.toString(),
                            LicensedService.WorkOrder.toString(),
                            LicensedService.WorkOrderEntity.toString(),
                            LicensedService.WorkOrderTemplate.toString(),
                            LicensedService.Tasks.toString(),
                            LicensedService.MapService.toString(),
                            LicensedService.Storeroom.toString()
                        )
                    )
                )
            info("Pelnetix service result $licensedServicesCheck")
            // A response counts only when status is 0 and a value is present; any other status
            // returns false without recording anything.
            return if (licensedServicesCheck.value != null && licensedServicesCheck.status == 0) {
                (licensedServicesCheck.value ?: emptyMap()).let {
                    // check if pelnetix service exist and are licenced
                    if (it.isEmpty()) {
                        errorLog("LicensedServicesCheck Response is empty.")
                        // An empty map fails the check, since no service can be confirmed as
                        // licensed.
                        return false
                    } else {
                        // Record the licence state of each service
                        it.forEach { (k, v) ->
                            insertLicencedDetail(
                                k,
                                "SERVICE",
                                v
                            )
                            info("Pelnetix user licenced for service '$k': $v")
                        }
                        // Storeroom is optional; every other service must be licensed
                        val unlicensedServices = it.filter { s ->
                            !s.value && s.key != LicensedService.Storeroom.toString()
                        }
                        // Only services present in the response are judged; a requested service
                        // missing from the map does not make this false. Storeroom alone may be
                        // unlicensed.
                        return unlicensedServices.isEmpty()
                    }
                }
            } else {
                errorLog("LicensedServicesCheck Request has failed. Error Code = ${licensedServicesCheck.errorMessages}")
                false
            }
        } catch (e: Exception) {
            errorLog("Exception fetching services from pelnetix", e)
            // Any exception becomes false, so callers cannot tell a failed request from a missing
            // licence.
            return false
        }
    }

    /**
     * Returns an empty string when the token is null, empty or its lookup throws; the failure is
     * only logged.
     */
    override suspend fun getToken(): String {
        try {
            val token = pelnetixTokenRepository.getPelnetixToken()
            return if (token.isNullOrEmpty()) {
                errorLog("Pelnetix Token Request has failed.")
                ""
            } else {
                token
            }
        } catch (e: Exception) {
            errorLog("Exception fetching Pelnetix Token from pelnetix", e)
            return ""
        }
    }

    /**
     * Requests employees by id. A non-zero status throws ApiError carrying the status and
     * messages. Status 0 with a null value yields an empty list, so callers cannot tell "none
     * found" from "no value returned".
     */
    override suspend fun fetchEmployees(employeeIds: List<Int>): List<EmployeeBase> =
        try {
            val employeesResponse =
                getPelnetixApi().employee.byIds(ByIdsApiRequest(employeeIds))
            if (employeesResponse.status != 0) {
                errorLog("Fetch Employees Request has failed. Error Code = ${employeesResponse.errorMessages}")
                throw ApiError(employeesResponse.status, getErrorOrWarningMessages(employeesResponse))
            } else if (employeesResponse.value == null) {
                warn("Fetch Employees Request returned null value. Warning: ${employeesResponse.warningMessages}")
                emptyList()
            } else {
                employeesResponse.value!!
            }
        } catch (e: Exception) {
            // Logs and rethrows, so ApiError and transport failures both reach the caller; an
            // ApiError is therefore logged twice.
            errorLog("Exception fetching Employees services from pelnetix", e)
            throw e
        }

    /**
     * Returns the whole ApiResponse instead of unwrapping the value like the other fetchers.
     */
    override suspend fun fetchUser(): ApiResponse<User> = executeApiCall("Fetch the user") {
        getPelnetixApi().authentication.user(UserApiRequest())
    }

    /**
     * Same contract as fetchEmployees: non-zero status throws ApiError, and a null value gives an
     * empty list.
     */
    override suspend fun fetchEntityGroups(): List<PWModule> =
        try {
            val entityGroupsResponse = getPelnetixApi().entity.groups()
            if (entityGroupsResponse.status != 0) {
                errorLog("EntityGroups Request has failed. Error Code = ${entityGroupsResponse.errorMessages}")
                throw ApiError(entityGroupsResponse.status, getErrorOrWarningMessages(entityGroupsResponse))
            } else if (entityGroupsResponse.value == null) {
                warn("EntityGroups Request returned null value. Warning: ${entityGroupsResponse.warningMessages}")
                emptyList()
            } else {
                entityGroupsResponse.value!!
            }
        } catch (e: Exception) {
            errorLog("Exception fetching EntityGroups services from pelnetix", e)
            throw e
        }

    /**
     * Types are requested only for the given entity groups. Error handling matches
     * fetchEntityGroups.
     */
    override suspend fun fetchEntityTypes(entityGroups: List<String>): List<PWEntity> =
        try {
            val entityTypesResponse =
                getPelnetixApi().entity.types(TypesApiRequest(entityGroups = entityGroups))
            if (entityTypesResponse.status != 0) {
                errorLog("EntityTypes Request has failed. Error Code = ${entityTypesResponse.errorMessages}")
                throw ApiError(entityTypesResponse.status, getErrorOrWarningMessages(entityTypesResponse))
            } else if (entityTypesResponse.value == null) {
                warn("EntityTypes Request returned null value. Warning: ${entityTypesResponse.warningMessages}")
                emptyList()
            } else {
                entityTypesResponse.value!!
            }
        } catch (e: Exception) {
            errorLog("Exception fetching EntityTypes services from pelnetix", e)
            throw e
        }
}
