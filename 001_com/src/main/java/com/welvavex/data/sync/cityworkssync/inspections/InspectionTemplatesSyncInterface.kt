package com.welvavex.data.sync.cityworkssync.inspections

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface
import com.welvavex.kmp.pelnetix.api.models.CWFieldBase
import com.welvavex.kmp.pelnetix.api.models.InspTemplateBase
import com.welvavex.kmp.pelnetix.api.models.crew.EmployeeBase
import com.welvavex.kmp.pelnetix.api.models.crew.EquipmentBase
import tables.pelnetix.CWInspectionTemplate

/**
 * Sync contract for inspection templates. persistInspectionTemplates writes the given templates
 * and returns the stored rows. insertInspectionTemplateConfigs suspends because it is passed the
 * Pelnetix service. Both crew maps are keyed by Int.
 */
interface InspectionTemplatesSyncInterface {
    fun persistInspectionTemplates(
        database: ConfigDatabase,
        inspectionTemplates: List<InspTemplateBase>
    ): List<CWInspectionTemplate>

    suspend fun insertInspectionTemplateConfigs(
        pelnetixService: PelnetixServiceInterface,
        configDatabase: ConfigDatabase,
        templateList: List<InspTemplateBase>,
        universalCustomFieldList: List<CWFieldBase>,
        crewEmployees: Map<Int, List<EmployeeBase>>,
        crewEquipments: Map<Int, List<EquipmentBase>>,
        isEmptyAccountDomains: Boolean
    )
}
