package com.welvavex.data.sync.cityworkssync.inspections

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.sync.cityworkssync.CostJobData
import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface
import com.welvavex.kmp.pelnetix.api.models.CWFieldBase
import com.welvavex.kmp.pelnetix.api.models.InspTemplateBase
import com.welvavex.kmp.pelnetix.api.models.crew.EmployeeBase
import com.welvavex.kmp.pelnetix.api.models.crew.EquipmentBase
import tables.pelnetix.CWInspectionTemplate

/**
 * persistInspectionTemplates is not a suspend function, so it runs to completion on the caller's
 * thread. Both template and custom field lists accept null elements, yet the persisted result is
 * typed non-null. Only insertInspectionTemplateConfigs defaults deleteAndInsertNewTemplates to
 * false; persistInspectionTemplates requires callers to choose it explicitly.
 */
interface InspectionTemplatesSyncInterface {

    /**
     * Inserts the configurations for the given inspection templates.
     *
     * @param pelnetixService Instance of PelnetixService for network operations
     * @param configDatabase Configuration database instance
     * @param templateList List of inspection templates
     * @param universalCustomFieldList List of universal custom fields
     * @param crewEmployees Map of crew sids to lists of employees
     * @param crewEquipments Map of crew sids to lists of equipment
     * @param isEmptyAccountDomains Flag indicating if account domains are empty
     * @param deleteAndInsertNewTemplates Whether existing templates are replaced, defaulting to `false`
     */
    suspend fun insertInspectionTemplateConfigs(
        pelnetixService: PelnetixServiceInterface,
        configDatabase: ConfigDatabase,
        templateList: List<InspTemplateBase>,
        universalCustomFieldList : List<CWFieldBase>,
        crewEmployees: Map<Int, List<EmployeeBase>>,
        crewEquipments: Map<Int, List<EquipmentBase>>,
        isEmptyAccountDomains: Boolean,
        deleteAndInsertNewTemplates: Boolean = false,
        costJobData: CostJobData? = null
    )

    /**
     * Inserts or updates Inspection Template in the database.
     *
     * @return List of persisted [CWInspectionTemplate] entities.
     */
    fun persistInspectionTemplates(
        database: ConfigDatabase,
        inspectionTemplates: List<InspTemplateBase>,
        deleteAndInsertNewTemplates: Boolean
    ): List<CWInspectionTemplate>
}
