package com.welvavex.data.sync.cityworkssync

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.ConfigDatabaseUtil
import com.welvavex.data.UserPrefUtils
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderConfigurations
import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.models.CodeDesc
import com.welvavex.kmp.pelnetix.api.models.PreferenceDomain
import com.welvavex.kmp.util.debug
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import kotlinx.serialization.json.Json

class PelnetixDataRepository(
    private val pelnetixService: PelnetixServiceInterface,
    private val configCache: ConfigCacheInterface
) : PelnetixDataRepositoryInterface, DbClient {

    private suspend fun downloadInspectionStatus(filteredPreferences: List<PreferenceDomain>): List<CodeDesc> {
        val statusesResult = pelnetixService.fetchInspectionStatuses()
        // A null code becomes "" and so is kept; only codes equal to CANCEL or CLOSED, ignoring
        // case, are dropped. Sorting by code puts null codes first.
        val statuses = statusesResult.filter {
            val code = it.code?.uppercase() ?: ""
            code != "CANCEL" && code != "CLOSED"
        }.sortedBy { it.code }
        statuses.forEach { status ->
            debug("${status.code}, ${status.description}")
        }
        info("")
        var startStatus: String? = null
        var completeStatusJSON: String? = null
        // Only the first preference with each element name is used; later duplicates are ignored.
        val inspectionStartStatus = filteredPreferences.firstOrNull { it.element == "INSPSTATUS" }
        val inspectionCompleteStatus =
            filteredPreferences.firstOrNull { it.element == "MOBILECOMPLETEINSPSTATUS" }
        // Matching runs over the filtered list, so a preferred default of CANCEL or CLOSED is
        // never found. The match on defaultValue is case-sensitive, unlike the filter. If several
        // statuses share the code, the last one's JSON is stored.
        statuses.forEach { status ->
            if (inspectionStartStatus != null && status.code == inspectionStartStatus.defaultValue) {
                startStatus = Json.encodeToString(CodeDesc.serializer(), status)
                UserPrefUtils.setPref(
                    key = "pk_pelnetix_insp_start_status",
                    value = startStatus ?: ""
                )
                info("Pelnetix Inspection Start Status: ${status.code} (description = '${status.description}')")
            }
            if (inspectionCompleteStatus != null && status.code == inspectionCompleteStatus.defaultValue) {
                completeStatusJSON = Json.encodeToString(CodeDesc.serializer(), status)

                UserPrefUtils.setPref(
                    key = "pk_pelnetix_insp_end_status",
                    value = completeStatusJSON ?: ""
                )
                info("Pelnetix Inspection Complete Status: ${status.code} (description = '${status.description}')")
            }
        }
        // When no status matches, the stored preference is left unchanged rather than cleared, so
        // an older value may remain.
        if (startStatus == null) {
            errorLog("Warning: Pelnetix Inspection Start Status not found.")
        }
        if (completeStatusJSON == null) {
            errorLog("Warning: Pelnetix Inspection Complete Status not found.")
        }
        return statuses
    }

    private suspend fun downloadInspectionPriorities(): List<CodeDesc> {
        val priorities = pelnetixService.fetchInspectionPriorities()
        // Priorities are not filtered, so every fetched priority is returned, sorted by code.
        val inspectionPriorities = priorities.sortedBy { it.code }
        inspectionPriorities.forEach { priority ->
            debug("${priority.code}, ${priority.description}")
        }
        return inspectionPriorities
    }

    private suspend fun downloadWorkorderStatus(
        database: ConfigDatabase,
        filteredPreferences: List<PreferenceDomain>
    ): List<CodeDesc> {
        val workorderStatusResult = pelnetixService.fetchWorkOrderStatuses()
        val statuses =
            workorderStatusResult.filter {
                val code = it.code?.uppercase() ?: ""
                code != "CANCEL" && code != "CLOSED"
            }.sortedBy { it.code }
        statuses.forEach { status ->
            debug("${status.code}, ${status.description}")
        }
        info("")
        var startStatus: String? = null
        var completeStatusJSON: String? = null
        val workOrderStartStatus = filteredPreferences.firstOrNull { it.element == "WORKORDERSTATUS" }
        val workOrderCompleteStatus = filteredPreferences.firstOrNull { it.element == "MOBILECOMPLETEWOSTATUS" }
        // The filtering, missing-match and duplicate rules are the same as for inspection
        // statuses.
        statuses.forEach { status ->
            if (workOrderStartStatus != null && status.code == workOrderStartStatus.defaultValue) {
                startStatus = Json.encodeToString(CodeDesc.serializer(), status)
                UserPrefUtils.setPref(
                    key = "pk_pelnetix_wo_start_status",
                    value = startStatus ?: ""
                )
                info("Pelnetix WorkOrder Start Status: ${status.code} (description = '${status.description}')")

                // With no cached definitions for the classification form, the map is empty and no
                // attribute default is updated.
                val attributeDefinitionMap =
                    (configCache.formDefinitionAttributeDefinitionsCache[WorkOrderConfigurations.workorderClassificationFormDefinitionId] ?: emptyMap()) as Map<String, AttributeDefinitionData>
                val statusAttribute = attributeDefinitionMap["status"]
                if (statusAttribute != null) {
                    // The work order "status" attribute takes the start status code as its default
                    // value, so new work orders open with that status.
                    val updatedAttributeDefinition = statusAttribute.copy(defaultValue = status.code)

                    // logic to update default value for open status in the attribute definition
                    ConfigDatabaseUtil.updateAttributeDefinition(database, updatedAttributeDefinition)
                }
            }
            if (workOrderCompleteStatus != null && status.code == workOrderCompleteStatus.defaultValue) {
                completeStatusJSON = Json.encodeToString(CodeDesc.serializer(), status)
                UserPrefUtils.setPref(
                    key = "pk_pelnetix_wo_end_status",
                    value = completeStatusJSON ?: ""
                )
                info("Pelnetix WorkOrder Complete Status: ${status.code} (description = '${status.description}')")
            }
        }
        if (startStatus == null) {
            errorLog("Warning: Pelnetix WorkOrder Start Status not found.")
        }
        if (completeStatusJSON == null) {
            errorLog("Warning: Pelnetix WorkOrder Complete Status not found.")
        }
        return statuses
    }

    private suspend fun downloadWorkorderPriorities(): List<CodeDesc> {
        val priorities = pelnetixService.fetchWorkOrderPriorities()
        val sortedPriorities = priorities.sortedBy { it.code }
        sortedPriorities.forEach { priority ->
            debug("${priority.code}, ${priority.description}")
        }
        return sortedPriorities
    }

}
