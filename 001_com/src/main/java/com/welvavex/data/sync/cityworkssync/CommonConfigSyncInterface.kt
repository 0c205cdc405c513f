/*
 * Declares the contract for syncing configuration into a ConfigDatabase: downloading crews and
 * their employees, equipment and materials, fetching custom fields and domain values, and building
 * Relationship records from attribute definitions. The parameter types chain the calls:
 * downloadCrews yields the CrewBase list that the employee, equipment and material downloads take,
 * and their Int-keyed maps feed createCrewRelationShip and persistCostDomainValues. The download
 * methods return nullable results while persistCostDomainValues takes non-null ones, so a caller
 * resolves nulls in between.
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
    companion object {
        const val CONFIG_SUBMODULE = "config"
        /**
         * Held as the text "-1" rather than an Int, so it compares only against string ids, not
         * the Int keys of the crew maps.
         */
        const val ALL_CREW_ID = "-1"
    }

    /**
     * Equipment and material maps default to empty, so a caller with only employees can omit them
     * and still get a relationship list.
     */
    fun createCrewRelationShip(
        costAttributes: Map<String, AttributeDefinitionData>?,
        crewEmployees: Map<Int, List<EmployeeBase>>,
        crewEquipments: Map<Int, List<EquipmentBase>> = emptyMap(),
        crewMaterials: Map<Int, List<MaterialBase>> = emptyMap()
    ): List<Relationship>

    /**
     * costJobData defaults to null, so implementations must build the employee cost-code
     * relationships without job data when it is absent.
     */
    fun createEmployeeCostCodeRelationShip(
        costAttributes: Map<String, AttributeDefinitionData>?,
        crewEmployees: Map<Int, List<EmployeeBase>>,
        costJobData: CostJobData? = null
    ): List<Relationship>

    fun createInvestigationRelationShip(
        investigationAttributeDefinitionId: String,
        investigationDateAttributeDefinitionId: String
    ): Relationship

    fun createContractorRelationShip(
        contractorAttributeDefinitionId: String,
        contractorBillableAttributeDefinitionId: String
    ): Relationship

    suspend fun fetchAndPersistFieldValidationConfiguration(configDatabase: ConfigDatabase)
    /**
     * universalCustomFields has the same type that fetchUniversalCustomFields returns, so that
     * call's result can be passed straight in.
     */
    suspend fun fetchAndPersistCustomFieldsCodeTypes(
        configDataBase: ConfigDatabase,
        customFields: List<CategoryCustField>,
        universalCustomFields: List<CWFieldBase>
    )

    suspend fun fetchUniversalCustomFields(): List<CWFieldBase>
    suspend fun downloadAccountDomainValues(): List<DomainValue>?
    suspend fun downloadCrewMaterials(
        tempDb: Boolean,
        crews: List<CrewBase>
    ): Map<Int, List<MaterialBase>>?

    suspend fun downloadCrewEquipments(crews: List<CrewBase>): Map<Int, List<EquipmentBase>>?
    suspend fun downloadCrewEmployees(crews: List<CrewBase>): Map<Int, List<EmployeeBase>>?
    suspend fun downloadCrews(tempDb: Boolean, employeeSid: Int): List<CrewBase>?

    suspend fun fetchAndPersistCrewCostDomainValues(
        employeeSid: Int,
        tempDb: Boolean = false
    ): CrewCostEmployeesAndEquipments

    suspend fun persistCostDomainValues(
        configDataBase: ConfigDatabase,
        crews: List<CrewBase>,
        crewEmployees: Map<Int, List<EmployeeBase>>,
        crewEquipments: Map<Int, List<EquipmentBase>>,
        crewMaterials: Map<Int, List<MaterialBase>>,
        accountDomainValues: List<DomainValue>,
        costJobData: CostJobData
    )

    fun getCategory(): Category
    fun getCategoryValue(codeDesc: CodeDesc, category: Category): CategoryValue
    fun disableAccountAttribute(costAttributes: Collection<AttributeDefinitionData>): List<AttributeDefinitionData>
    fun clearTempCacheVariables()
    /**
     * The four template and label maps come after defaulted flags and have no defaults, so callers
     * either pass every argument in order or name them.
     */
    fun persistDomainItemTypeMapLayer(
        tempDb: Boolean = false,
        deleteExistingEntries: Boolean = false,
        businessCaseLabelMapList: Map<Long, List<BusinessCaseLabelItemBase>>,
        entityToInspectionTemplates: Map<String, List<InspTemplateBase>>,
        entityToWoTemplateList: Map<String, List<WOTemplateBase>>,
        entityToSrTemplateList: Map<String, List<ProblemLeafBase>>
    )
}
