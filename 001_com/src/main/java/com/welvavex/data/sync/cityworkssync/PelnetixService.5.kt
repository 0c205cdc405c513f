package com.welvavex.data.sync.cityworkssync

import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.models.CWFieldBase
import com.welvavex.kmp.pelnetix.api.models.CodeDesc
import com.welvavex.kmp.pelnetix.api.models.ProblemLeafBase
import com.welvavex.kmp.pelnetix.api.models.ProjectNameDescription
import com.welvavex.kmp.pelnetix.api.models.entity.PWEntity
import com.welvavex.kmp.pelnetix.api.models.entity.PwEntitiesApiRequest
import com.welvavex.kmp.pelnetix.api.models.projects.QuickViewApiRequest
import com.welvavex.kmp.pelnetix.api.models.relates.ByTableName
import com.welvavex.kmp.pelnetix.api.models.relates.RelEmpToField
import com.welvavex.kmp.pelnetix.api.models.servicerequesttemplate.ByIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.universalcustomfield.ByTypeApiRequest
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.warn

/**
 * Every fetch follows one pattern. Status 0 means success. Any other status raises ApiError
 * carrying the status and the collected messages. A null value with status 0 is logged as a
 * warning and returned as an empty collection.
 */
class PelnetixService:PelnetixServiceInterface,DbClient {

    override suspend fun fetchDistricts(): List<CodeDesc> {
        return try{
            val userAllDomainsResponse = getPelnetixApi().inspection.districts()
            if (userAllDomainsResponse.status != 0) {
                errorLog("Service Request Statuses Request has failed. Error Code = ${userAllDomainsResponse.errorMessages}")
                // This is thrown inside the try, so the catch below logs it a second time before
                // rethrowing the same instance.
                throw ApiError(
                    userAllDomainsResponse.status,
                    getErrorOrWarningMessages(userAllDomainsResponse)
                )
            } else if (userAllDomainsResponse.value == null) {
                warn("Service Request Statuses Request returned null value. Warning: ${userAllDomainsResponse.warningMessages}")
            }
            // A null value and a truly empty result both reach the caller as an empty list, and
            // only the warning log tells them apart.
            userAllDomainsResponse.value?:emptyList()
        } catch (e:Exception){
            errorLog("Exception fetching Service Request Caller types from pelnetix", e)
            // Rethrowing means callers see either the ApiError from a non-zero status or the
            // original exception from the request itself.
            throw e
        }
    }

    override suspend fun fetchProjectsOverView(domainIds: List<Int>): List<ProjectNameDescription> {
        return try{
            val projectOverViewResponse = getPelnetixApi().projects.quickView(QuickViewApiRequest(domainIds))
            if (projectOverViewResponse.status != 0) {
                errorLog("Projects OverView Request has failed. Error Code = ${projectOverViewResponse.errorMessages}")
                // As in fetchDistricts, the ApiError is caught just below, logged again and
                // rethrown. It does not turn into an empty list.
                throw ApiError(projectOverViewResponse.status, getErrorOrWarningMessages(projectOverViewResponse))
            } else if (projectOverViewResponse.value == null) {
                warn("Projects OverView Request returned null value. Warning: ${projectOverViewResponse.warningMessages}")
            }
            projectOverViewResponse.value?: emptyList()
        } catch (e:Exception){
            errorLog("Exception fetching Projects OverView services from pelnetix", e)
            throw e
        }
    }

    override suspend fun fetchEmployeeRelatesByTableName(byTableName: ByTableName): List<RelEmpToField> {
        return try{
            val employeeRelatesByTableName = getPelnetixApi().relates.byTableName(byTableName)
            if (employeeRelatesByTableName.status != 0) {
                errorLog("Employee Relates ByTableName Request has failed. Error Code = ${employeeRelatesByTableName.errorMessages}")
                throw ApiError(employeeRelatesByTableName.status, getErrorOrWarningMessages(employeeRelatesByTableName))
            } else if (employeeRelatesByTableName.value==null) {
                warn("Employee Relates ByTableName Request returned null value. Warning: ${employeeRelatesByTableName.warningMessages}")
            }
            employeeRelatesByTableName.value?: emptyList()
        } catch (e:Exception){
            errorLog("Exception fetching Employee Relates ByTableName services from pelnetix", e)
            throw e
        }
    }

    // Failures, including a non-zero status, are logged and yield an empty map instead of propagating.
    override suspend fun fetchPwEntities(codes: List<String>): Map<String, List<PWEntity>> {
        return try {
            val pwEntities = getPelnetixApi().entity.pwEntities(PwEntitiesApiRequest(codes))
            if (pwEntities.status != 0) {
                errorLog("Pw Entities Request has failed. Error Code = ${pwEntities.errorMessages}")
                throw ApiError(
                    pwEntities.status,
                    getErrorOrWarningMessages(pwEntities)
                )
            } else if (pwEntities.value == null) {
                warn("Unable to get PW Entities returned null value. Warning: ${pwEntities.warningMessages}")
            }
            // A null value gives the same empty map as a failed request, so callers cannot tell a
            // missing result from an error.
            pwEntities.value ?: emptyMap()
        } catch (e:Exception) {
            errorLog("Exception fetching PwEntities services from pelnetix", e)
            emptyMap()
        }
    }

    /**
     * Both id lists are sent together in a single request. A non-zero status or an exception
     * propagates to the caller, unlike fetchPwEntities, which returns an empty map.
     */
    override suspend fun fetchUniversalCustomFieldsByType(domainIds: List<Int>, tableTypes: List<Int>): List<CWFieldBase> {
        return try {
            val universalCustomFieldsBYType =
                getPelnetixApi().universalCustomField.byType(ByTypeApiRequest(domainIds, tableTypes))
            if (universalCustomFieldsBYType.status != 0) {
                errorLog("Universal CustomFields By Type Request has failed. Error Code = ${universalCustomFieldsBYType.errorMessages}")
                throw ApiError(universalCustomFieldsBYType.status,
                    getErrorOrWarningMessages(universalCustomFieldsBYType)
                )
            } else if (universalCustomFieldsBYType.value == null) {
                warn("Universal CustomFields By Type Request returned null value. Warning: ${universalCustomFieldsBYType.warningMessages}")
            }
            universalCustomFieldsBYType.value ?: emptyList()
        } catch (e:Exception){
            errorLog("Exception fetching Universal CustomFields By Type services from pelnetix", e)
            throw e
        }
    }

    /**
     * The problemSids go out in one request. Status and null handling match the other list
     * fetches, so failures propagate and a null value becomes an empty list.
     */
    override suspend fun fetchServiceRequestTemplateByIds(problemSids: List<Int>): List<ProblemLeafBase> {
        return try {
            val serviceRequestTemplatesByIds =
                getPelnetixApi().serviceRequestTemplate.byIds(ByIdsApiRequest(problemSids))
            if (serviceRequestTemplatesByIds.status != 0) {
                errorLog("ServiceRequest Template By Ids Request has failed. Error Code = ${serviceRequestTemplatesByIds.errorMessages}")
                throw ApiError(serviceRequestTemplatesByIds.status,
                    getErrorOrWarningMessages(serviceRequestTemplatesByIds)
                )
            } else if (serviceRequestTemplatesByIds.value == null) {
                warn("ServiceRequest Template By Ids Request returned null value. Warning: ${serviceRequestTemplatesByIds.warningMessages}")
            }
            serviceRequestTemplatesByIds.value ?: emptyList()
        } catch (e:Exception){
            errorLog("Exception fetching ServiceRequest Template By Ids By Type services from pelnetix", e)
            throw e
        }
    }


}
