/*
 * Fetches work order template names, work order templates by id, and custom field categories for
 * work orders and service requests from the Pelnetix API, with every method following the same
 * two-stage pattern. The first try block wraps only the network call and logs transport
 * exceptions, and the second checks the response status and value. Four methods let failures
 * escape as exceptions, turning a non-zero status into an ApiError, while fetchWoTemplateNames
 * turns every failure into an empty list. The class holds no fields of its own, so its methods can
 * be called in any order.
 */
package com.welvavex.data.sync.cityworkssync

import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.models.CustFieldCategoryBase
import com.welvavex.kmp.pelnetix.api.models.workorder.CustomFieldCategoriesApiRequest
import com.welvavex.kmp.pelnetix.api.models.workorder.templates.WOTemplateBase
import com.welvavex.kmp.pelnetix.api.models.workorder.templates.WOTemplateName
import com.welvavex.kmp.pelnetix.api.models.workordertemplate.ByIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.workordertemplate.TemplateNamesApiRequest
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.warn

/**
 * Wraps the Pelnetix API calls used by sync. A status of 0 counts as success and any other value
 * as failure, and a null value is returned as an empty list.
 */
class PelnetixService : PelnetixServiceInterface, DbClient {

    /**
     * Returns template names filtered by entity type, and throws on transport errors or a failed
     * status.
     */
    override suspend fun fetchWoTemplateNamesByEntityTypes(entityTypes: List<String>): List<WOTemplateName> {
        // An empty filter returns early without contacting the API, so callers get an empty list
        // rather than an exception.
        if (entityTypes.isEmpty()) {
            warn("Workorder Template Names By Entity Types Request can't be performed with empty entityTypes.")
            return emptyList()
        }

        // Only the API call sits in this try, so a transport failure is logged with its own
        // message before it is rethrown unchanged.
        val response = try {
            getPelnetixApi().workOrderTemplate.templateNames(
                TemplateNamesApiRequest(entityTypes = entityTypes)
            )
        } catch (e: Exception) {
            errorLog(
                "Exception fetching Workorder Template Names By Entity Types services from pelnetix",
                e
            )
            throw e
        }

        try {
            /*if status is not valid, throw error*/
            if (response.status != 0) {
                errorLog(
                    "Workorder Template Names By Entity Types Request has failed. Error Code = ${response.errorMessages}"
                )
                // The ApiError keeps the numeric status and a message built from the response by
                // getErrorOrWarningMessages, so callers can branch on the code.
                throw ApiError(
                    errorCode = response.status,
                    errorMessage = getErrorOrWarningMessages(response)
                )
            }

            if (response.value == null) {
                warn("Workorder Template Names By Entity Types Request returned null value. Warning: ${response.warningMessages}")
            }
            return response.value ?: emptyList()
        } catch (e: Exception) {
            errorLog(
                "Exception fetching Workorder Template Names By Entity Types services from pelnetix",
                e
            )
            throw e
        }
    }


    /**
     * Unlike the other fetchers, this one never throws: transport errors, failed statuses and
     * exceptions in response handling all yield an empty list.
     */
    override suspend fun fetchWoTemplateNames(): List<WOTemplateName> {
        val response = try {
            // No entity types are sent; the request asks for every domain template and includes
            // mobile sequence data.
            getPelnetixApi().workOrderTemplate.templateNames(
                TemplateNamesApiRequest(allDomainTemplates = true , includeMobileSequence = true)
            )
        } catch (e: Exception) {
            errorLog(
                "Exception fetching Workorder Template Names By allDomainTemplates services from pelnetix",
                e
            )
            return emptyList()
        }

        try {
            /*if status is not valid, return an empty list*/
            if (response.status != 0) {
                errorLog(
                    "Workorder Template Names By allDomainTemplates Request has failed. Error Code = ${response.errorMessages}"
                )
                // A caller cannot tell this failure apart from a successful response that holds no
                // templates, since both return an empty list.
                return emptyList()
            }

            if (response.value == null) {
                warn("Workorder Template Names By allDomainTemplates Request returned null value. Warning: ${response.warningMessages}")
            }
            return response.value ?: emptyList()
        } catch (e: Exception) {
            errorLog(
                "Exception fetching Workorder Template Names By allDomainTemplates services from pelnetix",
                e
            )
            return emptyList()
        }
    }

    /**
     * There is no empty-input guard here, so an empty id list is still sent to the API.
     */
    override suspend fun fetchWoTemplateByIds(woTemplateIds: List<String>): List<WOTemplateBase> {
        val response = try {
            getPelnetixApi().workOrderTemplate.byIds(
                ByIdsApiRequest(ids = woTemplateIds)
            )
        } catch (e: Exception) {
            errorLog(
                "Exception fetching Workorder Template By Ids services from pelnetix",
                e
            )
            throw e
        }

        try {
            /*if status is not valid, throw error*/
            if (response.status != 0) {
                errorLog(
                    "Workorder Template By Ids Request has failed. Error Code = ${response.errorMessages}"
                )
                // For example, a response with status 3 becomes an ApiError with errorCode 3
                // instead of a silent empty result.
                throw ApiError(
                    errorCode = response.status,
                    errorMessage = getErrorOrWarningMessages(response)
                )
            }

            if (response.value == null) {
                warn("Workorder Template By Ids Request returned null value. Warning: ${response.warningMessages}")
            }
            return response.value ?: emptyList()
        } catch (e: Exception) {
            errorLog(
                "Exception fetching Workorder Template By Ids services from pelnetix",
                e
            )
            throw e
        }
    }


    /**
     * includeInactive is passed through unchanged, so false asks the API to leave inactive
     * categories out.
     */
    override suspend fun fetchWorkOrderCustomFieldCategories(includeInactive: Boolean): List<CustFieldCategoryBase> {
        val response = try {
            getPelnetixApi().workOrder.customFieldCategories(
                CustomFieldCategoriesApiRequest(includeInactive = includeInactive)
            )
        } catch (e: Exception) {
            errorLog(
                "Exception fetching WorkOrder CustomField Categories services from pelnetix",
                e
            )
            throw e
        }

        try {
            /*if status is not valid, throw error*/
            if (response.status != 0) {
                errorLog(
                    "WorkOrder CustomField Categories Request has failed. Error Code = ${response.errorMessages}"
                )
                throw ApiError(
                    errorCode = response.status,
                    errorMessage = getErrorOrWarningMessages(response)
                )
            }

            if (response.value == null) {
                warn("WorkOrder CustomField Categories Request returned null value. Warning: ${response.warningMessages}")
            }
            // A successful response with a null value still counts as success, and the warning
            // above records the response's warning messages.
            return response.value ?: emptyList()
        } catch (e: Exception) {
            errorLog(
                "Exception fetching WorkOrder CustomField Categories services from pelnetix",
                e
            )
            throw e
        }
    }

    /**
     * Mirrors the work order category fetch, but calls the service request endpoint.
     */
    override suspend fun fetchServiceRequestCustomFieldCategories(includeInactive: Boolean): List<CustFieldCategoryBase> {
        val response = try {
            // The simple name CustomFieldCategoriesApiRequest is imported from the work order
            // package, so the fully qualified name is needed to select the service request request
            // type.
            getPelnetixApi().serviceRequest.customFieldCategories(
                com.welvavex.pelnetix.api.models.servicerequest.CustomFieldCategoriesApiRequest(includeInactive = includeInactive)
            )
        } catch (e: Exception) {
            errorLog(
                "Exception fetching Service Request CustomField Categories services from pelnetix",
                e
            )
            throw e
        }

        try {
            /*if status is not valid, throw error*/
            if (response.status != 0) {
                errorLog(
                    "Service Request CustomField Categories Request has failed. Error Code = ${response.errorMessages}"
                )
                throw ApiError(
                    errorCode = response.status,
                    errorMessage = getErrorOrWarningMessages(response)
                )
            }

            if (response.value == null) {
                warn("Service Request CustomField Categories Request returned null value. Warning: ${response.warningMessages}")
            }
            // As in the other throwing fetchers, a null value becomes an empty list, while a
            // non-zero status has already thrown an ApiError.
            return response.value ?: emptyList()
        } catch (e: Exception) {
            errorLog(
                "Exception fetching Service Request CustomField Categories services from pelnetix",
                e
            )
            throw e
        }
    }

}
