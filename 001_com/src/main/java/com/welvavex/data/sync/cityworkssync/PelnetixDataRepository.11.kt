package com.welvavex.data.sync.cityworkssync

import com.welvavex.data.UserPrefUtils
import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.models.CodeDesc
import com.welvavex.kmp.pelnetix.api.models.PreferenceDomain
import com.welvavex.kmp.pelnetix.api.models.ProjectNameDescription
import com.welvavex.kmp.pelnetix.api.models.contractor.ContractorBase
import com.welvavex.kmp.pelnetix.api.models.entity.EntityConfiguration
import com.welvavex.kmp.pelnetix.api.models.workorder.contract.ContractBase
import com.welvavex.kmp.util.debug
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import kotlinx.serialization.json.Json

// Private download helpers that fetch Pelnetix contracts, contractors, service request statuses,
// caller types, caller titles and districts, plus a helper that maps entity configurations to
// their UID fields.
class PelnetixDataRepository(
    private val pelnetixService: PelnetixServiceInterface,
) : PelnetixDataRepositoryInterface, DbClient {

    private suspend fun downloadWorkOrderContract(): List<ContractBase> {
        return pelnetixService.fetchWorkOrderContracts()
    }

    private suspend fun downloadContractors(): List<ContractorBase> {
        return pelnetixService.fetchAllContractors()
    }

    private suspend fun downloadServiceRequestStatus(filteredPreferences: List<PreferenceDomain>): List<CodeDesc> {
        // Statuses coded CANCEL or CLOSED are removed in any letter case. A null code becomes ""
        // and is kept, and it sorts first after sortedBy.
        val statusesResult = pelnetixService.fetchServiceRequestStatuses().filter {
            val upperCaseCode = it.code?.uppercase() ?: ""
            upperCaseCode != "CANCEL" && upperCaseCode != "CLOSED"
        }.sortedBy { it.code }

        statusesResult.forEach {
            debug(it.code + ", " + it.description)
        }
        info("")

        // find returns the first preference with this element.
        val serviceRequestStartStatus =
            filteredPreferences.find { it.element == "REQUESTSTATUS" }
        val serviceRequestCompleteStatus =
            filteredPreferences.find { it.element == "MOBILECOMPLETESRSTATUS" }
        var startStatus: String? = null
        var completeStatusJSON: String? = null
        statusesResult.forEach {
            // Matching against defaultValue is case-sensitive, and a preference naming a
            // filtered-out status never matches. If several statuses share the code, each match
            // rewrites the pref, so the last one wins.
            if (serviceRequestStartStatus != null && it.code == serviceRequestStartStatus.defaultValue) {
                startStatus = Json.encodeToString(CodeDesc.serializer(), it)
                // The pref is written only on a match, so with no match any value stored earlier
                // stays in place.
                UserPrefUtils.setPref("pk_pelnetix_service_request_start_status", startStatus ?: "")
                info("Pelnetix ServiceRequest Start Status: ${it.code} (description = '${it.description}')")
            }
            if (serviceRequestCompleteStatus != null && it.code == serviceRequestCompleteStatus.defaultValue) {
                completeStatusJSON = Json.encodeToString(CodeDesc.serializer(), it)
                UserPrefUtils.setPref("pk_pelnetix_service_request_complete_status", completeStatusJSON ?: "")
                info("Pelnetix ServiceRequest Complete Status: ${it.code} (description = '${it.description}')")
            }
        }
        // A missing status is only logged; the filtered list is still returned.
        if (startStatus == null) errorLog("Warning: Pelnetix Service Request Start Status not found.")
        if (completeStatusJSON == null) errorLog("Warning: Pelnetix Service Request Complete Status not found.")

        return statusesResult
    }

    private suspend fun downloadProjectsOverView(): List<ProjectNameDescription> {
        val projectsQuickView = pelnetixService.fetchProjectsOverView(emptyList())
        projectsQuickView.forEach {
            info(it.projectSid.toString() + ", " + it.projectName)
        }
        return projectsQuickView
    }

    private suspend fun downloadServiceRequestCallerTypes(): List<CodeDesc> {
        val callerTypes = pelnetixService.fetchServiceRequestCallerTypes()
        callerTypes.forEach {
            debug(it.code + ", " + it.description)
        }
        return callerTypes
    }

    private suspend fun downloadServiceRequestCallerTitles(): List<CodeDesc> {
        val callerTypes = pelnetixService.fetchServiceRequestCallerTitles()
        callerTypes.forEach {
            debug(it.code + ", " + it.description)
        }
        return callerTypes
    }

    private suspend fun downloadDistricts(): List<CodeDesc> {
        val districts = pelnetixService.fetchDistricts()
        districts.forEach {
            debug(it.code + ", " + it.description)
        }
        return districts
    }

    private fun convertConfigurationToEntityUidFields(entityConfigurations: List<EntityConfiguration>): Map<String, String> {
        // Deduplication runs before the null checks, so only the first configuration per
        // entityType counts. For types A(uid null), A("Id"), B("Key") the result is {B=Key},
        // because A's first entry is dropped and the later one never gets a chance.
        return entityConfigurations.distinctBy { it.entityType }.mapNotNull {
            val entityTypeValue = it.entityType ?: return@mapNotNull null
            val entityUidValue = it.entityUidField ?: return@mapNotNull null
            entityTypeValue to entityUidValue
        }.toMap()
    }

}
