/*
 * Wraps six Pelnetix API calls made through getPelnetixApi, and all six follow the same steps.
 * Each sends one request and treats status 0 as success. It then returns the response value, or an
 * empty collection when that value is null, and turns any other status into an ApiError whose text
 * comes from getErrorOrWarningMessages. A catch around the whole exchange logs and rethrows,
 * except in fetchPwEntities. The methods shown keep no fields, so none depends on another having
 * run first.
 */
package com.welvavex.data.sync.cityworkssync

import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.models.CWFieldBase
import com.welvavex.kmp.pelnetix.api.models.CodeDesc
import com.welvavex.kmp.pelnetix.api.models.ProjectNameDescription
import com.welvavex.kmp.pelnetix.api.models.entity.PWEntity
import com.welvavex.kmp.pelnetix.api.models.entity.PwEntitiesApiRequest
import com.welvavex.kmp.pelnetix.api.models.projects.QuickViewApiRequest
import com.welvavex.kmp.pelnetix.api.models.relates.ByTableName
import com.welvavex.kmp.pelnetix.api.models.relates.EquipmentCostOperator
import com.welvavex.kmp.pelnetix.api.models.relates.RelEmpToField
import com.welvavex.kmp.pelnetix.api.models.universalcustomfield.ByTypeApiRequest
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.warn

// This file shows part of the class PelnetixService. It holds the suspend calls that
// fetch districts, overviews, relates, entities and custom fields from Pelnetix and
// return their lists or maps, logging failures.
// Members used here but declared in other parts:
//   private fun getPelnetixApi(): PelnetixApiUtil
//   fun getErrorOrWarningMessages(result: BaseApiResponse): String
class PelnetixService : PelnetixServiceInterface, DbClient {

    override suspend fun fetchDistricts(): List<CodeDesc> {
        return try {
            val result = getPelnetixApi().inspection.districts()
            // Only status 0 counts as success; any other value, such as 1 or -1, takes the else
            // branch.
            when (result.status) {
                0 -> {
                    // A successful response with a null value yields an empty list after a
                    // warning, so callers get the same result for no districts and no value.
                    result.value ?: run {
                        warn("Service Request Statuses Request returned null value. Warning: ${result.warningMessages}")
                        emptyList()
                    }
                }

                else -> {
                    errorLog("Service Request Statuses Request has failed. Error Code = ${result.errorMessages}")
                    // When ApiError is an Exception subclass, the catch below also receives it,
                    // logs a second line and rethrows it unchanged, so a failed status leaves two
                    // error log entries.
                    throw ApiError(result.status, getErrorOrWarningMessages(result))
                }
            }
        } catch (e: Exception) {
            // Exceptions raised by the API call itself also land here; rethrowing leaves recovery
            // to the caller.
            errorLog("Exception fetching Service Request Caller types from pelnetix", e)
            throw e
        }
    }

    /**
     * domainIds goes unchanged into QuickViewApiRequest; an empty list is sent as is and not
     * checked here.
     */
    override suspend fun fetchProjectsOverView(domainIds: List<Int>): List<ProjectNameDescription> {
        return try {
            val resultProjects =
                getPelnetixApi().projects.quickView(QuickViewApiRequest(domainIds))
            when (resultProjects.status) {
                0 -> {
                    // The Elvis operator returns the value list directly when present; only a null
                    // value reaches the warning and the empty fallback.
                    resultProjects.value ?: run {
                        warn("Projects OverView Request returned null value. Warning: ${resultProjects.warningMessages}")
                        emptyList()
                    }
                }

                else -> {
                    errorLog("Projects OverView Request has failed. Error Code = ${resultProjects.errorMessages}")
                    throw ApiError(
                        resultProjects.status,
                        getErrorOrWarningMessages(resultProjects)
                    )
                }
            }
        } catch (e: Exception) {
            errorLog("Exception fetching Projects OverView services from pelnetix", e)
            throw e
        }
    }

    /**
     * The caller's ByTableName object is forwarded without change, so every filter it carries is
     * decided by the caller.
     */
    override suspend fun fetchEmployeeRelatesByTableName(byTableName: ByTableName): List<RelEmpToField> {
        return try {
            val relEmployees =
                getPelnetixApi().relates.byTableName(byTableName)
            when (relEmployees.status) {
                0 -> {
                    relEmployees.value ?: run {
                        warn("Employee Relates ByTableName Request returned null value. Warning: ${relEmployees.warningMessages}")
                        emptyList()
                    }
                }

                else -> {
                    errorLog("Employee Relates ByTableName Request has failed. Error Code = ${relEmployees.errorMessages}")
                    // The status code and the combined message travel together in the ApiError, so
                    // callers can branch on the numeric status.
                    throw ApiError(
                        relEmployees.status,
                        getErrorOrWarningMessages(relEmployees)
                    )
                }
            }
        } catch (e: Exception) {
            errorLog("Exception fetching Employee Relates ByTableName services from pelnetix", e)
            throw e
        }
    }

    /**
     * Takes no arguments, so each call asks the API for the full set of equipment cost operators.
     */
    override suspend fun fetchEquipmentCostOperators(): List<EquipmentCostOperator> {
        return try {
            val result = getPelnetixApi().relates.equipmentCostOperator()
            when (result.status) {
                0 -> {
                    result.value ?: run {
                        warn("Equipment Cost Operator Request returned null value. Warning: ${result.warningMessages}")
                        emptyList()
                    }
                }

                else -> {
                    errorLog("Equipment Cost Operator Request has failed. Error Code = ${result.errorMessages}")
                    throw ApiError(
                        result.status,
                        getErrorOrWarningMessages(result)
                    )
                }
            }
        } catch (e: Exception) {
            errorLog("Exception fetching Equipment Cost Operators from pelnetix", e)
            throw e
        }
    }

    // Failures, including a failed status, are logged and yield an empty map instead of an exception.
    override suspend fun fetchPwEntities(codes: List<String>): Map<String, List<PWEntity>> {
        return try {
            val entitiesApiResponse =
                getPelnetixApi().entity.pwEntities(PwEntitiesApiRequest(codes))
            // Each key in the returned map is paired with a list of PWEntity; the keys come from
            // the response, not from the codes argument.
            when (entitiesApiResponse.status) {
                0 -> {
                    entitiesApiResponse.value ?: run {
                        warn("Unable to get PW Entities returned null value. Warning: ${entitiesApiResponse.warningMessages}")
                        // mapOf() with no arguments gives an empty read-only map, the same result
                        // the catch below returns.
                        mapOf()
                    }
                }

                else -> {
                    errorLog(
                        "Pw Entities Request has failed. Error Code = ${entitiesApiResponse.errorMessages}"
                    )
                    throw ApiError(
                        entitiesApiResponse.status,
                        getErrorOrWarningMessages(entitiesApiResponse)
                    )
                }
            }
        } catch (e: Exception) {
            errorLog("Exception fetching PwEntities services from pelnetix", e)
            // Returning a value instead of rethrowing means a caller cannot tell a failed request
            // from a response with no entities, because both give an empty map.
            mapOf()
        }
    }

    /**
     * domainIds and tableTypes are passed to ByTypeApiRequest in that order.
     */
    override suspend fun fetchUniversalCustomFieldsByType(
        domainIds: List<Int>, tableTypes: List<Int>
    ): List<CWFieldBase> {
        return try {
            val byType =
                getPelnetixApi().universalCustomField.byType(
                    ByTypeApiRequest(
                        domainIds,
                        tableTypes
                    )
                )
            when (byType.status) {
                0 -> {
                    // A null value on status 0 becomes an empty list, exactly as in the other
                    // list-returning methods.
                    byType.value ?: run {
                        warn("Universal CustomFields By Type Request returned null value. Warning: ${byType.warningMessages}")
                        emptyList()
                    }
                }

                else -> {
                    errorLog("Universal CustomFields By Type Request has failed. Error Code = ${byType.errorMessages}")
                    throw ApiError(
                        byType.status,
                        getErrorOrWarningMessages(byType)
                    )
                }
            }
        } catch (e: Exception) {
            errorLog("Exception fetching Universal CustomFields By Type services from pelnetix", e)
            // Unlike fetchPwEntities, this method rethrows, so a failure here stops the caller
            // unless the caller catches it.
            throw e
        }
    }
}
