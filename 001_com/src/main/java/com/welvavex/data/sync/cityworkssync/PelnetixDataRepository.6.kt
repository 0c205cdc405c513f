package com.welvavex.data.sync.cityworkssync

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.sync.cityworkssync.cases.CaseTemplateSyncInterface
import com.welvavex.data.sync.cityworkssync.inspections.InspectionTemplatesSyncInterface
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestConfigurationsInterface
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestTemplateSyncInterface
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderConfigurationsInterface
import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.models.CWFieldBase
import com.welvavex.kmp.pelnetix.api.models.InspTempEntityBase
import com.welvavex.kmp.pelnetix.api.models.InspTemplateBase
import com.welvavex.kmp.pelnetix.api.models.ProblemLeafBase
import com.welvavex.kmp.pelnetix.api.models.pll.BusinessCaseLabelItemBase
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface

/**
 * Fetches Pelnetix templates and configurations and persists them into the config databases.
 */
class PelnetixDataRepository(
    private val caseTemplateSyncSync: CaseTemplateSyncInterface,
    private val pelnetixService: PelnetixServiceInterface,
    private val inspectionTemplatesSync: InspectionTemplatesSyncInterface,
    private val serviceRequestTemplateSync: ServiceRequestTemplateSyncInterface,
    private val workOrderConfigurations: WorkOrderConfigurationsInterface,
    private val serviceRequestConfigurations: ServiceRequestConfigurationsInterface,
    private val commonConfigSyncHelper: CommonConfigSyncInterface,
    private val credentialsServiceInterface: CredentialsServiceInterface,
) : PelnetixDataRepositoryInterface, DbClient {

    override suspend fun fetchTemplates(
        tempDb: Boolean,
        entityTypes: List<String>
    ): Map<String, List<InspTemplateBase>> {
        val templateList = pelnetixService.fetchInspectionTemplatesByEntityTypes(entityTypes)
        // A template with no id is keyed as 0, so several id-less templates collapse onto the same
        // key.
        val templateIdList = templateList.map { it.inspTemplateId ?: 0 }
        // When ids repeat, associateBy keeps the last template for that id.
        val templateIdToTemplate = templateList.associateBy { it.inspTemplateId ?: 0 }

        val entityTemplateIdList: List<InspTempEntityBase> =
            pelnetixService.fetchInspectionTemplatesEntityTypes(templateIdList)

        //For Every entityType get the template Id mapping
        val entityToTemplateIdList = entityTemplateIdList.groupBy { it.applyToEntity }


        // Entity types with no template mappings do not appear as keys in the returned map.
        return entityToTemplateIdList.map {
            // Every entity mapping must point at a template from the first fetch; an unknown id
            // throws and aborts the whole result.
            it.key to it.value.map { insTemplateEntityList ->
                templateIdToTemplate[insTemplateEntityList.inspTemplateId]!!
            }
        }.toMap()
    }

    override suspend fun fetchUniversalCustomFields(): List<CWFieldBase> {
        // Get universal custom fields for the given domain and table types
        val domainIds = listOf(1)
        val tableTypes = listOf(2, 4, 3)
        return pelnetixService.fetchUniversalCustomFieldsByType(domainIds, tableTypes)
    }

    override suspend fun fetchServiceRequestTemplates(): List<ProblemLeafBase> {
        return serviceRequestTemplateSync.fetchProblemLeafBases(
            pelnetixService, getConfigDatabase()
        )
    }

    override suspend fun fetchAndPersistServiceRequestProblemNodes() {
        val problemNodes = serviceRequestTemplateSync.fetchProblemNodes(
            pelnetixService, getConfigDatabase()
        )
        // The problem nodes always go to the main config database, with no temp-database option
        // here.
        serviceRequestConfigurations.insertServiceRequestProblemNodes(
            getConfigDatabase(), problemNodes
        )
    }

    override suspend fun fetchAndPersistCrewCostAndActivityTemplates(
        businessCaseLabelList: List<BusinessCaseLabelItemBase>,
        inspectionTemplateList: List<InspTemplateBase>,
        srTemplateList: List<ProblemLeafBase>,
        universalCustomFieldList: List<CWFieldBase>,
        tempDb: Boolean,
    ) {
        // Save Data Downloaded to Appropriate Tables
        val configDatabase: ConfigDatabase = if (tempDb) getConfigTempDatabase() else getConfigDatabase()
        // When tempDb is true, every insert in this method goes to the temp config database;
        // otherwise it goes to the main one.
        caseTemplateSyncSync.insertCaseTemplateConfigs(
            pelnetixService,
            configDatabase,
            businessCaseLabelList
        )

        val pelnetixEmployeeSid= credentialsServiceInterface.getPelnetixEmployeeSid()
        // A missing employee SID becomes 0; a non-numeric one throws NumberFormatException.
        val employeeSid= if(pelnetixEmployeeSid!=null) Integer.parseInt(pelnetixEmployeeSid) else 0
        // Get Crew Related Data
        val (
            _,
            crewEmployees,
            crewEquipments,
            crewMaterials,
            accountDomainValues,
            isEmptyAccountDomains) = commonConfigSyncHelper.fetchAndPersistCrewCostDomainValues(
                employeeSid, tempDb)

        // The crew lists come from the helper call above, so that call must run before these
        // inserts and the two template inserts below.
        workOrderConfigurations.insertWorkOrderCrewRelationships(
            configDatabase,
            crewEmployees,
            crewEquipments,
            crewMaterials,
            accountDomainValues
        )

        workOrderConfigurations.insertContractorRelationship(configDatabase)

        inspectionTemplatesSync.insertInspectionTemplateConfigs(
            pelnetixService,
            configDatabase,
            inspectionTemplateList,
            universalCustomFieldList,
            crewEmployees,
            crewEquipments,
            isEmptyAccountDomains
        )

        serviceRequestTemplateSync.insertServiceRequestTemplateConfigs(
            srTemplateList,
            universalCustomFieldList,
            crewEmployees,
            false,
            configDatabase,
            pelnetixService,
            crewEquipments
        )
    }
}
