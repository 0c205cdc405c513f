/*
 * Declares the steps that build inspection configuration: display groups and attributes from
 * CWInspectionTemplate entries, map configuration, and inspection domain item classification, each
 * taking a ConfigDatabase except insertMapConfig.
 */
package com.welvavex.data.sync.cityworkssync.inspections

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.sync.cityworkssync.CostJobData
import com.welvavex.kmp.pelnetix.api.models.CWFieldBase
import com.welvavex.kmp.pelnetix.api.models.crew.EmployeeBase
import com.welvavex.kmp.pelnetix.api.models.crew.EquipmentBase
import tables.pelnetix.CWInspectionTemplate

interface InspectionConfigurationsInterface {
    /**
     * Besides the templates, the method receives crew employees and equipment keyed by Int,
     * optional cost job data, the isEmptyAccountDomains flag and universalCustomFieldList.
     */
    fun insertDisplayGroupAndAttributes(
        database: ConfigDatabase,
        templateBases: List<CWInspectionTemplate>,
        crewEmployees: Map<Int, List<EmployeeBase>>,
        crewEquipments: Map<Int, List<EquipmentBase>>,
        costJobData: CostJobData?,
        isEmptyAccountDomains: Boolean,
        universalCustomFieldList: List<CWFieldBase>,
    )

    fun insertMapConfig()

    fun insertInspectionDomainItemClassification(database: ConfigDatabase)
}
