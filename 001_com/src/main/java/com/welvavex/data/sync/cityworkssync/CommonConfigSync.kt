/*
 * Downloads crew, employee, equipment, material, account and code data through pelnetixService and
 * writes it into a ConfigDatabase as domain values, crews, materials and relationship rows. Each
 * method writes either to the main handle or to the "temp" one, chosen per call by tempDb or by
 * the handle it is given. fetchAndPersistCrewCostDomainValues drives the crew path: downloadCrews,
 * then employees, equipment and materials for those crews, then accounts, then
 * persistCostDomainValues. That result stays cached in crewCostDomainValues until
 * clearTempCacheVariables is called. Crew storeroom choices are encoded as "storeroom-=-crewId"
 * ids, with -1 as the all-crew entry, and whether storeroom is licensed for the current user
 * decides between crew-storeroom-material links and plain crew-material links. Other entry points
 * store field validation scripts, code-type domains with a priority category, and domain item type
 * map layers.
 */
package com.welvavex.data.sync.cityworkssync

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.ConfigDatabaseUtil
import com.welvavex.data.DatabaseUtil
import com.welvavex.data.GlobalPrefUtils
import com.welvavex.data.Sequence
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.sync.cityworkssync.cases.CaseConfigurations
import com.welvavex.data.sync.cityworkssync.fieldvalidation.persistInspectionFieldValidationConfiguration
import com.welvavex.data.sync.cityworkssync.fieldvalidation.persistServiceRequestFieldValidationConfiguration
import com.welvavex.data.sync.cityworkssync.fieldvalidation.persistWorkOrderFieldValidationConfiguration
import com.welvavex.data.sync.cityworkssync.inspections.InspectionConfigurations
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestConfigurations
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderConfigurations
import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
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
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import com.welvavex.kmp.util.invertSign
import com.welvavex.kmp.util.warn
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text

import tables.classification.Category
import tables.classification.CategoryValue
import tables.pelnetix.Crew
import tables.pelnetix.Material
import tables.domain.DomainItemTypeMapLayer
import tables.domain.Relationship
import tables.forms.AttributeDefinition
import tables.forms.DomainValue

/**
 * Syncs shared Pelnetix configuration into either the main config database or the "temp" one.
 * This covers crew cost domain values and relationships, code type domains, field validation
 * scripts and domain item type map layers. Methods that take tempDb pick between the two handles.
 */
class CommonConfigSync(
    private val pelnetixService: PelnetixServiceInterface,
    val credentialsServiceInterface: CredentialsServiceInterface
) : CommonConfigSyncInterface, DbClient {

    /**
     * Both handles come from the injectDB delegate; the "temp" qualifier selects the second
     * database, and every method taking tempDb picks between these two.
     */
    private val configDatabase: ConfigDatabase by injectDB()
    private val configTempDatabase: ConfigDatabase by injectDB("temp")

    /**
     * Cache of the last crew cost download; fetchAndPersistCrewCostDomainValues returns it instead
     * of downloading again while its crews list is non-empty.
     */
    var crewCostDomainValues = CrewCostEmployeesAndEquipments()

    /**
     * Replacing the cache with an empty instance makes the next
     * fetchAndPersistCrewCostDomainValues call download and persist everything again.
     */
    override fun clearTempCacheVariables() {
        crewCostDomainValues = CrewCostEmployeesAndEquipments()
    }

    /**
     * Builds, without persisting, the relationship rows that filter cost child attributes by the
     * chosen crew. For each crew key, every listed item gets a row whose parent value is the crew
     * id, and each distinct item also gets a row under parent value "-1", the all-crew entry
     * written by getCrewDomainValues. Example: employees {5: [10, 11], 6: [11]} give (5,10),
     * (5,11), (6,11), (-1,10) and (-1,11), five rows. A cost type whose attribute pair is absent
     * from costAttributes, or a null map, adds nothing.
     */
    override fun createCrewRelationShip(
        costAttributes: Map<String, AttributeDefinitionData?>?,
        crewEmployees: Map<Int, List<EmployeeBase>>,
        crewEquipments: Map<Int, List<EquipmentBase>>,
        crewMaterials: Map<Int, List<MaterialBase>>
    ): List<Relationship> {
        // Collects labor, equipment and material rows in that order.
        val costRelationShips = mutableListOf<Relationship>()

        //Labor Cost Crew And Employee
        val laborCrewAttribute = costAttributes?.get("labor_crew")
        val laborEmployeeAttribute = costAttributes?.get("labor_employee")
        // Labor rows are only made when both the labor_crew and labor_employee attributes are
        // present.
        laborCrewAttribute?.let { crew ->
            laborEmployeeAttribute?.let { employees ->
                crewEmployees.forEach { (crewId, employees) ->
                    employees.map { employee ->
                        Relationship(
                            id = Sequence.nextValStr,
                            parentAttributeDefinitionId = laborCrewAttribute.id,
                            parentAttributeValue = crewId.toString(),
                            childAttributeDefinitionId = laborEmployeeAttribute.id,
                            childAttributeFilterValue = employee.employeeSid.toString(),
                            childAttributeNotInvertfilter = null
                        )
                    }.let { relationShips -> costRelationShips.addAll(relationShips) }
                }

                // An employee on several crews appears once under "-1", because distinctBy keeps
                // the first employee seen for each employeeSid.
                crewEmployees.values.flatten().distinctBy { it.employeeSid }.forEach { employee ->
                    costRelationShips.add(
                        Relationship(
                            id = Sequence.nextValStr,
                            parentAttributeDefinitionId = laborCrewAttribute.id,
                            parentAttributeValue = "-1",
                            childAttributeDefinitionId = laborEmployeeAttribute.id,
                            childAttributeFilterValue = employee.employeeSid.toString(),
                            childAttributeNotInvertfilter = null
                        )
                    )
                }
            }
        }

        val equipmentCrewAttribute = costAttributes?.get("equipment_crew")
        val equipmentEquipmentAttribute = costAttributes?.get("equipment_equipment")
        // Equipment rows need both equipment_crew and equipment_equipment; their ids are
        // Sequence.nextValStr passed through invertSign.
        equipmentCrewAttribute?.let { crew ->
            equipmentEquipmentAttribute?.let {
                crewEquipments.forEach { (crewId, equipmentList) ->
                    equipmentList.map { equipment ->
                        Relationship(
                            id = invertSign(Sequence.nextValStr),
                            parentAttributeDefinitionId = equipmentCrewAttribute.id,
                            parentAttributeValue = crewId.toString(),
                            childAttributeDefinitionId = equipmentEquipmentAttribute.id,
                            childAttributeFilterValue = equipment.equipmentSid.toString(),
                            childAttributeNotInvertfilter = null
                        )
                    }.let { relationShips ->
                        costRelationShips.addAll(relationShips)
                    }
                }
                // Same all-crew step as for labor, keyed on equipmentSid.
                crewEquipments.values.flatten().distinctBy { it.equipmentSid }.forEach { equipment ->
                	costRelationShips.add(
                        Relationship(
                            id = invertSign(Sequence.nextValStr),
                            parentAttributeDefinitionId = equipmentCrewAttribute.id,
                            parentAttributeValue = "-1",
                            childAttributeDefinitionId = equipmentEquipmentAttribute.id,
                            childAttributeFilterValue = equipment.equipmentSid.toString(),
                            childAttributeNotInvertfilter = null
                        )
                    )
                }
            }
        }

        // Material cost relationships are only created when storeroom is not licensed
        if (!ConfigDatabaseUtil.isStoreroomLicensed(credentialsServiceInterface.getUserId())) {
            // Material attributes are only read when storeroom is not licensed, and both
            // material_crew and material_material have to exist for any material row.
            val materialCrewAttribute = costAttributes?.get("material_crew")
            val materialMaterialAttribute = costAttributes?.get("material_material")
            materialCrewAttribute?.let { crew ->
                materialMaterialAttribute?.let { material ->
                    crewMaterials.forEach { (crewId, materials) ->
                        materials.map { materials ->
                            Relationship(
                                Sequence.nextValStr,
                                parentAttributeDefinitionId = materialCrewAttribute.id,
                                parentAttributeValue = crewId.toString(),
                                childAttributeDefinitionId = materialMaterialAttribute.id,
                                childAttributeFilterValue = materials.materialSid.toString(),
                                childAttributeNotInvertfilter = null
                            )
                        }.let { relationShips ->
                            costRelationShips.addAll(relationShips)
                        }
                    }
                    crewMaterials.values.flatten().distinctBy { it.materialSid }.forEach { materials ->
                        costRelationShips.add(
                            Relationship(
                                id = invertSign(Sequence.nextValStr),
                                parentAttributeDefinitionId = materialCrewAttribute.id,
                                parentAttributeValue = "-1",
                                childAttributeDefinitionId = materialMaterialAttribute.id,
                                childAttributeFilterValue = materials.materialSid.toString(),
                                childAttributeNotInvertfilter = null
                            )
                        )
                    }
                }
            }
        }
        // Returns labor, equipment and material rows in that order, or an empty list when no
        // attribute pair matched.
        return costRelationShips
    }

    /**
     * Links an investigation value of "true" to the investigation date attribute with
     * SHOW_ALL_RECORDS as filter value; each call draws a new id from Sequence.
     */
    override fun createInvestigationRelationShip(
        investigationAttributeDefinitionId: String,
        investigationDateAttributeDefinitionId: String
    ) = Relationship(
        Sequence.nextValStr,
        parentAttributeDefinitionId = investigationAttributeDefinitionId,
        parentAttributeValue = "true",
        childAttributeDefinitionId = investigationDateAttributeDefinitionId,
        childAttributeFilterValue = "SHOW_ALL_RECORDS",
        childAttributeNotInvertfilter = "false"
    )

    /**
     * Unlike the investigation link, the billable attribute is the parent and the contractor
     * attribute is the child, so the row is keyed on billable being "true" and filters the
     * contractor attribute.
     */
    override fun createContractorRelationShip(
        contractorAttributeDefinitionId: String,
        contractorBillableAttributeDefinitionId: String
    ) = Relationship(
        Sequence.nextValStr,
        parentAttributeDefinitionId = contractorBillableAttributeDefinitionId,
        parentAttributeValue = "true",
        childAttributeDefinitionId = contractorAttributeDefinitionId,
        childAttributeFilterValue = "SHOW_ALL_RECORDS",
        childAttributeNotInvertfilter = "false"
    )

    /**
     * The configDatabase parameter shadows the class property, so every read and write here goes
     * to the handle the caller passes. Validation scripts are fetched for inspection, work order
     * and service request templates in that order, with one request per kind, and a kind with no
     * stored templates is skipped.
     */
    override suspend fun fetchAndPersistFieldValidationConfiguration(configDatabase: ConfigDatabase) {
        // The preference defaults to true, so validations are fetched unless it has been set to
        // false.
        val isEnableFieldValidation =
            GlobalPrefUtils.getBooleanPref("pk_dev_enable_field_validation", true)
        if (!isEnableFieldValidation) {
            // With validation disabled, the stored scripts of all three classifications are
            // cleared and nothing is fetched.
            configDatabase.domainItemTypeQueries.clearScriptsByClassificationId(
                WorkOrderConfigurations.workorderClassificationId
            )
            configDatabase.domainItemTypeQueries.clearScriptsByClassificationId(
                ServiceRequestConfigurations.serviceRequestClassificationId
            )
            configDatabase.domainItemTypeQueries.clearScriptsByClassificationId(
                InspectionConfigurations.inspectionClassificationId
            )
            return
        }
        // Only templates already stored in this database are covered; an empty table means no
        // request for that kind.
        val inspectionTemplates =
            ConfigDatabaseUtil.findAllCwInspectionTemplates(configDatabase).map { it.inspTemplateId.toInt() }
        if (inspectionTemplates.isNotEmpty()) {
            pelnetixService.fetchFieldValidationsForInspectionTemplates(inspectionTemplates).let {
                persistInspectionFieldValidationConfiguration(
                    configDatabase = configDatabase,
                    fieldsValidations = it
                )
            }
        }
        // Rows whose woTemplateId is null are dropped by mapNotNull.
        val workOrderTemplates =
            configDatabase.cW_WOTemplateBaseQueries.selectAll().executeAsList()
                .mapNotNull { it.woTemplateId?.toInt() }

        if (workOrderTemplates.isNotEmpty()) {
            pelnetixService.fetchFieldValidationsForWorkOrderTemplates(workOrderTemplates).let {
                persistWorkOrderFieldValidationConfiguration(
                    configDatabase = configDatabase,
                    fieldsValidations = it
                )
            }
        }
        val serviceRequestTemplates =
            ConfigDatabaseUtil.findAllCwServiceRequestTemplates(configDatabase).map { it.problemSid.toInt() }

        // This early return is the last step, so skipping service requests leaves the inspection
        // and work order results already written in place.
        if (serviceRequestTemplates.isEmpty()) {
            return
        }
        pelnetixService.fetchFieldValidationsForServiceRequestTemplates(serviceRequestTemplates).let {
            persistServiceRequestFieldValidationConfiguration(
                configDatabase = configDatabase,
                fieldsValidations = it
            )
        }
    }

    /**
     * Gathers every code type used by category and universal custom fields plus eight fixed ones,
     * fetches their codes in one request and writes them as domain values named "cw_ct_" plus the
     * lowercased code type; for example WOSTATUS becomes cw_ct_wostatus. APRIORIT codes also get
     * category values that carry priority colours.
     */
    override suspend fun fetchAndPersistCustomFieldsCodeTypes(
        configDataBase: ConfigDatabase,
        customFields: List<CategoryCustField>,
        universalCustomFields: List<CWFieldBase>
    ) {
        // Fields with a null or empty codeType are dropped; duplicates across fields and the fixed
        // list are kept, because + only concatenates.
        val customFieldsWithCodeTypes = customFields
            .filter { it.codeType.isNullOrEmpty().not() }.mapNotNull { it.codeType } +
                universalCustomFields
                    .filter { it.codeType.isNullOrEmpty().not() }
                    .mapNotNull { it.codeType }

        // The fixed code types are always requested, even when no custom field uses them.
        val allCodeTypes = customFieldsWithCodeTypes + listOf(
            "APRIORIT",
            "INSPRESO",
            "INSPSTAT",
            "SRRESO",
            "SRSTATUS",
            "STORERM",
            "WORESO",
            "WOSTATUS"
        )
        // fetchCodes returns code lists keyed by code type; the loop below reads only the values
        // and each entry's own codeType.
        val codeTypeDomains = pelnetixService.fetchCodes(allCodeTypes)
        val domainList: MutableList<DomainValue> = mutableListOf()
        // Category values gathered across all code lists, written after the category row.
        val categoryValuesSet: MutableSet<CategoryValue> = mutableSetOf()
        // Taken once so that every APRIORIT value shares one category: the priority category
        // that the config pull stored, else a new one (getCategory draws a new sequence id on
        // each call).
        val category = DatabaseUtil.safeExecuteAsOneOrNull(configDataBase.categoryQueries.findByDescription(PELNETIX_PRIORITY_CATEGORY_DESCRIPTION)) ?: getCategory()
        // Within each code type list the position becomes the sort order, so the first code gets
        // 0.
        codeTypeDomains.values.asSequence().forEach {
            // A null codeType yields the domain name cw_ct_null, because a Kotlin string template
            // renders null as "null"; a null code is stored as an empty key.
            it.forEachIndexed { index, codeDesc ->
                val domainValue = ConfigDatabaseUtil.getDomainValue(
                    "cw_ct_${codeDesc.codeType?.lowercase()}",
                    codeDesc.code ?: "",
                    codeDesc.description,
                    if (codeDesc.codeType == "APRIORIT") {
                        // Only APRIORIT codes get a category reference, taken from the new
                        // category value; every other code passes null.
                        val categoryValue = getCategoryValue(codeDesc, category)
                        categoryValuesSet.add(categoryValue)
                        categoryValue.category
                    } else null,
                    index.toLong(),
                    ConfigDatabaseUtil.KeyType.String.ordinal.toLong()
                )
                domainList.add(domainValue)
            }
        }
        // The category and its values go in before the domain values that carry its id.
        configDataBase.categoryQueries.insert(category)
        categoryValuesSet.forEach { configDataBase.categoryValueQueries.insert(it) }
        // Domain values are written last; nothing in this method deletes earlier cw_ct_ rows
        // first.
        ConfigDatabaseUtil.insertDomainValues(configDataBase, domainList)
    }

    /**
     * Requests universal custom fields with the fixed domain type and record type id lists below,
     * passed through unchanged.
     */
    override suspend fun fetchUniversalCustomFields(): List<CWFieldBase> {
        info("Fetching UniversalCustomFields")
        val domainTypeIds = listOf(1)
        val recordTypes = listOf(2, 4, 3)
        return pelnetixService.fetchUniversalCustomFieldsByType(
            domainTypeIds,
            recordTypes
        )
    }

    /**
     * Entry point for crew cost data. Crews come first because every other download keys on their
     * ids, and downloadCrewMaterials clears cw_material before persistCostDomainValues adds the
     * crew material values. The cached result is returned for any tempDb or employeeSid until
     * clearTempCacheVariables resets it.
     */
    override suspend fun fetchAndPersistCrewCostDomainValues(
        employeeSid: Int,
        tempDb: Boolean
    ): CrewCostEmployeesAndEquipments {
        info("Fetch and Persist Crew Cost")
        val configDataBase = if (tempDb) configTempDatabase else configDatabase
        // An empty cached crews list counts as a miss, so a user with no crews triggers a full
        // download on every call.
        if (crewCostDomainValues.crews.isNotEmpty()) {
            return crewCostDomainValues
        }
        // downloadCrews stores Crew rows and cw_crew_storeroom values, which
        // createCrewStoreroomAndMaterialRelationShip reads later during downloadCrewMaterials.
        val crews = downloadCrews(tempDb, employeeSid)
        val crewEmployees = downloadCrewEmployees(crews)
        val crewEquipments = downloadCrewEquipments(crews)
        val crewMaterials = downloadCrewMaterials(tempDb, crews)
        val accountDomainValues = downloadAccountDomainValues()

        // Captured before the values are wrapped, so callers can tell when no accounts came back.
        val isAccountDomainValuesEmpty = accountDomainValues.isEmpty()
        // The first crew returned becomes the default value of the work order default_crew
        // attribute; with no crews the attribute is left alone.
        if(crews.isNotEmpty()) {
            updateDefaultValueForDefaultCrewAttribute(tempDb, crews[0])
        }
        persistCostDomainValues(
            configDataBase,
            crews,
            crewEmployees,
            crewEquipments,
            crewMaterials,
            accountDomainValues
        )

        return CrewCostEmployeesAndEquipments(
            crews,
            crewEmployees,
            crewEquipments,
            crewMaterials,
            accountDomainValues,
            isAccountDomainValuesEmpty
        ).apply {
            // Stores the result as the cache for later calls.
            crewCostDomainValues = this
        }
    }

    /**
     * Sets the default value of the first default_crew attribute definition on the work order
     * classification form to the given crew id; a missing attribute is skipped without a warning.
     */
    private fun updateDefaultValueForDefaultCrewAttribute(
        tempDb: Boolean,
        crewBase: CrewBase
    ) {
        val deb = if (tempDb) configTempDatabase else configDatabase
        val forCrewAttribute = deb.attributeDefinitionQueries.findByColumnNameAndFormDefinitionId(
            "default_crew",
            WorkOrderConfigurations.workorderClassificationFormDefinitionId
        ).executeAsList().firstOrNull()

        if (forCrewAttribute == null) {
            return
        }

        // Only defaultvalue changes; copy carries every other field over.
        val defaultCrewAttribute = forCrewAttribute.copy(defaultvalue = crewBase.crewId.toString())
        deb.attributeDefinitionQueries.update(defaultCrewAttribute)
    }

    /**
     * @param configDataBase db
     * @param crews list of crews
     * @param crewEmployees map of crew and their employees
     * @param crewEquipments map of crew and their equipments
     * @param crewMaterials map of crew and their materials
     * @param accountDomainValues account domain values
     * common function to get crew, employee, equipment, material, labor rate and account domain values and save
     */
    override fun persistCostDomainValues(
        configDataBase: ConfigDatabase,
        crews: List<CrewBase>,
        crewEmployees: Map<Int, List<EmployeeBase>>,
        crewEquipments: Map<Int, List<EquipmentBase>>,
        crewMaterials: Map<Int, List<MaterialBase>>,
        accountDomainValues: List<DomainValue>
    ) {
        // Crew subsets per cost type: a crew belongs to a type's picklist only if the matching map
        // has its id as a key. Example: crews 5 and 6 where only 5 has employees give
        // employeeCrews [5].
        val employeeCrews = crews.filter { crewEmployees.containsKey(it.crewId) }
        val equipmentCrews = crews.filter { crewEquipments.containsKey(it.crewId) }
        val materialCrews = crews.filter { crewMaterials.containsKey(it.crewId) }
        // Crews with at least one kind of cost resource; these become the cw_default_crew
        // picklist.
        val cwDefaultAndFormOfCrewForCost =
            crews.filter {
                crewEmployees.containsKey(it.crewId) || crewEquipments.containsKey(it.crewId)
                        || crewMaterials.containsKey(it.crewId)
            }
        val crewDomainValues = getCrewDomainValues(cwDefaultAndFormOfCrewForCost, employeeCrews, equipmentCrews, materialCrews)

        // The set removes items repeated across crews by equality, and sorting by sid then gives
        // sort orders 0, 1, 2 in sid order.
        val resultEmployees = crewEmployees.values.flatten().toSet()
        val employeeDomainValues = resultEmployees.sortedBy { it.employeeSid }.mapIndexed { index, employees ->
            ConfigDatabaseUtil.getDomainValue(
                "cw_employee",
                employees.employeeSid.toString(),
                employees.fullName,
                null,
                index.toLong(),
                ConfigDatabaseUtil.KeyType.Long.ordinal.toLong()
            )
        }
        val resultEquipments = crewEquipments.values.flatten().toSet()
        val equipmentDomainValues =
            resultEquipments.sortedBy { it.equipmentSid }.mapIndexed { index, equipments ->
                ConfigDatabaseUtil.getDomainValue(
                    "cw_equipment",
                    equipments.equipmentSid.toString(),
                    equipments.description,
                    null,
                    index.toLong(),
                    ConfigDatabaseUtil.KeyType.Long.ordinal.toLong()
                )
            }
        val resultMaterials = crewMaterials.values.flatten().toSet()
        val materialDomainValues =
            resultMaterials.sortedBy { it.materialSid }.mapIndexed { index, materials ->
                ConfigDatabaseUtil.getDomainValue(
                    "cw_material",
                    materials.materialSid.toString(),
                    materials.description,
                    null,
                    index.toLong(),
                    ConfigDatabaseUtil.KeyType.Long.ordinal.toLong()
                )
            }

        // Each labor rate string is used as both key and label.
        val laborRateDomainValues = laborRatesList.mapIndexed { index, laborRate ->
            ConfigDatabaseUtil.getDomainValue(
                "cw_labor_rates", laborRate, laborRate, null, index.toLong()
            )
        }
        val costDomainValues =
            crewDomainValues + employeeDomainValues + equipmentDomainValues + materialDomainValues + laborRateDomainValues + accountDomainValues
        // Material domain values are not deleted here
        val domainNames =
            (crewDomainValues + employeeDomainValues + equipmentDomainValues + laborRateDomainValues + accountDomainValues)
                .map { it.domainname }
        // distinct keeps one delete per domain name instead of one per value.
        ConfigDatabaseUtil.deleteDomainValuesByDomainNames(configDataBase, domainNames.distinct())
        // Everything is inserted together, including the crew material values that join the
        // storeroom-only rows.
        ConfigDatabaseUtil.insertDomainValues(configDataBase, costDomainValues)
    }

    /**
     * Builds the crew picklists per cost type, each sorted by crewId with its index as sort order.
     * The labor and equipment lists start with an all-crew "-1" entry at order -1, so it sorts
     * ahead of index 0; the material list has no such entry. Example: employee crews with ids 7
     * and 3 give cw_labor_crew entries -1 (order -1), 3 (order 0) and 7 (order 1).
     */
    private fun getCrewDomainValues(
        cwDefaultAndFormOfCrewForCost: List<CrewBase>,
        employeeCrews: List<CrewBase>,
        equipmentCrews: List<CrewBase>,
        materialCrews: List<CrewBase>
    ): List<DomainValue> {
        val domainValues = mutableListOf<DomainValue>()

        for ((index, crewBase) in cwDefaultAndFormOfCrewForCost.sortedBy { it.crewId }.withIndex()) {
            domainValues.add(
                ConfigDatabaseUtil.getDomainValue(
                    "cw_default_crew",
                    crewBase.crewId.toString(),
                    crewBase.crewName,
                    null,
                    index.toLong()
                )
            )
        }

        // "All crew" entry for labor
        domainValues.add(
            ConfigDatabaseUtil.getDomainValue(
                "cw_labor_crew",
                "-1",
                text((SharedRes.strings.all_crew)),
                null,
                -1
            )
        )
        //crew domain values for labor
        for ((index, crewBase) in employeeCrews.sortedBy { it.crewId }.withIndex()) {
            domainValues.add(
                ConfigDatabaseUtil.getDomainValue(
                    "cw_labor_crew",
                    crewBase.crewId.toString(),
                    crewBase.crewName,
                    null,
                    index.toLong()
                )
            )
        }

        // "All crew" entry for equipment
        domainValues.add(
            ConfigDatabaseUtil.getDomainValue(
                "cw_equipment_crew",
                "-1",
                text((SharedRes.strings.all_crew)),
                null,
                -1
            )
        )
        //crew domain values for equipment
        for ((index, crewBase) in equipmentCrews.sortedBy { it.crewId }.withIndex()) {
            domainValues.add(
                ConfigDatabaseUtil.getDomainValue(
                    "cw_equipment_crew",
                    crewBase.crewId.toString(),
                    crewBase.crewName,
                    null,
                    index.toLong()
                )
            )
        }

        //crew domain values for material
        for ((index, crewBase) in materialCrews.sortedBy { it.crewId }.withIndex()) {
            domainValues.add(
                ConfigDatabaseUtil.getDomainValue(
                    "cw_material_crew",
                    crewBase.crewId.toString(),
                    crewBase.crewName,
                    null,
                    index.toLong()
                )
            )
        }
        return domainValues
    }

    /**
     * Returns a new list in which only attributes whose referenceDataTable is cw_account are
     * copied with required and readonly set to false; all others pass through as the same objects.
     */
    override fun disableAccountAttribute(costAttributes: Collection<AttributeDefinitionData>): List<AttributeDefinitionData> {
        val costAttributesNotRequiredAndReadOnly = costAttributes.map { attributeDefinition ->
            if (attributeDefinition.referenceDataTable == "cw_account") {
                attributeDefinition.copy(
                    required = false,
                    readonly = false
                )
            } else {
                attributeDefinition
            }
        }
        return costAttributesNotRequiredAndReadOnly
    }

    /**
     * One fetch for the GLACCOUNT code type; a missing key gives an empty list, a null code
     * becomes the key "null" through toString, and list position sets the sort order.
     */
    override suspend fun downloadAccountDomainValues(): List<DomainValue> {
        info("Downloading Account Domain Values")
        return pelnetixService.fetchCodes(listOf("GLACCOUNT"))["GLACCOUNT"]
            ?.mapIndexed { accountsDomainIndex, account ->
                ConfigDatabaseUtil.getDomainValue(
                    "cw_account",
                    account.code.toString(),
                    account.description,
                    null,
                    accountsDomainIndex.toLong()
                )
            }
            ?: emptyList()
    }

    /**
     * Fetches material ids per crew, adds storeroom stock materials that no crew holds, downloads
     * all of them in one call and stores them. Storeroom-only materials become cw_material domain
     * values here, while crew materials only go into the returned map for persistCostDomainValues
     * to add. When storeroom is licensed it also rebuilds the storeroom-to-material relationships.
     */
    override suspend fun downloadCrewMaterials(
        tempDb: Boolean,
        crews: List<CrewBase>
    ): Map<Int, List<MaterialBase>> {
        info("Downloading Crew Materials")
        // Fetch crew material IDs
        val crewIds = crews.mapNotNull { it.crewId }
        val crewMaterialIds = pelnetixService.fetchMaterialIds(crewIds)
        // Distinct ids held by any crew; used below to tell crew materials from storeroom-only
        // ones.
        val crewMaterialIdList = crewMaterialIds.values.flatten().distinct()

        val deb = if (tempDb) configTempDatabase else configDatabase

        // getting storeroom materials not assigned to any crew
        val materialIds = crewMaterialIds.values.flatten().map {
            it.toLong()
        }
        val storeroomMaterialIds = deb.storeroomStockQueries
            .findMaterialSidNotIn(materialIds)
            .executeAsList()
            .mapNotNull { it.materialSid?.toInt() }

        val materialsList =
            (crewMaterialIdList + storeroomMaterialIds).let { pelnetixService.fetchMaterial(it) }
                .sortedBy { it.materialSid }
        // Each crew keeps only the downloaded materials whose sid is in its id list; a crew whose
        // ids matched nothing keeps its key with an empty list, so persistCostDomainValues still
        // counts it as a material crew.
        val crewMaterialsMap = crewMaterialIds.mapValues { (_, materialIds) ->
            materialsList.filter { it.materialSid in materialIds }
        }

        // Clears the whole cw_material domain before the storeroom-only values are added back
        // below.
        ConfigDatabaseUtil.deleteDomainValuesByDomainNames(deb, listOf("cw_material"))

        // The index comes from the full distinct list, so skipped crew materials leave gaps in the
        // sort order; for example sids 4 (crew), 8 and 9 give orders 1 and 2.
        materialsList.distinctBy { it.materialSid }.forEachIndexed { index, materialBase ->
            val material = Material(
                materialSid = materialBase.materialSid?.toLong(),
                materialUid = materialBase.materialUid,
                description = materialBase.description,
                splittable = materialBase.splittable,
            )
            // filtered the storeroom material and crew material
            val isCrewMaterial =
                material.materialSid?.let { crewMaterialIdList.contains(it.toInt()) } ?: false
            if (isCrewMaterial.not()) {
                val materialDomainValue = ConfigDatabaseUtil.getDomainValue(
                    "cw_material",
                    material.materialSid.toString(),
                    material.description,
                    null,
                    index.toLong(),
                    ConfigDatabaseUtil.KeyType.Long.ordinal.toLong()
                )
                deb.domainValueQueries.insertInto(materialDomainValue)
            }
            // Every downloaded material, crew or storeroom-only, is inserted into the material
            // table.
            deb.materialQueries.insertInto(material)
        }
        // creating crew storeroom(including crew default) and crew material relationship
        if (ConfigDatabaseUtil.isStoreroomLicensed(credentialsServiceInterface.getUserId()))
            // Reads the cw_crew_storeroom values that downloadCrews wrote earlier in the same
            // fetch, together with storeroom stock.
            createCrewStoreroomAndMaterialRelationShip(tempDb, crewMaterialsMap)
        return crewMaterialsMap
    }

    /**
     * Makes one fetchEquipment request per crew and sorts each list by equipmentSid; crews whose
     * list comes back empty are dropped, so they get no cw_equipment_crew entry.
     */
    override suspend fun downloadCrewEquipments(crews: List<CrewBase>): Map<Int, List<EquipmentBase>> {
        info("Downloading Crew Equipments")
        // Fetch crew equipment IDs
        val crewIds = crews.mapNotNull { it.crewId }
        val crewEquipmentIds = pelnetixService.fetchEquipmentIds(crewIds)

        // Fetch equipment data based on equipment IDs
        val crewEquipments = mutableMapOf<Int, List<EquipmentBase>>()
        crewEquipmentIds.forEach { (crewId, equipmentIds) ->
            crewEquipments[crewId] = pelnetixService.fetchEquipment(equipmentIds)
                .sortedBy { equipmentBase -> equipmentBase.equipmentSid }
        }
        return crewEquipments.filter {
            it.value.isNotEmpty()
        }
    }

    /**
     * Fetches the employees of all crews in one request, drops those with a null employeeSid, then
     * rebuilds each crew's list in the order of its id list. Crews with no matched employee are
     * left out of the map.
     */
    override suspend fun downloadCrewEmployees(crews: List<CrewBase>): Map<Int, List<EmployeeBase>> {
        info("Downloading Crew Employees")
        // Fetch crew employee IDs
        val crewIds = crews.mapNotNull { it.crewId }
        val crewEmployeeIds = pelnetixService.fetchEmployeeIds(crewIds)
        val employees = pelnetixService.fetchEmployees(crewEmployeeIds.values.flatten())
            .sortedBy { it.employeeSid }.filter { it.employeeSid != null }
        // If two employees share an employeeSid, associateBy keeps the last one.
        val employeeMap = employees.associateBy { it.employeeSid }

        val crewEmployeeMap = mutableMapOf<Int, List<EmployeeBase>>()
        crewEmployeeIds.forEach { (crewId, employeeIds) ->
            val filteredEmployees = employeeIds.mapNotNull { employeeMap[it] }
            if (filteredEmployees.isNotEmpty()) {
                crewEmployeeMap[crewId] = filteredEmployees
            }
        }
        return crewEmployeeMap
    }

    /**
     * Downloads the employee's crews, stores them as Crew rows and writes the cw_crew_storeroom
     * picklist, whose ids take the form storeroom-=-crewId. Example: crew 12 "North" with default
     * storeroom MAIN yields MAIN-=-12 labelled "MAIN (North)" and a shared MAIN-=--1 labelled
     * "MAIN"; a stored storeroom that is no crew's default, say EAST, yields EAST-=--1. Every
     * entry gets sort order 0. Default crew relationships are rebuilt at the end.
     */
    override suspend fun downloadCrews(tempDb: Boolean, employeeSid: Int): List<CrewBase> {
        info("Downloading Crews")

        // Fetch crew IDs for the current employee
        val crewIds = pelnetixService.fetchCrewIds(employeeSid, 0)

        // Fetch crew data based on crew IDs
        val crews = pelnetixService.fetchCrewByIds(crewIds)
        val crewsWithDefaultStoreRoom =
            crews.map {
                Crew(
                    crewId = it.crewId?.toLong(),
                    crewName = it.crewName,
                    defaultStoreRoom = it.defaultStoreroom
                )

            }

        val deb = if (tempDb) configTempDatabase else configDatabase
        // Add Crew Storeroom Domain Values
        val crewStoreRoomDomain: MutableList<DomainValue> = mutableListOf()
        val storeRoomDomain = deb.domainValueQueries.getDomainValuesByDomainName(
            "cw_storeroom"
        ).executeAsList()
        val defaultStoreroomIds =
            crews.map { crewBase -> crewBase.defaultStoreroom }.distinct()

        // Storeroom domain values whose id matches no crew's default storeroom, read before any
        // cw_crew_storeroom insert.
        val notDefaultStoreroomDomain =
            storeRoomDomain.filter { domainValue -> !defaultStoreroomIds.contains(domainValue.id) }
        // A null storeroom or crew id is written as the text null by string concatenation.
        crewsWithDefaultStoreRoom.forEach { crew ->
            crewStoreRoomDomain.add(
                ConfigDatabaseUtil.getDomainValue(
                    "cw_crew_storeroom",
                    crew.defaultStoreRoom + "-=-" + crew.crewId,
                    crew.defaultStoreRoom + " (" + crew.crewName + ")",
                    null,
                    0L,
                    ConfigDatabaseUtil.KeyType.String.typeId
                )
            )
            deb.crewQueries.insertInto(crew)
        }
        // A storeroom used as default by several crews gets one all-crew entry, because toSet
        // removes the repeats.
        crewsWithDefaultStoreRoom.map { domainValue -> domainValue.defaultStoreRoom }.toSet()
            .forEach { defaultCrewStoreRoom ->
                crewStoreRoomDomain.add(
                    ConfigDatabaseUtil.getDomainValue(
                        "cw_crew_storeroom",
                        defaultCrewStoreRoom + "-=--1",
                        defaultCrewStoreRoom,
                        null,
                        0L,
                        ConfigDatabaseUtil.KeyType.String.typeId
                    )
                )
            }
        notDefaultStoreroomDomain.forEach { domainValue ->
            crewStoreRoomDomain.add(
                ConfigDatabaseUtil.getDomainValue(
                    "cw_crew_storeroom",
                    domainValue.id + "-=--1",
                    domainValue.id,
                    null,
                    0L,
                    ConfigDatabaseUtil.KeyType.String.typeId
                )
            )
        }
        // No earlier cw_crew_storeroom values are cleared before these inserts.
        crewStoreRoomDomain.forEach {
            deb.domainValueQueries.insertInto(it)
        }
        // creating crew relationship for `default_crew`, `equipment_crew`, `labor_crew`,`material_storeroom`,`material_crew`
        createDefaultCrewRelationships(crews, deb)

        return crews
    }

    /**
     * Looks up five work order form attributes and links default_crew to equipment_crew, to
     * labor_crew and, depending on the storeroom licence, to material_storeroom or material_crew.
     * The storeroom provider builds the same storeroom-=-crewId text that downloadCrews stores as
     * cw_crew_storeroom ids.
     */
    private fun createDefaultCrewRelationships(
        crews: List<CrewBase>,
        deb: ConfigDatabase
    ) {
        val crewDefaultAttribute = findAttributeDefinitionByFormAndColumn(
            WorkOrderConfigurations.workorderClassificationFormDefinitionId, "default_crew", deb
        )
        val crewMaterialStorerooms = findAttributeDefinitionByFormAndColumn(
            WorkOrderConfigurations.workorderClassificationFormDefinitionId, "material_storeroom", deb
        )
        val equipmentCrewDetails = findAttributeDefinitionByFormAndColumn(
            WorkOrderConfigurations.workorderClassificationFormDefinitionId, "equipment_crew", deb
        )
        val laborCrewDetails = findAttributeDefinitionByFormAndColumn(
            WorkOrderConfigurations.workorderClassificationFormDefinitionId, "labor_crew", deb
        )
        val materialCrew = findAttributeDefinitionByFormAndColumn(
            WorkOrderConfigurations.workorderClassificationFormDefinitionId, "material_crew", deb
        )

        createDefaultCrewRelationships(
            crewDefaultAttribute,
            equipmentCrewDetails,
            crews,
            deb
        ) { crew -> crew.crewId?.toString() }

        createDefaultCrewRelationships(
            parentAttribute = crewDefaultAttribute,
            childAttribute = laborCrewDetails,
            crews,
            deb
        ) { crew -> crew.crewId?.toString() }
        // relationship for crew and storeroom when storeroom is licensed, otherwise for crew and crew material

        if(ConfigDatabaseUtil.isStoreroomLicensed(credentialsServiceInterface.getUserId())) {
            createDefaultCrewRelationships(
                crewDefaultAttribute,
                crewMaterialStorerooms,
                crews,
                deb
            ) { crew ->
                "${crew.defaultStoreroom}-=-${crew.crewId?.toString()}"
            }
        } else {
            createDefaultCrewRelationships(
                crewDefaultAttribute,
                materialCrew,
                crews,
                deb
            ) { crew -> crew.crewId?.toString() }
        }
    }

    /**
     * Returns the first matching attribute definition, or null.
     */
    private fun findAttributeDefinitionByFormAndColumn(formId: String, columnName: String, deb: ConfigDatabase) =
        deb.attributeDefinitionQueries.findByColumnNameAndFormDefinitionId(
            columnName,
            formId
        ).executeAsList().firstOrNull()

    /**
     * Replaces all relationships between the two attributes with one row per named crew: the
     * parent value is the crew id, the filter value is SHOW_ALL_RECORDS, and the provider result
     * goes into childAttributeNotInvertfilter. When either attribute is missing it only warns and
     * leaves the old rows as they were.
     */
    private fun createDefaultCrewRelationships(
        parentAttribute: AttributeDefinition?,
        childAttribute: AttributeDefinition?,
        crews: List<CrewBase>,
        deb: ConfigDatabase,
        childAttributeValueProvider: (CrewBase) -> String?
    ) {
        if (parentAttribute == null || childAttribute == null) {
            warn("Failed to create relationship for default crew")
            return
        }
        val relationships = mutableListOf<Relationship>()
        crews.forEach { crew ->
            if (crew.crewName != null) {
                relationships.add(
                    Relationship(
                        id = Sequence.nextValStr,
                        parentAttributeDefinitionId = parentAttribute.id,
                        parentAttributeValue = crew.crewId?.toString() ?: "null",
                        childAttributeDefinitionId = childAttribute.id,
                        childAttributeFilterValue = "SHOW_ALL_RECORDS",
                        childAttributeNotInvertfilter = childAttributeValueProvider(crew)
                    )
                )
            }
        }
        // The delete and the inserts share one transaction, so a failed insert rolls the delete
        // back too.
        deb.transaction {
            deb.relationshipQueries.deleteByParentAndChildAttributeDefinitionId(
                parentAttribute.id,
                childAttribute.id
            )
            relationships.forEach { relationship ->
                deb.relationshipQueries.insertInto(relationship)
            }
        }
    }

    /**
     * Rebuilds the links from a crew storeroom choice to the stock materials it offers. Each
     * cw_crew_storeroom id is split on -=-: "MAIN-=--1" maps all MAIN stock, "MAIN-=-12" maps only
     * crew 12's materials that MAIN stocks, and an id without the separator maps all of that
     * storeroom's stock.
     */
    private fun createCrewStoreroomAndMaterialRelationShip(
        tempDb: Boolean,
        crewsMaterial: Map<Int, List<MaterialBase>>
    ) {
        info("creating crew storeroom material relationship")
        val deb = if (tempDb) configTempDatabase else configDatabase
        val storerroomAttributeDefinition =
            deb.attributeDefinitionQueries.findByColumnNameAndFormDefinitionId(
                "material_storeroom",
                WorkOrderConfigurations.workorderClassificationFormDefinitionId
            ).executeAsList().firstOrNull()
        val materialAttributeDefinition =
            deb.attributeDefinitionQueries.findByColumnNameAndFormDefinitionId(
                "material_storeroom_stock",
                WorkOrderConfigurations.workorderClassificationFormDefinitionId
            ).executeAsList().firstOrNull()
        // Both attributes have to exist; otherwise it warns and leaves the old rows untouched.
        if (storerroomAttributeDefinition == null || materialAttributeDefinition == null) {
            warn("Failed to create relationship for crew, storeroom and material")
            return
        }
        // deleting already saved relationship
        deb.relationshipQueries.deleteByParentAttributeDefinitionId(
            listOf(storerroomAttributeDefinition.id)
        )
        val storeroomDomainValues = deb.domainValueQueries.getDomainValuesByDomainName(
            "cw_crew_storeroom"
        ).executeAsList()
        // Stock grouped by storeroom text, matched against the storeroom part of each id.
        val storeroomStock = deb.storeroomStockQueries.selectAll().executeAsList()
            .groupBy { it.storeroom }
        val relationships = mutableListOf<Relationship>()
        storeroomDomainValues.forEach { domainValue ->
            val splitValue = domainValue.id.split("-=-")
            // toLong throws on a second part that is not a number, and toInt below does the same
            // for a crew id outside Int range.
            if(splitValue.size > 1 && splitValue[1].toLong() == -1L) {
                // "All crew" option -> mapping all stock of the storeroom
                val storeroom = splitValue[0]
                storeroomStock[storeroom]?.forEach { stock ->
                    relationships.add(
                        Relationship(
                            id = Sequence.nextValStr,
                            parentAttributeDefinitionId = storerroomAttributeDefinition.id,
                            parentAttributeValue = domainValue.id,
                            childAttributeDefinitionId = materialAttributeDefinition.id,
                            childAttributeFilterValue = stock.materialSid?.toString(),
                            childAttributeNotInvertfilter = null
                        )
                    )
                }
            } else if (splitValue.size > 1) {
                val crewId = splitValue.last()
                val crewMaterials = crewsMaterial[crewId.toInt()]
                // With a two-part id this is just the first part.
                val storeroom = splitValue.dropLast(1).joinToString()
                val storeroomMaterials = storeroomStock[storeroom]
                // Keeps crew materials whose sid appears in the storeroom's stock; a crew absent
                // from crewsMaterial yields no rows.
                val crewStoreroomMaterials = crewMaterials?.filter { materialBase ->
                    storeroomMaterials?.any { it.materialSid?.toInt() == materialBase.materialSid } == true
                }
                crewStoreroomMaterials?.forEach { materialBase ->
                    relationships.add(
                        Relationship(
                            id = Sequence.nextValStr,
                            parentAttributeDefinitionId = storerroomAttributeDefinition.id,
                            parentAttributeValue = domainValue.id,
                            childAttributeDefinitionId = materialAttributeDefinition.id,
                            childAttributeFilterValue = materialBase.materialSid?.toString(),
                            childAttributeNotInvertfilter = null
                        )
                    )
                }
            } else {
                // create relationship between storeroom and material
                val storeroom = domainValue.id
                storeroomStock[storeroom]?.forEach { stock ->
                    relationships.add(
                        Relationship(
                            id = Sequence.nextValStr,
                            parentAttributeDefinitionId = storerroomAttributeDefinition.id,
                            parentAttributeValue = domainValue.id,
                            childAttributeDefinitionId = materialAttributeDefinition.id,
                            childAttributeFilterValue = stock.materialSid?.toString(),
                            childAttributeNotInvertfilter = null
                        )
                    )
                }
            }
        }

        // Rows are inserted one by one after all of them are built.
        relationships.forEach { relationship ->
            deb.relationshipQueries.insertInto(relationship)
        }
    }

    /**
     * Builds a cw_priority category row whose other fields are fixed constants.
     */
    override fun getCategory() = Category(1L, "cw_priority", Sequence.nextValStr, 1L, 0L)

    /**
     * Maps an APRIORIT code to a colour string: codes 1, 2 and any other value share one colour, 3
     * to 5 share another, and 6 and 7 each have their own. A null or non-numeric code counts as 0
     * and takes the shared default, and the code is passed both as text and as a number.
     */
    override fun getCategoryValue(codeDesc: CodeDesc, category: Category): CategoryValue {
        val code = codeDesc.code?.toLongOrNull() ?: 0L
        return CategoryValue(
            1L,
            category.id,
            when (code) {
                1L -> "#ffbc3800"
                2L -> "#ffbc3800"
                3L -> "#ffe69200"
                4L -> "#ffe69200"
                5L -> "#ffe69200"
                6L -> "#ff39b54a"
                7L -> "#B3B3B3"
                else -> "#ffbc3800"
            },
            codeDesc.description ?: "",
            0L,
            code.toString(),
            code,
            0L
        )
    }

    /**
     * Writes layer mappings for inspection, work order, service request and case templates through
     * one database handle. With deleteExistingEntries it first calls
     * deleteItemsWithNodomainItemTypeId; otherwise the new rows are added next to the existing
     * ones.
     */
    override fun persistDomainItemTypeMapLayer(
        tempDb: Boolean,
        deleteExistingEntries: Boolean,
        businessCaseLabelMapList: Map<Long, List<BusinessCaseLabelItemBase>>,
        entityToInspectionTemplates: Map<String, List<InspTemplateBase>>,
        entityToWoTemplateList: Map<String, List<WOTemplateBase>>,
        entityToSrTemplateList: Map<String, List<ProblemLeafBase>>
    ) {

        // Reuse a single DB handle that respects the tempDb flag
        val deb = if (tempDb) configTempDatabase else configDatabase

        if (deleteExistingEntries) {
            deb.domainItemTypeMapLayerQueries.deleteItemsWithNodomainItemTypeId()
            info("Deleted the Existing ")
        }
        // Convert and merge mappings from multiple sources into a single list
        val caseDomainItemTypeLayer = convertToCaseDomainItemTypeMapLayers(
            configDatabase = deb, businessCaseLabelMapList = businessCaseLabelMapList,
        )
        val sqDomainItemTypeLayer = convertToInspectionDomainItemTypeMapLayers(
            configDatabase = deb, inspectionToLayerMapping = entityToInspectionTemplates,
        )
        val workOrderDomainItemTypeLayer =
            convertToWorkOrderDomainItemTypeMapLayer(deb, entityToWoTemplateList)
        val serviceRequestDomainItemTypeLayer =
            convertToServiceRequestDomainItemTypeMapLayer(deb, entityToSrTemplateList)
        // The merged list is ordered inspection, work order, service request, case.
        ConfigDatabaseUtil.insertDomainItemTypeMapLayer(
            deb,
            sqDomainItemTypeLayer + workOrderDomainItemTypeLayer + serviceRequestDomainItemTypeLayer + caseDomainItemTypeLayer
        )
    }

    /**
     * Maps each business case label to its stored domainItemTypeId, which serves both as the form
     * definition id for the assetToInspect lookup and as domainItemTypeName. Labels not yet stored
     * are skipped, the layer is always an empty string, and the outer map keys are not used.
     */
    private fun convertToCaseDomainItemTypeMapLayers(
        configDatabase: ConfigDatabase,
        businessCaseLabelMapList: Map<Long, List<BusinessCaseLabelItemBase>>
    ): List<DomainItemTypeMapLayer> {
        val allBusinessCaseFieldsDomainItemTypeLayers = mutableListOf<DomainItemTypeMapLayer>()
        val downloadedBusinessCaseLabel = configDatabase.cWBusinessCaseLabelQueries
            .selectAll()
            .executeAsList()
            .associate { it.labelId to it.domainItemTypeId }

        businessCaseLabelMapList.values.forEach { businessCaseLabels ->
            businessCaseLabels.forEach { labelList ->
                val formDefinitionId =
                    downloadedBusinessCaseLabel[labelList.labelId] ?: return@forEach
                // A missing assetToInspect attribute leaves attributeDefinitionId null, and the
                // row is still added.
                val attributeId =
                    ConfigDatabaseUtil.findByColumnNameAndFormDefinitionId(
                        configDatabase,
                        "assetToInspect",
                        formDefinitionId
                    )?.id

                val templateList = DomainItemTypeMapLayer(
                    attributeDefinitionId = attributeId,
                    domainItemTypeId = CaseConfigurations.caseChildDomainItemTypeId,
                    layer = "",
                    domainItemTypeName = downloadedBusinessCaseLabel[labelList.labelId]
                )

                allBusinessCaseFieldsDomainItemTypeLayers.add(templateList)
            }
        }
        return allBusinessCaseFieldsDomainItemTypeLayers
    }

    /**
     * Same scheme for inspections: the template id leads to its domainItemTypeId, and the layer
     * comes from the map key. Templates with a null or unknown id are skipped.
     */
    private fun convertToInspectionDomainItemTypeMapLayers(
        configDatabase: ConfigDatabase,
        inspectionToLayerMapping: Map<String, List<InspTemplateBase>>
    ): List<DomainItemTypeMapLayer> {
        val allInspectionDomainItemTypeLayers = mutableListOf<DomainItemTypeMapLayer>()
        val templateIdToDomainItemTypeId =
            configDatabase.cWInspectionTemplateQueries.selectAll().executeAsList()
                .associate { it.inspTemplateId to it.domainItemTypeId }

        inspectionToLayerMapping.forEach { (layerId, inspectionTemplates) ->
            inspectionTemplates.forEach { inspection ->
                val formDefinitionId =
                    templateIdToDomainItemTypeId[inspection.inspTemplateId?.toLong()] ?: return@forEach
                val attributeId =
                    ConfigDatabaseUtil.findByColumnNameAndFormDefinitionId(
                        configDatabase,
                        "assetToInspect",
                        formDefinitionId
                    )?.id

                val domainItemTypeLayer = DomainItemTypeMapLayer(
                    attributeDefinitionId = attributeId,
                    domainItemTypeId = InspectionConfigurations.inspectionChildDomainItemTypeId,
                    layer = layerId,
                    domainItemTypeName = templateIdToDomainItemTypeId[inspection.inspTemplateId?.toLong()]
                )

                allInspectionDomainItemTypeLayers.add(domainItemTypeLayer)
            }
        }
        return allInspectionDomainItemTypeLayers
    }

    /**
     * Unlike the other kinds, every work order row uses the single assetToInspect attribute of the
     * work order classification form, and the matched template's workOrderTypeId as its name.
     */
    private fun convertToWorkOrderDomainItemTypeMapLayer(
        configDatabase: ConfigDatabase,
        entityToWoTemplateList: Map<String, List<WOTemplateBase>>
    ): List<DomainItemTypeMapLayer> {
        // Find the appropriate Attribute Id
        val attributeId = ConfigDatabaseUtil.findByColumnNameAndFormDefinitionId(
            configDatabase,
            "assetToInspect",
            WorkOrderConfigurations.workorderClassificationFormDefinitionId
        )?.id
        // Get all Wo Mapping
        val allWoMappings = configDatabase.cW_WOTemplateBaseQueries.selectAll().executeAsList()

        val allWoDomainItemTypeLayers = mutableListOf<DomainItemTypeMapLayer>()
        // Process Templates
        entityToWoTemplateList.forEach { (layerId, woTemplates) ->
            woTemplates.forEach { woTemplate ->
                val woTemplateId = woTemplate.woTemplateId?.toIntOrNull() ?: 0
                // Find the first matching mapping
                allWoMappings.firstOrNull { it.woTemplateId?.toInt() == woTemplateId }
                    ?.workOrderTypeId?.let { typeId ->
                    allWoDomainItemTypeLayers.add(
                        DomainItemTypeMapLayer(
                            attributeDefinitionId = attributeId,
                            domainItemTypeId = WorkOrderConfigurations.workorderChildDomainItemTypeId,
                            layer = layerId,
                            domainItemTypeName = typeId
                        )
                    )
                } ?: errorLog("Unable to convert WoTemplateId into Integer - $woTemplate")
            }
        }
        return allWoDomainItemTypeLayers
    }

    /**
     * Service request version of the inspection scheme: problemSid leads to domainItemTypeId, and
     * an unknown or null problemSid is skipped.
     */
    private fun convertToServiceRequestDomainItemTypeMapLayer(
        configDatabase: ConfigDatabase,
        entityToSrTemplateList: Map<String, List<ProblemLeafBase>>
    ): List<DomainItemTypeMapLayer> {
        val allServiceRequestDomainItemTypeLayers = mutableListOf<DomainItemTypeMapLayer>()
        val templateIdToDomainItemTypeId =
            configDatabase.cWServiceRequestTemplateQueries.selectAll().executeAsList()
                .associate { it.problemSid to it.domainItemTypeId }

        entityToSrTemplateList.forEach { (layerId, srTemplates) ->
            srTemplates.forEach { sr ->
                val formDefinitionId = templateIdToDomainItemTypeId[sr.problemSid?.toLong()] ?: return@forEach
                val attributeId =
                    ConfigDatabaseUtil.findByColumnNameAndFormDefinitionId(
                        configDatabase,
                        "assetToInspect",
                        formDefinitionId
                    )?.id

                val domainItemTypeLayer = DomainItemTypeMapLayer(
                    attributeDefinitionId = attributeId,
                    domainItemTypeId = ServiceRequestConfigurations.serviceRequestChildDomainItemTypeId,
                    layer = layerId,
                    domainItemTypeName = templateIdToDomainItemTypeId[sr.problemSid?.toLong()]
                )

                allServiceRequestDomainItemTypeLayers.add(domainItemTypeLayer)
            }
        }
        return allServiceRequestDomainItemTypeLayers
    }

}
