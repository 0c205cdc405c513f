/*
 * The two fetch calls are suspend functions, while the insert call is not suspending and takes the
 * template list in the same type the leaf fetch returns, plus custom fields and crew employee and
 * equipment maps keyed by Int.
 */
package com.welvavex.data.sync.cityworkssync.servicerequests

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.sync.cityworkssync.CostJobData
import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface
import com.welvavex.kmp.pelnetix.api.models.CWFieldBase
import com.welvavex.kmp.pelnetix.api.models.ProblemLeafBase
import com.welvavex.kmp.pelnetix.api.models.ProblemNode
import com.welvavex.kmp.pelnetix.api.models.crew.EmployeeBase
import com.welvavex.kmp.pelnetix.api.models.crew.EquipmentBase

/**
 * Fetches service request templates and problem nodes from Pelnetix and writes the template
 * configuration into the config database.
 */
interface ServiceRequestTemplateSyncInterface {
    suspend fun fetchProblemLeafBases(
        pelnetixService: PelnetixServiceInterface, configDatabase: ConfigDatabase
    ): List<ProblemLeafBase>

    suspend fun fetchProblemNodes(
        pelnetixService: PelnetixServiceInterface, configDatabase: ConfigDatabase
    ): List<ProblemNode>

    /**
     * deleteAndInsertNewTemplates defaults to false and costJobData to null, so callers may omit
     * both.
     */
    fun insertServiceRequestTemplateConfigs(
        templateList: List<ProblemLeafBase>,
        universalCustomFieldList: List<CWFieldBase>,
        crewEmployees: Map<Int, List<EmployeeBase>>,
        isEmptyAccountDomains: Boolean,
        configDatabase: ConfigDatabase,
        pelnetixService: PelnetixServiceInterface,
        crewEquipments: Map<Int, List<EquipmentBase>>,
        deleteAndInsertNewTemplates: Boolean = false,
        costJobData: CostJobData? = null
    )
}
