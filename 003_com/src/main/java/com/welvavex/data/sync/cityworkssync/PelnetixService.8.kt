/*
 * Fetches data from the Pelnetix API through getPelnetixApi(): crew equipment and material
 * assignments, equipment and material records, code lists by code type, and inspection template
 * question and answer data. Every method follows the same steps. It sends one request and treats
 * any nonzero status as failure, logging it and throwing ApiError built from the status and
 * getErrorOrWarningMessages. It warns when the value is null and returns the value or an empty
 * collection. No state is shared between calls, so the methods can run in any order.
 */
package com.welvavex.data.sync.cityworkssync

import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.models.CodeDesc
import com.welvavex.kmp.pelnetix.api.models.codes.ByCodeTypeApiRequest
import com.welvavex.kmp.pelnetix.api.models.crew.EquipmentApiRequest
import com.welvavex.kmp.pelnetix.api.models.crew.EquipmentBase
import com.welvavex.kmp.pelnetix.api.models.crew.MaterialApiRequest
import com.welvavex.kmp.pelnetix.api.models.crew.MaterialBase
import com.welvavex.kmp.pelnetix.api.models.form.template.InspTemplateQA
import com.welvavex.kmp.pelnetix.api.models.inspectiontemplate.QAApiRequest
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.warn

class PelnetixService : PelnetixServiceInterface, DbClient {
    /**
     * Returns a Map of crew Id and the equipment Id list assigned to that crew.
     */
    override suspend fun fetchEquipmentIds(crewIds: List<Int>): Map<Int, List<Int>> {
        // The try wraps the whole request, so any exception, including the ApiError thrown below,
        // is logged again by the catch and rethrown unchanged to the caller.
        try {
            val result = getPelnetixApi().crew.equipment(EquipmentApiRequest(crewIds))

            // Status 0 is the only success value; any other status is treated as failure even if a
            // value came back with it.
            if (result.status != 0) {
                errorLog("Equipment Ids Request has failed. Error Code = ${result.errorMessages}")
                // ApiError carries the numeric status together with the messages from
                // getErrorOrWarningMessages, so callers can inspect why the request failed.
                throw ApiError(
                    result.status,
                    getErrorOrWarningMessages(result)
                )
            }

            // Reaching here means status was 0, so a null value is not an error: it is only warned
            // about, and the caller receives an empty map.
            if (result.value == null) {
                warn("Equipment Ids Request returned null value. Warning: ${result.warningMessages}")
            }

            // The elvis fallback means callers never see null; an empty map can mean either no
            // assignments or a null response.
            return result.value ?: mapOf()
        } catch (e: Exception) {
            errorLog("Exception fetching Equipment Ids services from pelnetix", e)
            // Rethrowing keeps the original exception type, so coroutine cancellation still
            // propagates after being logged.
            throw e
        }
    }

    /**
     * Returns the equipment with the given Ids.
     */
    override suspend fun fetchEquipment(equipmentIds: List<Int>): List<EquipmentBase> {
        try {
            // ByIdsApiRequest is written fully qualified because the equipment and material
            // packages each have a class with that name, and importing both would clash.
            val result = getPelnetixApi().equipment.byIds(
                com.welvavex.kmp.pelnetix.api.models.equipment.ByIdsApiRequest(equipmentIds)
            )

            if (result.status != 0) {
                errorLog("Equipment by Ids Request has failed. Error Code = ${result.errorMessages}")
                throw ApiError(
                    result.status,
                    getErrorOrWarningMessages(result)
                )
            }

            if (result.value == null) {
                warn("Equipment by Ids Request returned null value. Warning: ${result.warningMessages}")
            }

            // An empty list here can come from a null response, so it does not prove that none of
            // the requested Ids exist.
            return result.value ?: listOf()
        } catch (e: Exception) {
            errorLog("Exception fetching Equipment by Ids services from pelnetix", e)
            throw e
        }
    }

    /**
     * Returns a Map of crew Id and the material Id list assigned to that crew.
     */
    override suspend fun fetchMaterialIds(crewIds: List<Int>): Map<Int, List<Int>> {
        try {
            val result = getPelnetixApi().crew.material(MaterialApiRequest(crewIds))

            if (result.status != 0) {
                errorLog("Material Ids Request has failed. Error Code = ${result.errorMessages}")
                throw ApiError(
                    result.status,
                    getErrorOrWarningMessages(result)
                )
            }

            if (result.value == null) {
                warn("Material Ids Request returned null value. Warning: ${result.warningMessages}")
            }

            return result.value ?: mapOf()
        } catch (e: Exception) {
            errorLog("Exception fetching Material Ids services from pelnetix", e)
            throw e
        }
    }

    /**
     * Returns the material with the given Ids.
     */
    override suspend fun fetchMaterial(materialIds: List<Int>): List<MaterialBase> {
        try {
            val result = getPelnetixApi().material.byIds(
                com.welvavex.kmp.pelnetix.api.models.material.ByIdsApiRequest(materialIds)
            )

            if (result.status != 0) {
                errorLog("Material by Ids Request has failed. Error Code = ${result.errorMessages}")
                throw ApiError(
                    result.status,
                    getErrorOrWarningMessages(result)
                )
            }

            if (result.value == null) {
                warn("Material by Ids Request returned null value. Warning: ${result.warningMessages}")
            }

            return result.value ?: listOf()
        } catch (e: Exception) {
            errorLog("Exception fetching Material by Ids services from pelnetix", e)
            throw e
        }
    }

    /**
     * Returns a map keyed by code type, each entry holding that type's code descriptions, with the
     * same status check, null warning and empty fallback as the methods above.
     */
    override suspend fun fetchCodes(codeTypes: Collection<String>): Map<String, List<CodeDesc>> {
        try {
            val result = getPelnetixApi().codes.byCodeType(ByCodeTypeApiRequest(codeTypes))

            if (result.status != 0) {
                errorLog("Codes by CodeType Request has failed. Code Type GLACCOUNT does not exist or has no Codes. Error Code = ${result.errorMessages}")
                throw ApiError(
                    result.status,
                    getErrorOrWarningMessages(result)
                )
            }

            if (result.value == null) {
                warn("Codes by CodeType Request returned null value. Warning: ${result.warningMessages}")
            }

            return result.value ?: mapOf()
        } catch (e: Exception) {
            errorLog("Exception fetching Codes by CodeType services from pelnetix", e)
            throw e
        }
    }

    /**
     * Fetches question and answer data for the given inspection template Ids, with the same
     * failure and null handling as the other fetch methods.
     */
    override suspend fun fetchInspectionTemplatesQA(inspectionTemplateIds: List<Int>): List<InspTemplateQA> {
        try {
            val result =
                getPelnetixApi().inspectionTemplate.qa(QAApiRequest(inspectionTemplateIds))

            if (result.status != 0) {
                errorLog("Inspection Templates QA Request has failed. Error Code = ${result.errorMessages}")
                throw ApiError(
                    result.status,
                    getErrorOrWarningMessages(result)
                )
            }

            if (result.value == null) {
                warn("Inspection Templates QA Request returned null value. Warning: ${result.warningMessages}")
            }

            // With a null value this returns an empty list rather than one entry per requested Id.
            return result.value ?: listOf()
        } catch (e: Exception) {
            errorLog("Exception fetching Inspection Templates QA services from pelnetix", e)
            throw e
        }
    }

}
