package com.welvavex.data.sync.cityworkssync

import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.models.CategoryCustField
import com.welvavex.kmp.pelnetix.api.models.CustFieldCategoryBase
import com.welvavex.kmp.pelnetix.api.models.workorder.CustomFieldCategoriesApiRequest
import com.welvavex.kmp.pelnetix.api.models.workorder.templates.WOTemplateBase
import com.welvavex.kmp.pelnetix.api.models.workorder.templates.WOTemplateName
import com.welvavex.kmp.pelnetix.api.models.workordertemplate.TemplateNamesApiRequest
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.warn

/**
 * Wraps Pelnetix API calls. A response with status 0 counts as success and any other status as
 * failure. A null value on success becomes an empty list, with only a warning logged.
 */
class PelnetixService : PelnetixServiceInterface, DbClient {

    /**
     * Never throws: transport failures and error statuses both give an empty list, so an empty
     * result can mean either no active templates or a failed request.
     */
    override suspend fun fetchWoTemplateNames(): List<WOTemplateName> {

        val response = try {
            // Requests only active templates, with workflow data included.
            getPelnetixApi().workOrderTemplate.templateNames(
                TemplateNamesApiRequest(isActive = true, includeWorkflow = true)
            )
        } catch (e: Exception) {
            errorLog("Exception fetching Workorder Template Names By " +
                    "allDomainTemplates services from pelnetix", e)
            return emptyList()
        }


        return try {
            if (response.status != 0) {
                errorLog("Workorder Template Names By allDomainTemplates Request has failed. Error Code = ${response.errorMessages}")
                return emptyList()
            }

            if (response.value == null) {
                warn("Workorder Template Names By allDomainTemplates Request returned null value. Warning: ${response.warningMessages}")
            }

            response.value ?: emptyList()
        } catch (e: Exception) {
            errorLog("Exception fetching Workorder Template Names By allDomainTemplates services from pelnetix", e)
            emptyList()
        }
    }

    /**
     * Unlike fetchWoTemplateNames, failures reach the caller. Transport exceptions are rethrown
     * unchanged, and a non-zero status becomes an ApiError carrying that status and the server
     * messages.
     */
    override suspend fun fetchWoTemplateByIds(woTemplateIds: List<String>): List<WOTemplateBase> {
        val response = try {
            getPelnetixApi().workOrderTemplate.byIds(
                com.welvavex.kmp.pelnetix.api.models.workordertemplate.ByIdsApiRequest(
                    templateIds = woTemplateIds
                )
            )
        } catch (e: Exception) {
            errorLog("Exception fetching Workorder Template By Ids services from pelnetix", e)
            throw e
        }


        return try {
            if (response.status != 0) {
                errorLog("Workorder Template By Ids Request has failed. Error Code = ${response.errorMessages}")
                throw ApiError(response.status, getErrorOrWarningMessages(response))
            }

            if (response.value == null) {
                warn("Workorder Template By Ids Request returned null value. Warning: ${response.warningMessages}")
            }

            response.value ?: emptyList()
        } catch (e: Exception) {
            errorLog("Exception fetching Workorder Template By Ids services from pelnetix", e)
            throw e
        }
    }

    /**
     * Follows the fetchWoTemplateByIds contract: errors propagate, and a null value gives an empty
     * list. includeInactive is passed straight into the request.
     */
    override suspend fun fetchWorkOrderCustomFieldCategories(includeInactive: Boolean): List<CustFieldCategoryBase> {

        val response = try {
            getPelnetixApi().workOrder.customFieldCategories(
                CustomFieldCategoriesApiRequest(
                    includeInactive = includeInactive
                )
            )
        } catch (e: Exception) {
            errorLog("Exception fetching WorkOrder CustomField Categories services from pelnetix", e)
            throw e
        }


        return try {
            if (response.status != 0) {
                errorLog("WorkOrder CustomField Categories Request has failed. Error Code = ${response.errorMessages}")
                throw ApiError(response.status, getErrorOrWarningMessages(response))
            }

            if (response.value == null) {
                warn("WorkOrder CustomField Categories Request returned null value. Warning: ${response.warningMessages}")
            }

            response.value ?: emptyList()
        } catch (e: Exception) {
            errorLog("Exception fetching WorkOrder CustomField Categories services from pelnetix", e)
            throw e
        }
    }

    /**
     * Follows the fetchWoTemplateByIds contract, but uses the service request endpoint. Its
     * request type comes from a different package than the work order one.
     */
    override suspend fun fetchServiceRequestCustomFieldCategories(includeInactive: Boolean): List<CustFieldCategoryBase> {

        val response = try {
            getPelnetixApi().serviceRequest.customFieldCategories(
                com.welvavex.pelnetix.api.models.servicerequest.CustomFieldCategoriesApiRequest(
                    includeInactive = includeInactive
                )
            )
        } catch (e: Exception) {
            errorLog("Exception fetching Service Request CustomField Categories services from pelnetix", e)
            throw e
        }


        return try {
            if (response.status != 0) {
                errorLog("Service Request CustomField Categories Request has failed. Error Code = ${response.errorMessages}")
                throw ApiError(response.status, getErrorOrWarningMessages(response))
            }

            if (response.value == null) {
                warn("Service Request CustomField Categories Request returned null value. Warning: ${response.warningMessages}")
            }

            response.value ?: emptyList()
        } catch (e: Exception) {
            errorLog("Exception fetching Service Request CustomField Categories services from pelnetix", e)
            throw e
        }
    }

    /**
     * Follows the fetchWoTemplateByIds contract. The ids are sent unchanged, so the server decides
     * the result for an empty list.
     */
    override suspend fun fetchCustomFields(categoryCustomFieldIds: List<Int>): List<CategoryCustField> {

        val response = try {
            getPelnetixApi().categoryCustomField.byCustomCategoryIds(
                com.welvavex.kmp.pelnetix.api.models.categoryCustomField.ByIdsApiRequest(
                    categoryCustomFieldIds
                )
            )
        } catch (e: Exception) {
            errorLog("Exception fetching CustomFields services from pelnetix", e)
            throw e
        }


        return try {
            if (response.status != 0) {
                errorLog("CustomFields Request has failed. Error Code = ${response.errorMessages}")
                throw ApiError(response.status, getErrorOrWarningMessages(response))
            }

            if (response.value == null) {
                warn("CustomFields Request returned null value. Warning: ${response.warningMessages}")
            }

            response.value ?: emptyList()
        } catch (e: Exception) {
            errorLog("Exception fetching CustomFields services from pelnetix", e)
            throw e
        }
    }
}
