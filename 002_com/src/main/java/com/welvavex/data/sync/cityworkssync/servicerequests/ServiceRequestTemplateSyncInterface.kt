/*
 * Declares service request template sync: two fetches through the service interface that may
 * return null, and one insert into the given ConfigDatabase of templates with custom fields, crew
 * employees and crew equipment.
 */
package com.welvavex.data.sync.cityworkssync.servicerequests

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface
import com.welvavex.kmp.pelnetix.api.models.CWFieldBase
import com.welvavex.kmp.pelnetix.api.models.ProblemLeafBase
import com.welvavex.kmp.pelnetix.api.models.ProblemNode
import com.welvavex.kmp.pelnetix.api.models.crew.EmployeeBase
import com.welvavex.kmp.pelnetix.api.models.crew.EquipmentBase

/**
 * Crew employees and equipment arrive as maps keyed by Int. deleteAndInsertNewTemplates defaults
 * to false, so callers may leave it out.
 */
interface ServiceRequestTemplateSyncInterface {
    suspend fun fetchProblemLeafBases(pelnetixService: PelnetixServiceInterface, configDatabase: ConfigDatabase): List<ProblemLeafBase>?
    suspend fun fetchProblemNodes(pelnetixService: PelnetixServiceInterface, configDatabase: ConfigDatabase): List<ProblemNode>?
    fun insertServiceRequestTemplateConfigs(
        templateList: List<ProblemLeafBase>,
        universalCustomFieldList: List<CWFieldBase>,
        crewEmployees: Map<Int, List<EmployeeBase>>, isEmptyAccountDomains: Boolean,
        configDatabase: ConfigDatabase,
        pelnetixService: PelnetixServiceInterface,
        crewEquipments: Map<Int, List<EquipmentBase>>,
        deleteAndInsertNewTemplates: Boolean = false
    )
}
