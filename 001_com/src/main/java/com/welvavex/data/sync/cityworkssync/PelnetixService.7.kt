package com.welvavex.data.sync.cityworkssync

import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.models.CodeDesc
import com.welvavex.kmp.pelnetix.api.models.codes.ByCodeTypeApiRequest
import com.welvavex.kmp.pelnetix.api.models.crew.EquipmentBase
import com.welvavex.kmp.pelnetix.api.models.crew.MaterialApiRequest
import com.welvavex.kmp.pelnetix.api.models.crew.MaterialBase
import com.welvavex.kmp.pelnetix.api.models.form.template.InspTemplateQA
import com.welvavex.kmp.pelnetix.api.models.inspectiontemplate.QAApiRequest
import com.welvavex.kmp.pelnetix.api.models.workorder.templates.WOTemplateName
import com.welvavex.kmp.pelnetix.api.models.workordertemplate.TemplateNamesApiRequest
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.warn

/**
 * Each fetch calls the API, logs and rethrows failures, and returns the value or an empty result.
 */
class PelnetixService : PelnetixServiceInterface, DbClient {
    /**
     * Returns the equipment for the given ids, or an empty list when the server reports success
     * with no value.
     */
    override suspend fun fetchEquipment(equipmentIds: List<Int>): List<EquipmentBase> {
        val result = try {
            // Fully qualified for the same reason as the material request: a second
            // ByIdsApiRequest exists under the material package.
            getPelnetixApi().equipment.byIds(
                request = com.welvavex.kmp.pelnetix.api.models.equipment.ByIdsApiRequest(equipmentIds = equipmentIds)
            )
        } catch (e: Exception) {
            errorLog(message = "Exception fetching Equipment by Ids services from pelnetix", exception = e)
            // Catching Exception also catches coroutine cancellation. Rethrowing it unchanged
            // keeps cancellation propagating to the caller.
            throw e
        }
        try {
            // Status 0 is the only success value. Any other status becomes an ApiError carrying
            // that status and the server's messages, so a failed call never hands back a partial
            // value.
            if (result.status != 0) {
                errorLog("Equipment by Ids Request has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            // A null value with status 0 is not treated as an error. It is only logged as a
            // warning, and the caller receives an empty list rather than null.
            if (result.value == null) {
                warn("Equipment by Ids Request returned null value. Warning: ${result.warningMessages}")
            }
            return result.value ?: emptyList()
        } catch (e: Exception) {
            errorLog(message = "Exception fetching Equipment by Ids services from pelnetix", exception = e)
            throw e
        }
    }

    /**
     * Returns the server's mapping as-is, or an empty map when the server reports success with no
     * value.
     */
    override suspend fun fetchMaterialIds(crewIds: List<Int>): Map<Int, List<Int>> {
        val result = try {
            getPelnetixApi().crew.material(request = MaterialApiRequest(crewIds))
        } catch (e: Exception) {
            errorLog(message = "Exception fetching Material Ids services from pelnetix", exception = e)
            throw e
        }
        try {
            if (result.status != 0) {
                errorLog("Material Ids Request has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            if (result.value == null) {
                warn("Material Ids Request returned null value. Warning: ${result.warningMessages}")
            }
            return result.value ?: emptyMap()
        } catch (e: Exception) {
            errorLog(message = "Exception fetching Material Ids services from pelnetix", exception = e)
            throw e
        }
    }

    override suspend fun fetchMaterial(materialIds: List<Int>): List<MaterialBase> {
        val result = try {
            // Written fully qualified because the equipment and material packages each define
            // their own ByIdsApiRequest, and both are used in this file.
            getPelnetixApi().material.byIds(
                request = com.welvavex.kmp.pelnetix.api.models.material.ByIdsApiRequest(materialIds = materialIds)
            )
        } catch (e: Exception) {
            errorLog(message = "Exception fetching Material by Ids services from pelnetix", exception = e)
            throw e
        }
        try {
            if (result.status != 0) {
                errorLog("Material by Ids Request has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            if (result.value == null) {
                warn("Material by Ids Request returned null value. Warning: ${result.warningMessages}")
            }
            return result.value ?: emptyList()
        } catch (e: Exception) {
            errorLog(message = "Exception fetching Material by Ids services from pelnetix", exception = e)
            throw e
        }
    }

    /**
     * Requests all given code types in one call and returns an empty map when the server sends no
     * value.
     */
    override suspend fun fetchCodes(codeTypes: Collection<String>): Map<String, List<CodeDesc>> {
        val result = try {
            getPelnetixApi().codes.byCodeType(request = ByCodeTypeApiRequest(codeTypes))
        } catch (e: Exception) {
            errorLog(message = "Exception fetching Codes by CodeType services from pelnetix", exception = e)
            throw e
        }
        try {
            if (result.status != 0) {
                errorLog("Codes by CodeType Request has failed. Code Type GLACCOUNT does not exist or has no Codes. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            if (result.value == null) {
                warn("Codes by CodeType Request returned null value. Warning: ${result.warningMessages}")
            }
            return result.value ?: emptyMap()
        } catch (e: Exception) {
            errorLog(message = "Exception fetching Codes by CodeType services from pelnetix", exception = e)
            throw e
        }
    }

    /**
     * Returns QA entries for the given template ids, or an empty list when the server sends no
     * value.
     */
    override suspend fun fetchInspectionTemplatesQA(inspectionTemplateIds: List<Int>): List<InspTemplateQA> {
        val result = try {
            getPelnetixApi().inspectionTemplate.qa(
                request = QAApiRequest(inspectionTemplateIds)
            )
        } catch (e: Exception) {
            errorLog(message = "Exception fetching Inspection Templates QA services from pelnetix", exception = e)
            throw e
        }
        try {
            if (result.status != 0) {
                errorLog("Inspection Templates QA Request has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            if (result.value == null) {
                warn("Inspection Templates QA Request returned null value. Warning: ${result.warningMessages}")
            }
            return result.value ?: emptyList()
        } catch (e: Exception) {
            errorLog(message = "Exception fetching Inspection Templates QA services from pelnetix", exception = e)
            throw e
        }
    }

    /**
     * Returns an empty list for no entity types or no server value; a nonzero status throws
     * ApiError.
     */
    override suspend fun fetchWoTemplateNamesByEntityTypes(
        entityTypes: List<String>
    ): List<WOTemplateName> {
        // An empty entityTypes list returns an empty list without calling the API. The other
        // fetches in this class pass empty id lists straight through to the server.
        if (entityTypes.isEmpty()) {
            warn("Workorder Template Names By Entity Types Request can't be performed with empty entityTypes.")
            return emptyList()
        }
        val result = try {
            getPelnetixApi().workOrderTemplate.templateNames(
                request = TemplateNamesApiRequest(
                    entityTypes = entityTypes
                )
            )
        } catch (e: Exception) {
            errorLog(message = "Exception fetching Workorder Template Names By Entity Types services from pelnetix", exception = e)
            throw e
        }
        try {
            if (result.status != 0) {
                errorLog("Workorder Template Names By Entity Types Request has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            if (result.value == null) {
                warn("Workorder Template Names By Entity Types Request returned null value. Warning: ${result.warningMessages}")
            }
            return result.value ?: emptyList()
        } catch (e: Exception) {
            errorLog(message = "Exception fetching Workorder Template Names By Entity Types services from pelnetix", exception = e)
            throw e
        }
    }

}
