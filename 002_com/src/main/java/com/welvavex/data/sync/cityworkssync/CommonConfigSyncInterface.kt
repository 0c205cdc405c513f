/*
 * Declares how sync code downloads configuration and writes it into a ConfigDatabase: crews and
 * their employees, equipment and materials, custom fields and their code types, account domain
 * values, relationships and per-entity template lists. The per-crew downloads take the crew list
 * returned by downloadCrews, so crews are fetched first. Their Int-keyed maps then feed
 * persistCostDomainValues and createCrewRelationShip. The companion holds a submodule name and a
 * sentinel crew id string.
 */
package com.welvavex.data.sync.cityworkssync

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.kmp.pelnetix.api.models.CWFieldBase
import com.welvavex.kmp.pelnetix.api.models.CategoryCustField
import com.welvavex.kmp.pelnetix.api.models.CodeDesc
import com.welvavex.kmp.pelnetix.api.models.InspTemplateBase
import com.welvavex.kmp.pelnetix.api.models.ProblemLeafBase
import com.welvavex.kmp.pelnetix.api.models.crew.CrewBase
import com.welvavex.kmp.pelnetix.api.models.crew.EmployeeBase
import com.welvavex.kmp.pelnetix.api.models.crew.EquipmentBase
import com.welvavex.kmp.pelnetix.api.models.crew.MaterialBase
import com.welvavex.kmp.pelnetix.api.models.pll.BusinessCaseLabelItemBase
import com.welvavex.kmp.pelnetix.api.models.workorder.templates.WOTemplateBase
import tables.classification.Category
import tables.classification.CategoryValue
import tables.domain.Relationship
import tables.forms.DomainValue

interface CommonConfigSyncInterface {
    suspend fun fetchAndPersistFieldValidationConfiguration(configDatabase: ConfigDatabase)
    /**
     * Takes both the category custom fields and the universal ones, such as the list returned by
     * fetchUniversalCustomFields, and writes their code types into the given database.
     */
    suspend fun fetchAndPersistCustomFieldsCodeTypes(
        configDataBase: ConfigDatabase,
        customFields: List<CategoryCustField>,
        universalCustomFields: List<CWFieldBase>
    )

    suspend fun fetchUniversalCustomFields(): List<CWFieldBase>
    suspend fun downloadAccountDomainValues(): List<DomainValue>
    /**
     * Each per-crew download returns a map from Int to a list, which is the same shape
     * persistCostDomainValues and createCrewRelationShip accept.
     */
    suspend fun downloadCrewMaterials(tempDb: Boolean, crews: List<CrewBase>): Map<Int, List<MaterialBase>>
    suspend fun downloadCrewEquipments(crews: List<CrewBase>): Map<Int, List<EquipmentBase>>
    suspend fun downloadCrewEmployees(crews: List<CrewBase>): Map<Int, List<EmployeeBase>>
    suspend fun downloadCrews(tempDb: Boolean, employeeSid: Int): List<CrewBase>
    suspend fun fetchAndPersistCrewCostDomainValues(
        employeeSid: Int,
        tempDb: Boolean = false
    ): CrewCostEmployeesAndEquipments

    /**
     * Not suspending: it takes results that were already downloaded and only writes them into the
     * given ConfigDatabase.
     */
    fun persistCostDomainValues(
        configDataBase: ConfigDatabase,
        crews: List<CrewBase>,
        crewEmployees: Map<Int, List<EmployeeBase>>,
        crewEquipments: Map<Int, List<EquipmentBase>>,
        crewMaterials: Map<Int, List<MaterialBase>>,
        accountDomainValues: List<DomainValue>
    )

    fun getCategory(): Category
    fun getCategoryValue(codeDesc: CodeDesc, category: Category): CategoryValue
    /**
     * costAttributes may be null, and the equipment and material maps default to empty, so a call
     * with only the first two arguments builds relationships from employee data alone.
     */
    fun createCrewRelationShip(
        costAttributes: Map<String, AttributeDefinitionData>?,
        crewEmployees: Map<Int, List<EmployeeBase>>,
        crewEquipments: Map<Int, List<EquipmentBase>> = emptyMap(),
        crewMaterials: Map<Int, List<MaterialBase>> = emptyMap()
    ): List<Relationship>

    fun disableAccountAttribute(costAttributes: Collection<AttributeDefinitionData>): List<AttributeDefinitionData>
    fun clearTempCacheVariables()
    fun createInvestigationRelationShip(
        investigationAttributeDefinitionId: String,
        investigationDateAttributeDefinitionId: String
    ): Relationship

    fun createContractorRelationShip(
        contractorAttributeDefinitionId: String,
        contractorBillableAttributeDefinitionId: String
    ): Relationship

    /**
     * Both flags default to false, so a call that names only the four maps leaves existing entries
     * in place unless an implementation decides otherwise.
     */
    fun persistDomainItemTypeMapLayer(
        tempDb: Boolean = false,
        deleteExistingEntries: Boolean = false,
        businessCaseLabelMapList: Map<Long, List<BusinessCaseLabelItemBase>>,
        entityToInspectionTemplates: Map<String, List<InspTemplateBase>>,
        entityToWoTemplateList: Map<String, List<WOTemplateBase>>,
        entityToSrTemplateList: Map<String, List<ProblemLeafBase>>
    )

    companion object {
        const val CONFIG_SUBMODULE = "config"
        const val ALL_CREW_ID = "-1"
    }


}
