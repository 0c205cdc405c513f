/*
 * Wraps single calls to the Pelnetix API, reached through getPelnetixApi(), for inspection user
 * queries, inspections, inspection templates, entity aliases and inspection labor costs. Every
 * method follows the same path: make the request, treat any nonzero status as failure by logging
 * and throwing ApiError built from getErrorOrWarningMessages, log a warning when the value is
 * null, and then return the value. The class keeps no fields, so calls have no required order and
 * share nothing but the API client. Only addInspectionLaborCosts turns failures into an empty
 * list; the others log and rethrow.
 */
package com.welvavex.data.sync.cityworkssync

import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.models.InspTemplateBase
import com.welvavex.kmp.pelnetix.api.models.InspectionBase
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.AddInspectionLaborCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.InspectionLaborCost
import com.welvavex.kmp.pelnetix.api.models.entity.AssetAlias
import com.welvavex.kmp.pelnetix.api.models.inspection.ByIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.inspectiontemplate.TemplatesApiRequest
import com.welvavex.kmp.pelnetix.api.models.laborcost.InspectionCostsByInspectionApiRequest
import com.welvavex.kmp.pelnetix.api.models.query.InspectionUserQueryByIdRequest
import com.welvavex.kmp.pelnetix.api.models.query.InspectionUserQueryResult
import com.welvavex.kmp.pelnetix.api.models.query.QueryResult
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.warn

// Reads inspections, templates, entity aliases and labor costs from Pelnetix and adds labor costs to it.
class PelnetixService : PelnetixServiceInterface, DbClient {

    /**
     * The request asks for the saved query's results with update false, version 1, rpp 1000 and
     * sort "InspectionId". Unlike the other fetches, this method passes a null value straight back
     * to the caller, so callers must handle null themselves.
     */
    override suspend fun fetchInspectionUserQueryResponse(queryId: Int): QueryResult<InspectionUserQueryResult>? {
        return try {
            val result = getPelnetixApi().query.queryRunById(
                InspectionUserQueryByIdRequest(
                    id = queryId,
                    update = false,
                    version = 1,
                    rpp = 1000,
                    sort = "InspectionId"
                )
            )
            // A status of 0 is the only one taken as success. For example, a status of 3 logs the
            // errorMessages and throws ApiError(3, ...) with the combined error or warning text.
            if (result.status != 0) {
                errorLog(
                    "Inspection User Query Request has failed. Failed to Download InspectionIds for QueryId "
                            + queryId + ". Error Code = " + result.errorMessages
                )
                // The ApiError is thrown inside the try, so the catch below logs it a second time
                // and then rethrows it. The caller therefore still receives the ApiError itself.
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            // A null value with status 0 does not count as failure. It only adds a warning that
            // carries the response's warningMessages.
            if (result.value == null) {
                warn(
                    "Inspection User Query Request returned null value. Warning: "
                            + result.warningMessages
                )
            }
            result.value
        } catch (ex: Exception) {
            errorLog("Exception fetching Inspection User Query services from pelnetix", ex)
            // Rethrowing means both transport exceptions and ApiError reach the caller after being
            // logged.
            throw ex
        }
    }

    /**
     * The full inspectionIds list goes in one byIds request, with no splitting into batches.
     */
    override suspend fun fetchInspections(inspectionIds: List<Int>): List<InspectionBase> {
        return try {
            val result = getPelnetixApi().inspection.byIds(
                ByIdsApiRequest(inspectionIds)
            )
            if (result.status != 0) {
                errorLog(
                    "Fetching Inspections Request has failed. Error Code = "
                            + result.errorMessages
                )
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            if (result.value == null) {
                warn(
                    "Fetching Inspections Request returned null value. Warning: "
                            + result.warningMessages
                )
            }
            // A null value becomes an empty list, so a caller cannot tell a null response from an
            // empty result except through the warning log.
            result.value ?: listOf()
        } catch (ex: Exception) {
            errorLog("Exception fetching Inspections services from pelnetix", ex)
            throw ex
        }
    }

    /**
     * The template ids are passed as the request's id field in a single call.
     */
    override suspend fun fetchInspectionTemplates(inspectionTemplateIds: List<Int>): List<InspTemplateBase> {
        return try {
            val result = getPelnetixApi().inspectionTemplate.templates(
                TemplatesApiRequest(
                    id = inspectionTemplateIds,
                )
            )
            if (result.status != 0) {
                errorLog(
                    "Fetching Inspection Templates Request has failed. Error Code = "
                            + result.errorMessages
                )
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            if (result.value == null) {
                warn(
                    "Fetching Inspection Templates Request returned null value. Warning: "
                            + result.warningMessages
                )
            }
            result.value ?: listOf()
        } catch (ex: Exception) {
            errorLog("Exception fetching Inspection Templates services from pelnetix", ex)
            throw ex
        }
    }

    /**
     * Takes no arguments and requests every alias through allAliases.
     */
    override suspend fun fetchEntityAliases(): List<AssetAlias> {
        return try {
            val result = getPelnetixApi().entity.allAliases()
            if (result.status != 0) {
                errorLog(
                    "Fetching Entity Aliases Request has failed. Error Code = "
                            + result.errorMessages
                )
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            if (result.value == null) {
                warn(
                    "Fetching Entity Aliases Request returned null value. Warning: "
                            + result.warningMessages
                )
            }
            result.value ?: listOf()
        } catch (ex: Exception) {
            errorLog("Exception fetching Entity Aliases services from pelnetix", ex)
            throw ex
        }
    }

    /**
     * Labor costs for all given inspection ids are requested in one call, and a null value is
     * handled the same way as in fetchInspections.
     */
    override suspend fun fetchInspectionLaborCosts(inspectionIds: List<Int>): List<InspectionLaborCost> {
        return try {
            val result = getPelnetixApi().laborCost.inspectionCostsByInspection(
                InspectionCostsByInspectionApiRequest(inspectionIds)
            )
            if (result.status != 0) {
                errorLog(
                    "Fetching Inspection Labor Costs Request has failed. Error Code = "
                            + result.errorMessages
                )
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            if (result.value == null) {
                warn(
                    "Fetching Inspection Labor Costs Request returned null value. Warning: "
                            + result.warningMessages
                )
            }
            result.value ?: listOf()
        } catch (ex: Exception) {
            errorLog("Exception fetching Inspection Labor Costs services from pelnetix", ex)
            throw ex
        }
    }

    /**
     * This method uses a plain try with return statements rather than an expression. Its catch
     * returns a value instead of rethrowing, which sets it apart from the fetch methods.
     */
    override suspend fun addInspectionLaborCosts(addInspectionLaborCost: AddInspectionLaborCost): List<InspectionLaborCost> {
        try {
            val result = getPelnetixApi().laborCost.addInspectionCosts(addInspectionLaborCost)
            if (result.status != 0) {
                errorLog(
                    "Failed to update Inspection labor costs. Error Code = "
                            + result.errorMessages
                )
                // This ApiError is caught by the catch below, so the caller never sees it.
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            if (result.value == null) {
                warn(
                    "Failed to update Inspection labor costs returned null value. Warning: "
                            + result.warningMessages
                )
            }
            // On success, the returned list is whatever the API sends back for the added costs, or
            // empty if the value is null.
            return result.value ?: listOf()
        } catch (ex: Exception) {
            errorLog("Exception Updating Inspection Labor Costs to pelnetix", ex)
            // Every exception, including the ApiError above, ends here as an empty list. A failed
            // add therefore looks the same to callers as a successful call that returned nothing.
            return listOf()
        }
    }
}
