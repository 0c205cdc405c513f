package com.welvavex.data.sync.cityworkssync

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderConfigurations
import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.models.crew.CrewBase
import com.welvavex.kmp.util.info
import tables.forms.AttributeDefinition

/**
 * Handles the synchronization of common configuration data.
 */
class CommonConfigSync : CommonConfigSyncInterface, DbClient {
    private var crewCostDomainValues: CrewCostEmployeesAndEquipments = CrewCostEmployeesAndEquipments()

    /**
     * Fetches and persists the crew cost domain values from the repository.
     * If the crew cost domain values have already been fetched, it returns the stored values.
     *
     * @param employeeSid The SID of the employee.
     * @param tempDb Indicates whether to use the temporary database.
     * @return The crew cost domain values.
     */
    override suspend fun fetchAndPersistCrewCostDomainValues(
        employeeSid: Int,
        tempDb: Boolean,
    ): CrewCostEmployeesAndEquipments {
        info("Fetch and Persist Crew Cost")
        val configDataBase: ConfigDatabase = if (tempDb) getConfigTempDatabase() else getConfigDatabase()
        // The cache is keyed on nothing, so once crews are stored, later calls return them
        // whatever employeeSid or tempDb is passed; an empty crew list is never treated as cached
        // and triggers a full download every call.
        if (crewCostDomainValues.crews.isNotEmpty()) {
            return crewCostDomainValues
        }
        val crews: List<CrewBase> = downloadCrews(tempDb, employeeSid)
        val crewEmployees = downloadCrewEmployees(crews)
        val crewEquipments = downloadCrewEquipments(crews)
        val crewMaterials = downloadCrewMaterials(tempDb, crews)
        val accountDomainValues = downloadAccountDomainValues()
        val isEmptyAccountDomains = accountDomainValues.isEmpty()
        if (crews.isNotEmpty()) {
            // The first downloaded crew becomes the default crew for work order classification.
            updateDefaultValueForDefaultCrewAttribute(tempDb, crews[0])
        }

        // Cost and job data are derived from the crew employees, so this must run after they are
        // downloaded.
        val costJobData: CostJobData = fetchCostAndJobData(crewEmployees)
        persistCostDomainValues(
            configDataBase,
            crews,
            crewEmployees,
            crewEquipments,
            crewMaterials,
            accountDomainValues,
            costJobData,
        )

        // The cache is replaced only after persisting succeeds; if persisting throws, the previous
        // value stays.
        crewCostDomainValues = CrewCostEmployeesAndEquipments(
            crews = crews,
            crewMaterialResources = crewMaterials,
            crewEmployeesMap = crewEmployees,
            crewEquipmentsMap = crewEquipments,
            accountDomainValues = accountDomainValues,
            isEmptyAccountDomainValues = isEmptyAccountDomains,
            crewCostedEmployee = costJobData,
        )
        return crewCostDomainValues
    }

    private fun updateDefaultValueForDefaultCrewAttribute(tempDb: Boolean, crewBase: CrewBase) {
        val configDatabase = if (tempDb) getConfigTempDatabase() else getConfigDatabase()
        val defaultCrewAttributeDefinition: AttributeDefinition? =
            configDatabase.attributeDefinitionQueries.findByColumnNameAndFormDefinitionId(
                "default_crew",
                formDefinitionId = WorkOrderConfigurations.workorderClassificationFormDefinitionId,
            ).executeAsList().firstOrNull()
        // When no "default_crew" definition exists for the work order classification form, nothing
        // is written.
        defaultCrewAttributeDefinition?.copy(
            default_value = crewBase.crewId.toString(),
        )?.also {
            configDatabase.attributeDefinitionQueries.update(
                it,
            )
        }
    }
}
