/*
 * Downloads crew, cost, code and template configuration from the pelnetix service and writes it
 * into a config database as domain values, relationships, categories, materials and map layers.
 * Many methods take a tempDb flag that picks between the injected main database and the one
 * qualified "temp". fetchAndPersistCrewCostDomainValues drives the crew pass in a fixed order:
 * crews, employees, equipment, materials, accounts, then cost and job data, and finally the
 * persisted domain values. Its result is cached in crewCostDomainValues until
 * clearTempCacheVariables resets it. The create*RelationShip methods return relationships for the
 * caller to store, while the default-crew and storeroom-material relationships are written here
 * directly. Shared codes tie domain values to relationships: "-1" marks an all-crew entry and
 * "storeroom-=-crewId" marks a crew storeroom.
 */
package com.welvavex.data.sync.cityworkssync

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.ConfigDatabaseUtil.insertDomainValues
import com.welvavex.data.ConfigDatabaseUtil.insertDomainItemTypeMapLayer
import com.welvavex.data.ConfigDatabaseUtil.findByColumnNameAndFormDefinitionId
import com.welvavex.data.ConfigDatabaseUtil.findAllCwServiceRequestTemplates
import com.welvavex.data.ConfigDatabaseUtil.findAllCwInspectionTemplates
import com.welvavex.data.ConfigDatabaseUtil.deleteDomainValuesByDomainNames
import com.welvavex.data.ConfigDatabaseUtil
import com.welvavex.data.DatabaseUtil
import com.welvavex.data.PrefUtilsInterface
import com.welvavex.data.PreferenceType
import com.welvavex.data.Sequence
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import com.welvavex.kmp.pelnetix.api.models.crew.EmployeeBase
import com.welvavex.kmp.pelnetix.api.models.crew.EquipmentBase
import com.welvavex.kmp.pelnetix.api.models.crew.MaterialBase
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.invertSign
import org.koin.core.component.inject
import org.koin.core.qualifier.named
import tables.domain.Relationship
import com.welvavex.data.sync.cityworkssync.fieldvalidation.persistInspectionFieldValidationConfiguration
import com.welvavex.data.sync.cityworkssync.fieldvalidation.persistServiceRequestFieldValidationConfiguration
import com.welvavex.data.sync.cityworkssync.fieldvalidation.persistWorkOrderFieldValidationConfiguration
import com.welvavex.data.sync.cityworkssync.inspections.InspectionConfigurations
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestConfigurations
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderConfigurations
import com.welvavex.kmp.pelnetix.api.models.CWFieldBase
import com.welvavex.kmp.pelnetix.api.models.CategoryCustField
import com.welvavex.kmp.util.info
import tables.classification.CategoryValue
import tables.forms.DomainValue
import com.welvavex.kmp.pelnetix.api.models.crew.CrewBase
import tables.forms.AttributeDefinition
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.CostCode
import com.welvavex.kmp.pelnetix.api.models.laborcost.CostCodesApiRequest
import com.welvavex.kmp.util.asyncMapAwait
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import unnamed.PLATFORM_NAME
import unnamed.PlatformName
import com.welvavex.data.repository.attributedefinition.DropdownItemDateRange
import com.welvavex.data.repository.domainitem.ValuesJson
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.encodeToJsonElement
import tables.pelnetix.Material
import com.welvavex.data.ConfigDatabaseUtil.KeyType
import com.welvavex.kmp.util.warn
import tables.pelnetix.Crew
import tables.pelnetix.StoreroomStock
import com.welvavex.data.sync.cityworkssync.cases.CaseConfigurations
import com.welvavex.kmp.pelnetix.api.models.CodeDesc
import com.welvavex.kmp.pelnetix.api.models.InspTemplateBase
import com.welvavex.kmp.pelnetix.api.models.ProblemLeafBase
import com.welvavex.kmp.pelnetix.api.models.pll.BusinessCaseLabelItemBase
import com.welvavex.kmp.pelnetix.api.models.workorder.templates.WOTemplateBase
import com.welvavex.kmp.util.errorLog
import tables.classification.Category
import tables.domain.DomainItemTypeMapLayer

/**
 * Both ConfigDatabase fields come from injectDB, which DbClient makes available, and the two
 * preference stores come from Koin inject with PreferenceType qualifiers. pelnetixService is the
 * only source of remote data, and credentialsServiceInterface supplies the user id for the
 * storeroom licence checks.
 */
class CommonConfigSync(
    internal val pelnetixService: PelnetixServiceInterface,
    val credentialsServiceInterface: CredentialsServiceInterface
) : CommonConfigSyncInterface,
    DbClient {

    /**
     * configDatabase and configTempDatabase are the two targets that each tempDb flag chooses
     * between. Some private helpers read the configDatabase member directly, so they use the main
     * database whatever flag the caller passed.
     */
    private val configDatabase: ConfigDatabase by injectDB()
    /**
     * User preferences hold pk_dynamic_cost_code_enabled, which fetchCostAndJobData reads; global
     * preferences hold pk_dev_enable_field_validation, which
     * fetchAndPersistFieldValidationConfiguration reads.
     */
    private val userPreferences: PrefUtilsInterface by inject(named(PreferenceType.USER))
    private val configTempDatabase: ConfigDatabase by injectDB(qualifier = "temp")
    private val globalPreferences: PrefUtilsInterface by inject(named(PreferenceType.GLOBAL))


    /**
     * Cache for fetchAndPersistCrewCostDomainValues. While its crews list is non-empty, later
     * calls return it unchanged, whatever employeeSid or tempDb they pass.
     */
    var crewCostDomainValues: CrewCostEmployeesAndEquipments = CrewCostEmployeesAndEquipments()

    /**
     * Replacing the cache with an empty instance makes the next
     * fetchAndPersistCrewCostDomainValues call download and persist everything again.
     */
    override fun clearTempCacheVariables() {
        crewCostDomainValues = CrewCostEmployeesAndEquipments()
    }

    /**
     * Builds crew-to-item relationships for labor employees, equipment and, when storerooms are
     * not licensed, materials. Each group needs both of its attribute definitions in
     * costAttributes; if either is missing, that group adds nothing. A null map yields an empty
     * list. Nothing is stored here; the caller persists the returned list.
     */
    override fun createCrewRelationShip(
        costAttributes: Map<String, AttributeDefinitionData>?,
        crewEmployees: Map<Int, List<EmployeeBase>>,
        crewEquipments: Map<Int, List<EquipmentBase>>,
        crewMaterials: Map<Int, List<MaterialBase>>
    ): List<Relationship> {
        val costRelationShips = mutableListOf<Relationship>()

        val costAttributeDefinitionData =
            costAttributes?.get("labor_crew")
        val employeeAttributeDefinitionData =
            costAttributes?.get("labor_employee")
        if (costAttributeDefinitionData != null && employeeAttributeDefinitionData != null) {
            // One relationship per crew and employee pair, with the crew id as parent value and
            // the employee sid as child value. For example, {5: [10, 11], 6: [11]} gives three
            // rows: 5→10, 5→11 and 6→11.
            crewEmployees.forEach { crew ->
                val crewId = crew.key
                crew.value.forEach {
                    costRelationShips.add(
                        Relationship(
                            _id = Sequence.getNextValStr(),
                            parent_attributedefinition_id = costAttributeDefinitionData.id,
                            parentvalue = crewId.toString(),
                            child_attributedefinition_id = employeeAttributeDefinitionData.id,
                            childvalue = it.employeeSid.toString(),
                            defaultvalue = null
                        )
                    )
                }
            }
            // Adds one "-1" parent row per distinct employee, which matches the "all crew" entry
            // that getCrewDomainValues gives cw_labor_crew. In the example above this adds -1→10
            // and -1→11, so the method returns five labor rows in total.
            crewEmployees.values.flatten().distinctBy { it.employeeSid }.forEach { employee ->
                costRelationShips.add(
                    Relationship(
                        _id = Sequence.getNextValStr(),
                        parent_attributedefinition_id = costAttributeDefinitionData.id,
                        parentvalue = "-1",
                        child_attributedefinition_id = employeeAttributeDefinitionData.id,
                        childvalue = employee.employeeSid.toString(),
                        defaultvalue = null
                    )
                )
            }
        }

        val costAttributeEquipmentData =
            costAttributes?.get("equipment_crew")
        val employeeAttributeEquipmentData =
            costAttributes?.get("equipment_equipment")
        if (costAttributeEquipmentData != null && employeeAttributeEquipmentData != null) {
            // Equipment rows follow the same crew-then-"-1" pattern as labor. Their ids are passed
            // through invertSign, while the labor and material ids use Sequence.getNextValStr
            // directly.
            crewEquipments.forEach { crew ->
                val crewId = crew.key
                crew.value.forEach { employee ->
                    costRelationShips.add(
                        Relationship(
                            _id = invertSign(Sequence.getNextValStr()),
                            parent_attributedefinition_id = costAttributeEquipmentData.id,
                            parentvalue = crewId.toString(),
                            child_attributedefinition_id = employeeAttributeEquipmentData.id,
                            childvalue = employee.equipmentSid.toString(),
                            defaultvalue = null
                        )
                    )
                }
            }
            // Distinct by equipmentSid, so equipment shared by several crews gets only one "-1"
            // row.
            crewEquipments.values.flatten()
                .distinctBy { it.equipmentSid }.forEach { employee ->
                    costRelationShips.add(
                        Relationship(
                            _id = invertSign(Sequence.getNextValStr()),
                            parent_attributedefinition_id = costAttributeEquipmentData.id,
                            parentvalue = "-1",
                            child_attributedefinition_id = employeeAttributeEquipmentData.id,
                            childvalue = employee.equipmentSid.toString(),
                            defaultvalue = null
                        )
                    )
                }
        }

        // Material relationships are built only when storerooms are not licensed. In the licensed
        // case, downloadCrewMaterials builds storeroom-to-material relationships instead.
        // Materials get no "-1" rows.
        if (!ConfigDatabaseUtil.isStoreroomLicensed(credentialsServiceInterface.getUserId())) {
            val costAttributeMaterialData =
                costAttributes?.get("material_crew")
            val employeeAttributeMaterialData =
                costAttributes?.get("material_material")
            if (costAttributeMaterialData != null && employeeAttributeMaterialData != null) {
                crewMaterials.forEach { crew ->
                    val crewId = crew.key
                    crew.value.forEach { employee ->
                        costRelationShips.add(
                            Relationship(
                                _id = Sequence.getNextValStr(),
                                parent_attributedefinition_id = costAttributeMaterialData.id,
                                parentvalue = crewId.toString(),
                                child_attributedefinition_id = employeeAttributeMaterialData.id,
                                childvalue = employee.materialSid.toString(),
                                defaultvalue = null
                            )
                        )
                    }
                }
            }
        }
        return costRelationShips
    }

    /**
     * Links each employee (labor_employee) to each of that employee's cost codes (labor_rates),
     * using the code as the child value. It returns an empty list when costJobData is null or its
     * map is empty. The map is empty whenever dynamic cost codes are disabled, because
     * fetchCostAndJobData then builds no per-employee codes.
     */
    override fun createEmployeeCostCodeRelationShip(
        costAttributes: Map<String, AttributeDefinitionData>?,
        crewEmployees: Map<Int, List<EmployeeBase>>,
        costJobData: CostJobData?
    ): List<Relationship> {
        val costRelationShips = mutableListOf<Relationship>()
        val costAttributeDefinitionData = costAttributes?.get("labor_employee")
        val employeeAttributeDefinitionData =
            costAttributes?.get("labor_rates")

        // All four conditions must hold; otherwise no relationships are produced, with no warning.
        if (costJobData != null && costJobData.employeeCostCodesMap.isNotEmpty()
            && costAttributeDefinitionData != null && employeeAttributeDefinitionData != null
        ) {
            costJobData.employeeCostCodesMap.forEach {
                val employeeSid = it.key
                it.value.forEach { costCode ->
                    costRelationShips.add(
                        Relationship(
                            _id = Sequence.getNextValStr(),
                            parent_attributedefinition_id = costAttributeDefinitionData.id,
                            parentvalue = employeeSid.toString(),
                            child_attributedefinition_id = employeeAttributeDefinitionData.id,
                            childvalue = costCode.code,
                            defaultvalue = null
                        )
                    )
                }
            }
        }
        return costRelationShips
    }

    /**
     * Single relationship with parent value "true", child value SHOW_ALL_RECORDS and default value
     * "false", from the investigation attribute to the investigation date attribute.
     */
    override fun createInvestigationRelationShip(
        investigationAttributeDefinitionId: String,
        investigationDateAttributeDefinitionId: String
    ): Relationship {
        return Relationship(
            _id = Sequence.getNextValStr(),
            parent_attributedefinition_id = investigationAttributeDefinitionId,
            parentvalue = "true",
            child_attributedefinition_id = investigationDateAttributeDefinitionId,
            childvalue = "SHOW_ALL_RECORDS",
            defaultvalue = "false"
        )
    }

    /**
     * Same value pattern as the investigation relationship, but the billable attribute is the
     * parent and the contractor attribute is the child, the reverse of the parameter order.
     */
    override fun createContractorRelationShip(
        contractorAttributeDefinitionId: String,
        contractorBillableAttributeDefinitionId: String
    ): Relationship {
        return Relationship(
            _id = Sequence.getNextValStr(),
            parent_attributedefinition_id = contractorBillableAttributeDefinitionId,
            parentvalue = "true",
            child_attributedefinition_id = contractorAttributeDefinitionId,
            childvalue = "SHOW_ALL_RECORDS",
            defaultvalue = "false"
        )
    }

    /**
     * Fetches field validation scripts for the inspection, work order and service request
     * templates already stored in the given database, and persists them through the
     * fieldvalidation helpers. The work runs in that order. Each kind is fetched only when it has
     * at least one template id.
     */
    override suspend fun fetchAndPersistFieldValidationConfiguration(configDatabase: ConfigDatabase) {
        val fieldValidationSyncEnabled = globalPreferences
            .getBooleanPref("pk_dev_enable_field_validation", true)
        // The preference defaults to true, so validation is synced unless it is explicitly turned
        // off. Turning it off clears the stored scripts of all three classifications rather than
        // just skipping the fetch.
        if (!fieldValidationSyncEnabled) {
            configDatabase.domainItemTypeQueries.clearScriptsByClassificationId(WorkOrderConfigurations.workorderClassificationId)
            configDatabase.domainItemTypeQueries.clearScriptsByClassificationId(ServiceRequestConfigurations.serviceRequestClassificationId)
            configDatabase.domainItemTypeQueries.clearScriptsByClassificationId(InspectionConfigurations.inspectionClassificationId)
            return
        } else {
            // Template ids are converted to Int for the service call; the inspection ids come from
            // findAllCwInspectionTemplates.
            val inspTemplateIds = configDatabase.findAllCwInspectionTemplates().map {
                it.inspTemplateId.toInt()
            }
            if (inspTemplateIds.isNotEmpty()) {
                val inspTemplateValidations =
                    pelnetixService.fetchFieldValidationsForInspectionTemplates(inspTemplateIds)
                persistInspectionFieldValidationConfiguration(
                    configDatabase,
                    inspTemplateValidations
                )
            }
            // Work order templates whose woTemplateId is null are dropped by mapNotNull.
            val workorderTemplateIds =
                configDatabase.cW_WOTemplateBaseQueries.selectAll().executeAsList()
                    .mapNotNull { it.woTemplateId?.toInt() }
            if (workorderTemplateIds.isNotEmpty()) {
                val workorderTemplateValidations =
                    pelnetixService.fetchFieldValidationsForWorkOrderTemplates(workorderTemplateIds)
                persistWorkOrderFieldValidationConfiguration(
                    configDatabase,
                    workorderTemplateValidations
                )
            }
            val srTemplateIds =
                configDatabase.findAllCwServiceRequestTemplates().map { it.problemSid.toInt() }
            // Service requests come last, so this early return on an empty id list skips nothing
            // else.
            if (srTemplateIds.isEmpty()) return
            val srTemplateValidations =
                pelnetixService.fetchFieldValidationsForServiceRequestTemplates(
                    srTemplateIds
                )
            persistServiceRequestFieldValidationConfiguration(
                configDatabase,
                srTemplateValidations
            )
        }
    }

    /**
     * Fetches code lists for every code type named by the custom fields, the universal custom
     * fields and eight fixed types. It stores them as domain values, and also stores priority
     * categories for APRIORIT codes. The category and category values are written before the
     * domain values.
     */
    override suspend fun fetchAndPersistCustomFieldsCodeTypes(
        configDataBase: ConfigDatabase,
        customFields: List<CategoryCustField>,
        universalCustomFields: List<CWFieldBase>
    ) {
        // The filter drops null and empty code types; mapNotNull then only narrows the type to
        // String. Duplicate code types are not removed before fetchCodes.
        val customFieldsCodeTypes: List<String> = customFields
            .filter { !it.codeType.isNullOrEmpty() }
            .mapNotNull { it.codeType }

        val universalCustomFieldsCodeTypes: List<String> = universalCustomFields
            .filter { !it.codeType.isNullOrEmpty() }.mapNotNull { it.codeType }

        val codeTypesWithCustomFields = customFieldsCodeTypes + universalCustomFieldsCodeTypes

        // The fixed code types are always requested, even when no custom field refers to them.
        val codeTypesWithDefaultKeys = codeTypesWithCustomFields + listOf(
            "APRIORIT",
            "INSPRESO",
            "INSPSTAT",
            "SRRESO",
            "SRSTATUS",
            "STORERM",
            "WORESO",
            "WOSTATUS"
        )
        // fetchCodes returns a map from code type to its list of CodeDesc entries; only the lists
        // are used below.
        val codeDescsMap = pelnetixService.fetchCodes(codeTypesWithDefaultKeys)

        val domainValues = mutableListOf<DomainValue>()
        val categoryValues = mutableSetOf<CategoryValue>()
        // One category is looked up and shared by every priority value: the priority category
        // that the config pull stored, else a new one.
        val category = DatabaseUtil.safeExecuteAsOneOrNull(configDataBase.categoryQueries.findByDescription(PELNETIX_PRIORITY_CATEGORY_DESCRIPTION)) ?: getCategory()
        // The domain name is "cw_ct_" plus the lowercased code type, so SRSTATUS codes land in
        // cw_ct_srstatus. The sort order is the index within that code type's list, and the key
        // type is String.
        codeDescsMap.forEach { (_, codeDescList) ->
            codeDescList.forEachIndexed { index, codeDesc ->
                val domainValue = ConfigDatabaseUtil.getDomainValue(
                    "cw_ct_" + codeDesc.codeType?.lowercase(),
                    codeDesc.code.orEmpty(),
                    codeDesc.description,
                    // Priority codes also get a category value
                    if (codeDesc.codeType == "APRIORIT") {
                        val priorityCatValue =
                            getCategoryValue(codeDesc = codeDesc, category = category)
                        categoryValues.add(priorityCatValue)
                        priorityCatValue.category
                    } else {
                        null
                    },
                    index.toLong(),
                    ConfigDatabaseUtil.KeyType.String.ordinal.toLong()
                )

                domainValues.add(domainValue)
            }
        }
        // The category and its values go in before the domain values that carry its id.
        configDataBase.categoryQueries.insert(category)
        categoryValues.forEach { configDataBase.categoryValueQueries.insert(it) }
        configDataBase.insertDomainValues(domainValues)
    }

    /**
     * Passes fixed domain-type and table-type lists to fetchUniversalCustomFieldsByType and
     * returns its result unchanged.
     */
    override suspend fun fetchUniversalCustomFields(): List<CWFieldBase> {
        info("Fetching UniversalCustomFields")
        val domainTypes = listOf(1)
        val tableTypes = listOf(2, 4, 3)
        return pelnetixService.fetchUniversalCustomFieldsByType(domainTypes, tableTypes)
    }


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
        // Picks the database used by persistCostDomainValues. The download helpers choose their
        // own database from tempDb.
        info("Fetch and Persist Crew Cost")
        val configDataBase: ConfigDatabase = if (tempDb) configTempDatabase else configDatabase
        // A cached non-empty result short-circuits the whole pass, including every network call
        // and write. An empty crew list is never treated as cached, so a user with no crews
        // triggers a full run on every call.
        if (crewCostDomainValues.crews.isNotEmpty()) {
            return crewCostDomainValues
        }
        // Crews must be downloaded first. downloadCrews writes the cw_crew_storeroom values and
        // crew rows that downloadCrewMaterials reads when it builds storeroom relationships.
        val crews: List<CrewBase> = downloadCrews(tempDb, employeeSid)
        val crewEmployees = downloadCrewEmployees(crews)
        val crewEquipments = downloadCrewEquipments(crews)
        val crewMaterials = downloadCrewMaterials(tempDb, crews)
        val accountDomainValues = downloadAccountDomainValues()
        val isEmptyAccountDomains = accountDomainValues.isEmpty()
        if (crews.isNotEmpty()) {
            // The first crew in the order the service returned them becomes the default value of
            // the default_crew attribute.
            updateDefaultValueForDefaultCrewAttribute(tempDb, crews[0])
        }

        // Cost and job data depends on the employee sids gathered above, so it runs after
        // downloadCrewEmployees.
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

        // isEmptyAccountDomains is stored with the lists so callers can check whether any GL
        // accounts came back without inspecting the list themselves.
        crewCostDomainValues = CrewCostEmployeesAndEquipments(
            crews = crews,
            crewMaterials = crewMaterials,
            crewEmployees = crewEmployees,
            crewEquipments = crewEquipments,
            accountDomainValues = accountDomainValues,
            isEmptyAccountDomains = isEmptyAccountDomains,
            crewCostedEmployee = costJobData,
        )
        return crewCostDomainValues
    }

    /**
     * Sets the default value of the first default_crew attribute definition on the work order form
     * to the crew id. A crew with a null id gives the string "null". When no such attribute
     * exists, nothing happens.
     */
    private fun updateDefaultValueForDefaultCrewAttribute(tempDb: Boolean, crewBase: CrewBase) {
        val configDatabase = if (tempDb) configTempDatabase else configDatabase
        val defaultCrewAttributeDefinition: AttributeDefinition? =
            configDatabase.attributeDefinitionQueries.findByColumnNameAndFormDefinitionId(
                "default_crew",
                formdefinition = WorkOrderConfigurations.workorderClassificationFormDefinitionId,
            ).executeAsList().firstOrNull()
        // copy keeps every other column and changes only defaultValue, and update writes the whole
        // row back.
        defaultCrewAttributeDefinition?.copy(
            defaultValue = crewBase.crewId.toString(),
        )?.also {
            configDatabase.attributeDefinitionQueries.update(
                it,
            )
        }
    }

    // Gathers cost codes for the crew employees and the job codes, then builds the cost and job data.
    private suspend fun fetchCostAndJobData(crewEmployees: Map<Int, List<EmployeeBase>>): CostJobData = coroutineScope {
        // CRITICAL: Check if dynamic cost codes are enabled before making API calls
        val isDynamicEnabled = userPreferences.getBooleanPref(
            "pk_dynamic_cost_code_enabled", false
        )

        // With the preference off (its default is false), no network calls are made. Labor rates
        // come from getLaborRatesList and all code maps stay empty, which also makes
        // createEmployeeCostCodeRelationShip return nothing.
        if (!isDynamicEnabled) {
            // Skip all dynamic cost code API calls
            val laborRatesFromDb = getLaborRatesList()
            return@coroutineScope CostJobData(
                isDynamicCostEnabled = false,
                laborRates = laborRatesFromDb,
                costCodeMap = emptyMap(),
                jobCodesList = emptyList(),
                jobCodeMap = emptyMap(),
                employeeCostCodesMap = emptyMap()
            )
        }

        // Only proceed with API calls if preference is enabled
        val employeeSids = crewEmployees.values.flatMap { employeesList ->
            employeesList.mapNotNull { it.employeeSid }
        }.distinct()

        // Job codes are fetched concurrently with the cost code requests below and awaited only
        // once the cost codes are done.
        val jobCodesDeferred = async { pelnetixService.fetchJobCodes() }

        // A "regular" rate is placed first in every employee's list, using the localized label as
        // both its code and its description.
        val regularRate = CostCode(
            description = text(SharedRes.strings.labor_rate_regular),
            code = text(SharedRes.strings.labor_rate_regular),
            sequenceId = 1
        )
        // On iOS the cost codes are fetched in batches of 50 employees, elsewhere one request per employee.
        val employeeCostCodesMap: Map<Int, List<CostCode>> = if (PLATFORM_NAME == PlatformName.IOS) {
            val result = mutableListOf<Pair<Int, List<CostCode>>>()
            // Batches run one after another. For example, 120 sids make three requests of 50, 50
            // and 20. Only sids present in a returned batch map get an entry.
            for (batch in employeeSids.chunked(50)) {
                val batchMap = pelnetixService.fetchCostCodesForEmployeeBatchWithTemporaryClient(batch)
                batchMap.forEach { (sid, costCodes) ->
                    val combined = buildList {
                        add(regularRate)
                        // Service codes are shifted up by one so the regular rate keeps position
                        // 1, and a null sequenceId becomes 1. Codes with sequence ids 1 and 2
                        // become 2 and 3.
                        addAll(costCodes.map { it.copy(sequenceId = (it.sequenceId ?: 0) + 1) })
                    }
                    result.add(sid to combined)
                }
            }
            result.toMap()
        } else {
            // Other platforms send one request per employee through asyncMapAwait and pair each
            // sid with its combined list.
            employeeSids.asyncMapAwait { employeeSid ->
                val costCodes = pelnetixService.fetchCostCodes(CostCodesApiRequest(employeeSids = listOf(employeeSid)))
                val combined = buildList {
                    add(regularRate)
                    addAll(costCodes.map { it.copy(sequenceId = (it.sequenceId ?: 0) + 1) })
                }
                employeeSid to combined
            }.toMap()
        }

        // Distinct by code and description together across all employees, so a rate shared by
        // several employees appears once in the lists below.
        val costCodesList = employeeCostCodesMap.values.flatten().distinctBy { it.code to it.description }
        val jobCodesList = jobCodesDeferred.await()

        // The labor rate list starts with the regular label and continues with the descriptions of
        // costCodesList. Entries whose description is null are skipped.
        val costCodes = listOf(text(SharedRes.strings.labor_rate_regular)) + costCodesList.mapNotNull { it.description }
        // Only entries with both a description and a code enter the map; if two codes share a
        // description, associate keeps the last one.
        val costCodeIds = costCodesList.filter { it.description != null && it.code != null }
            .associate { it.description!! to it.code!! }

        val jobCodeIds =
            jobCodesList.filter { it.description != null && it.code != null }
                .associate { it.description!! to it.code!! }

        CostJobData(
            isDynamicCostEnabled = true,
            laborRates = costCodes,
            costCodeMap = costCodeIds,
            jobCodesList = jobCodesList,
            jobCodeMap = jobCodeIds,
            employeeCostCodesMap = employeeCostCodesMap
        )
    }

    /**
     * Builds the four crew combos. Each is sorted by crew name and numbered from 0. The labor and
     * equipment combos first get an "all crew" entry with code "-1" and sort order -1, so it comes
     * before crew 0. The default and material combos have no such entry.
     */
    private fun getCrewDomainValues(
        defaultCrews: List<CrewBase>,
        laborCrews: List<CrewBase>,
        equipmentCrews: List<CrewBase>,
        materialCrews: List<CrewBase>,
    ): List<DomainValue> {
        // Default crew combo
        val crewValues = mutableListOf<DomainValue>()
        // The code is the crew id as a string and the description is the crew name.
        defaultCrews.sortedBy { it.crewName }.forEachIndexed { index, crew ->
            crewValues.add(
                ConfigDatabaseUtil.getDomainValue(
                    domainName = "cw_default_crew",
                    description = crew.crewName,
                    code = crew.crewId.toString(),
                    sortOrder = index.toLong(),
                )
            )
        }

        // Labor crew combo, starting with an "all crew" entry
        crewValues.add(
            ConfigDatabaseUtil.getDomainValue(
                domainName = "cw_labor_crew",
                description = text(SharedRes.strings.all_crew),
                code = "-1",
                sortOrder = -1
            )
        )
        // The "-1" code added above is the parent value used by the all-crew relationships in
        // createCrewRelationShip.
        laborCrews.sortedBy { it.crewName }.forEachIndexed { index, crew ->
            crewValues.add(
                ConfigDatabaseUtil.getDomainValue(
                    domainName = "cw_labor_crew",
                    description = crew.crewName,
                    code = crew.crewId.toString(),
                    sortOrder = index.toLong(),
                )
            )
        }

        // Equipment crew combo, starting with an "all crew" entry
        crewValues.add(
            ConfigDatabaseUtil.getDomainValue(
                domainName = "cw_equipment_crew",
                description = text(SharedRes.strings.all_crew),
                code = "-1",
                sortOrder = -1
            )
        )
        equipmentCrews.sortedBy { it.crewName }.forEachIndexed { index, crew ->
            crewValues.add(
                ConfigDatabaseUtil.getDomainValue(
                    domainName = "cw_equipment_crew",
                    description = crew.crewName,
                    code = crew.crewId.toString(),
                    sortOrder = index.toLong(),
                )
            )
        }

        // Material crew combo
        materialCrews.sortedBy { it.crewName }.forEachIndexed { index, crew ->
            crewValues.add(
                ConfigDatabaseUtil.getDomainValue(
                    domainName = "cw_material_crew",
                    description = crew.crewName,
                    code = crew.crewId.toString(),
                    sortOrder = index.toLong(),
                )
            )
        }
        return crewValues
    }

    /**
     * Turns the downloaded crew data into domain values: crew combos, employees, equipment,
     * materials, job codes, labor rates and accounts. It then replaces the stored rows for those
     * domain names.
     */
    override suspend fun persistCostDomainValues(
        configDataBase: ConfigDatabase,
        crews: List<CrewBase>,
        crewEmployees: Map<Int, List<EmployeeBase>>,
        crewEquipments: Map<Int, List<EquipmentBase>>,
        crewMaterials: Map<Int, List<MaterialBase>>,
        accountDomainValues: List<DomainValue>,
        costJobData: CostJobData
    ) {
        // A crew counts as a labor, equipment or material crew only if it is a key in the matching
        // map. downloadCrewEmployees and downloadCrewEquipments leave out crews with nothing
        // assigned.
        val laborCrews = crews.filter { crewEmployees.containsKey(it.crewId) }
        val equipmentCrews = crews.filter { crewEquipments.containsKey(it.crewId) }
        val materialCrews = crews.filter { crewMaterials.containsKey(it.crewId) }
        // The default crew combo lists every crew that appears in at least one of the three maps.
        val defaultCrews = crews.filter {
            crewEmployees.containsKey(it.crewId) || crewEquipments.containsKey(it.crewId) || crewMaterials.containsKey(
                it.crewId
            )
        }
        // Employees, equipment and materials are each deduplicated with toSet, sorted by name or
        // description, numbered from 0 and stored with the Long key type.
        val crewDomainValues =
            getCrewDomainValues(defaultCrews, laborCrews, equipmentCrews, materialCrews)

        //Labor values
        val laborValues =
            crewEmployees.values.flatten().toSet().sortedBy { it.fullName }
                .mapIndexed { index, employee ->
                    ConfigDatabaseUtil.getDomainValue(
                        domainName = "cw_employee",
                        description = employee.fullName,
                        code = employee.employeeSid.toString(),
                        sortOrder = index.toLong(),
                        keytype = ConfigDatabaseUtil.KeyType.Long.ordinal.toLong(),
                    )
                }

        //Equipment values
        val equipmentValues =
            crewEquipments.values.flatten().toSet().sortedBy { it.description }
                .mapIndexed { index, equipment ->
                    ConfigDatabaseUtil.getDomainValue(
                        domainName = "cw_equipment",
                        description = equipment.description,
                        code = equipment.equipmentSid.toString(),
                        sortOrder = index.toLong(),
                        keytype = ConfigDatabaseUtil.KeyType.Long.ordinal.toLong(),
                    )
                }

        //Material Values
        val materialValues =
            crewMaterials.values.flatten().toSet().sortedBy { it.description }
                .mapIndexed { index, material ->
                    ConfigDatabaseUtil.getDomainValue(
                        domainName = "cw_material",
                        description = material.description,
                        code = material.materialSid.toString(),
                        sortOrder = index.toLong(),
                        keytype = ConfigDatabaseUtil.KeyType.Long.ordinal.toLong(),
                    )
                }

        // Job codes are added only in dynamic mode. Codes without a description are skipped, but
        // the index still counts them, so sort orders can have gaps.
        val jobCodeValues = if (costJobData.isDynamicCostEnabled) costJobData.jobCodesList
            .mapIndexedNotNull { index, jobCode ->
                jobCode.description?.let { description ->
                    val dateRangeValues = buildMap<String, JsonElement> {
                        // A start date becomes a minimum-date entry tied to labor_start_date.
                        jobCode.effectiveStart?.let { start ->
                            put(
                                "DROP_DOWN_ITEM_DATE_RANGE_MIN_DATE",
                                Json.encodeToJsonElement(
                                    DropdownItemDateRange(start, "labor_start_date")
                                )
                            )
                        }
                        // An end date becomes a maximum-date entry tied to labor_finish_date. A
                        // code with neither date gets null values_json.
                        jobCode.effectiveEnd?.let { end ->
                            put(
                                "DROP_DOWN_ITEM_DATE_RANGE_MAX_DATE",
                                Json.encodeToJsonElement(
                                    DropdownItemDateRange(end, "labor_finish_date")
                                )
                            )
                        }
                    }
                    // The code comes from jobCodeMap by description; when the description is
                    // missing from the map, the description itself is used as the code.
                    ConfigDatabaseUtil.getDomainValue(
                        domainName = "labor_job_codes",
                        description = description,
                        code = costJobData.jobCodeMap[description] ?: description,
                        sortOrder = index.toLong(),
                        values_json = if (dateRangeValues.isNotEmpty()) ValuesJson(dateRangeValues.toMutableMap<String?, JsonElement?>()) else null,
                    )
                }
            } else {
            listOf()
        }

        // In dynamic mode each rate's code is looked up in costCodeMap, falling back to the rate
        // text. Otherwise the code is the rate text itself.
        val laborRateValues = costJobData.laborRates
            .mapIndexed { index, rate ->
                ConfigDatabaseUtil.getDomainValue(
                    domainName = "cw_labor_rates",
                    description = rate,
                    code = if (costJobData.isDynamicCostEnabled) costJobData.costCodeMap[rate] ?: rate else rate,
                    sortOrder = index.toLong(),
                )
            }
        // The deletion below uses only the domain names that have values this time. A domain that
        // is empty in this run, such as labor_job_codes with dynamic codes off, keeps its old
        // rows.
        val domainValues =
            crewDomainValues + laborValues + equipmentValues + materialValues + jobCodeValues + laborRateValues + accountDomainValues

        //Delete existing values and insert new ones
        configDataBase.deleteDomainValuesByDomainNames(
            (crewDomainValues + laborValues + equipmentValues + materialValues + jobCodeValues + laborRateValues + accountDomainValues).map { it.domainname }
                .distinct()
        )
        // Inserted after the delete, so each domain that has values ends up holding only this
        // run's values.
        configDataBase.insertDomainValues(domainValues)
    }

    /**
     * Returns a copy of the list in which every attribute backed by the cw_account table is
     * neither editable nor mandatory; other attributes pass through unchanged.
     */
    override fun disableAccountAttribute(costAttributes: Collection<AttributeDefinitionData>): List<AttributeDefinitionData> {
        return costAttributes.map { attribute ->
            if (attribute.referenceDataTable == "cw_account") attribute.copy(editable = false, mandatory = false)
            else attribute
        }
    }

    /**
     * Downloads GLACCOUNT codes as cw_account domain values, numbered in the order the service
     * returned them. It does not write them; persistCostDomainValues stores them with the other
     * cost values.
     */
    override suspend fun downloadAccountDomainValues(): List<DomainValue> {
        info("Downloading Account Domain Values")
        val result = pelnetixService.fetchCodes(codeTypes = listOf("GLACCOUNT"))
        // A response without a GLACCOUNT entry yields an empty list rather than an error.
        val accounts = result["GLACCOUNT"] ?: listOf()
        return accounts.mapIndexed { index, account ->
            ConfigDatabaseUtil.getDomainValue(
                domainName = "cw_account",
                code = account.code.toString(),
                description = account.description,
                sortOrder = index.toLong()
            )
        }
    }

    /**
     * Fetches material ids per crew and adds materials stocked in local storerooms but assigned to
     * no crew. It fetches all those materials in one call and stores them as material rows.
     * Storeroom-only materials also become cw_material domain values. It returns the
     * crew-to-material map.
     */
    override suspend fun downloadCrewMaterials(
        tempDb: Boolean,
        crews: List<CrewBase>
    ): Map<Int, List<MaterialBase>> {
        info("Downloading Crew Materials")
        val crewIds = crews.mapNotNull { it.crewId }
        val crewMaterialIds = pelnetixService.fetchMaterialIds(crewIds)
        // The distinct crew material ids decide below which materials are crew materials and which
        // are storeroom-only.
        val distinctCrewMaterialIds = crewMaterialIds.values.flatten().distinct()

        val configDataBase = if (tempDb) configTempDatabase else configDatabase
        // Materials stocked in storerooms that are not assigned to any crew
        val storeroomMaterialIds = configDataBase.storeroomStockQueries.findMaterialSidNotIn(
            crewMaterialIds.values.flatten().map { it.toLong() }
        ).executeAsList().mapNotNull { it.materialSid?.toInt() }

        // Sorted by materialSid so the numbering below follows sid order.
        val materialList = pelnetixService.fetchMaterial(
            materialIds = distinctCrewMaterialIds + storeroomMaterialIds
        ).sortedBy { it.materialSid }

        // Every crew returned by fetchMaterialIds keeps its key, even when its list is empty. The
        // key alone makes it a material crew in persistCostDomainValues.
        val crewMaterials = crewMaterialIds.mapValues { crewMaterialId ->
            materialList.filter { crewMaterialId.value.contains(it.materialSid) }
        }

        // Clears cw_material before inserting, so the domain holds only what this loop adds.
        configDataBase.deleteDomainValuesByDomainNames(
            listOf("cw_material")
        )
        // distinctBy keeps one row per sid if storeroom stock listed the same material more than
        // once. The sort order is the index in the distinct list, so numbers skip the crew
        // materials that get no domain value.
        materialList.distinctBy { it.materialSid }.forEachIndexed { index, materialBase ->
            val material = Material(
                materialBase.materialSid?.toLong(),
                materialBase.materialUid,
                materialBase.description,
                materialBase.splittable
            )

            // Only materials that belong to no crew get a cw_material domain value here. Every
            // material, crew or not, still gets a material row below.
            if (distinctCrewMaterialIds.contains(material.materialSid?.toInt()).not()) {
                val domainValue = ConfigDatabaseUtil.getDomainValue(
                    domainName = "cw_material",
                    code = material.materialSid.toString(),
                    description = material.description,
                    sortOrder = index.toLong(),
                    keytype = ConfigDatabaseUtil.KeyType.Long.ordinal.toLong()
                )
                configDataBase.domainValueQueries.insertInto(domainValue)
            }

            configDataBase.materialQueries.insertInto(material)
        }

        // Storeroom relationships need the cw_crew_storeroom values written by downloadCrews and
        // the storeroom stock table, so this runs last.
        if (ConfigDatabaseUtil.isStoreroomLicensed(credentialsServiceInterface.getUserId())) {
            createCrewStoreroomAndMaterialRelationShip(
                tempDb = tempDb, crewMaterials = crewMaterials
            )
        }

        return crewMaterials
    }

    // Fetches the equipment of each crew; crews without equipment are left out.
    override suspend fun downloadCrewEquipments(crews: List<CrewBase>): Map<Int, List<EquipmentBase>> {
        info("Downloading Crew Equipments")
        val crewIds = crews.mapNotNull { crew -> crew.crewId }
        val crewEquipmentIds = pelnetixService.fetchEquipmentIds(crewIds)
        val crewEquipments =
            mutableMapOf<Int, List<EquipmentBase>>().apply {
                // Makes one fetchEquipment call per crew, one after another, and sorts each list
                // by description. The filter then drops crews whose list came back empty.
                crewEquipmentIds
                    .forEach { (key, value) ->
                        put(
                            key,
                            pelnetixService
                                .fetchEquipment(value)
                                .sortedBy { it.description },
                        )
                    }
            }.filter { it.value.isNotEmpty() }
        return crewEquipments
    }

    // Fetches all employees of the crews at once and groups them back by crew;
    // crews without known employees are left out.
    override suspend fun downloadCrewEmployees(crews: List<CrewBase>): Map<Int, List<EmployeeBase>> {
        info("Downloading Crew Employees")
        val crewIds = crews.mapNotNull { crew -> crew.crewId }
        val crewEmployeeIds = pelnetixService.fetchEmployeeIds(crewIds)

        val crewEmployeeBase =
            mutableMapOf<Int, List<EmployeeBase>>().apply {
                // The ids of all crews are flattened into a single fetchEmployees call. An
                // employee in two crews appears twice in that list.
                val employeeIds = crewEmployeeIds.values.flatMap { it }
                val employees =
                    pelnetixService
                        .fetchEmployees(employeeIds)
                        .sortedBy { it.fullName }

                // Indexes employees by sid. Because the list was sorted by full name, each crew's
                // list built below is in the order of its id list, not the name order.
                val employeeBase = employees.filter { it.employeeSid != null }.associateBy { it.employeeSid }

                // Ids with no matching employee are dropped, and a crew left with none is omitted
                // from the map.
                crewEmployeeIds
                    .forEach { (crewId, employeeList) ->
                        val crewEmployeeList = employeeList.mapNotNull { employeeBase[it] }
                        // An empty crew never enters the map, so containsKey in
                        // persistCostDomainValues means "has employees".
                        if (crewEmployeeList.isNotEmpty()) {
                            put(crewId, crewEmployeeList)
                        }
                    }
            }

        return crewEmployeeBase
    }

    /**
     * Downloads the crews for an employee and stores them as crew rows. It builds the
     * cw_crew_storeroom domain values and then rewrites the default crew relationships. It returns
     * the crews as received from the service.
     */
    override suspend fun downloadCrews(
        tempDb: Boolean,
        employeeSid: Int
    ): List<CrewBase> {
        info("Downloading Crews")

        // domainId is passed as 0 without further filtering.
        val crewIds = pelnetixService.fetchCrewIds(
            employeeSid = employeeSid,
            domainId = 0,
        )

        val crews = pelnetixService.fetchCrewByIds(crewIds)

        val crewList: MutableList<Crew> = mutableListOf()
        crews.forEach {
            crewList.add(
                Crew(
                    crewId = it.crewId?.toLong(),
                    crewName = it.crewName,
                    defaultStoreRoom = it.defaultStoreroom,
                )
            )
        }
        val configDatabase: ConfigDatabase =
            if (tempDb) configTempDatabase
            else configDatabase

        //Creating storeroom and crew storeroom domain
        val crewStoreRoomDomains = mutableListOf<DomainValue>()
        // Existing cw_storeroom values in the chosen database are read so that storerooms that are
        // no crew's default can be offered too.
        val storeroomDomains =
            configDatabase.domainValueQueries.getDomainValuesByDomainName("cw_storeroom")
                .executeAsList()

        // A storeroom value counts as non-default when its id matches no crew's defaultStoreroom.
        val crewDefaultStorerooms = crews.map { it.defaultStoreroom }.distinct()
        val nonDefaultStorerooms = storeroomDomains.filter { !crewDefaultStorerooms.contains(it.id) }

        // Each crew adds a "storeroom-=-crewId" value. For example, crew 12 named North with
        // storeroom SR1 gives code "SR1-=-12" and description "SR1 (North)".
        crewList.forEach { crew ->
            crewStoreRoomDomains.add(
                ConfigDatabaseUtil.getDomainValue(
                    domainName = "cw_crew_storeroom",
                    code = "${crew.defaultStoreRoom}-=-${crew.crewId}",
                    description = "${crew.defaultStoreRoom} (${crew.crewName})",
                    keytype = KeyType.String.typeId.toLong()
                ))
            configDatabase.crewQueries.insertInto(crew)
        }

        // Each distinct default storeroom adds a "storeroom-=--1" value for all crews, such as
        // "SR1-=--1". This value is split back into its parts in
        // createCrewStoreroomAndMaterialRelationShip.
        val storeRooms = crewList.map { it.defaultStoreRoom }.toSet()

        storeRooms.forEach { storeRoom ->
            crewStoreRoomDomains.add(
                ConfigDatabaseUtil.getDomainValue(
                    domainName = "cw_crew_storeroom",
                    code = "$storeRoom-=--1",
                    description = storeRoom,
                    keytype = KeyType.String.typeId.toLong()
                ))
        }

        // Non-default storerooms get the same all-crew "-=--1" form, described by their id alone.
        nonDefaultStorerooms.forEach {
            crewStoreRoomDomains.add(
                ConfigDatabaseUtil.getDomainValue(
                    domainName = "cw_crew_storeroom",
                    code = "${it.id}-=--1",
                    description = it.id,
                    keytype = KeyType.String.typeId.toLong()
                ))
        }

        crewStoreRoomDomains.forEach {
            configDatabase.domainValueQueries.insertInto(it)
        }

        // Relationship writes go through helpers that read the configDatabase member, so they go
        // to the main database even when tempDb is true.
        createDefaultCrewRelationships(crews)

        return crews
    }

    private fun createDefaultCrewRelationships(crews: List<CrewBase>) {
        // Relates the default crew to the equipment crew, the labor crew and either the
        // material storeroom (storeroom licensed) or the material crew
        val defaultCrewAttributeDefinition = findAttributeDefinitionByFormAndColumn(
            WorkOrderConfigurations.workorderClassificationFormDefinitionId, "default_crew"
        )
        val storerroomAttributeDefinition = findAttributeDefinitionByFormAndColumn(
            WorkOrderConfigurations.workorderClassificationFormDefinitionId, "material_storeroom"
        )
        val equipmentCrewAttributeDefinition = findAttributeDefinitionByFormAndColumn(
            WorkOrderConfigurations.workorderClassificationFormDefinitionId, "equipment_crew"
        )
        val laborCrewAttributeDefinition = findAttributeDefinitionByFormAndColumn(
            WorkOrderConfigurations.workorderClassificationFormDefinitionId, "labor_crew"
        )
        val materialCrewAttributeDefinition = findAttributeDefinitionByFormAndColumn(
            WorkOrderConfigurations.workorderClassificationFormDefinitionId, "material_crew"
        )

        // The equipment and labor crew attributes get the crew name as their default value when a
        // default crew is chosen.
        createDefaultCrewRelationships(
            defaultCrewAttributeDefinition,
            equipmentCrewAttributeDefinition,
            crews
        ) { it.crewName.toString() }
        createDefaultCrewRelationships(
            defaultCrewAttributeDefinition,
            laborCrewAttributeDefinition,
            crews
        ) { it.crewName.toString() }

        // Licensed storerooms relate the default crew to the material storeroom, otherwise to the material crew
        if (ConfigDatabaseUtil.isStoreroomLicensed(credentialsServiceInterface.userId)
        ) {
            // The storeroom default is "defaultStoreroom-=-crewId", the same form as the
            // cw_crew_storeroom codes, for example "SR1-=-12".
            createDefaultCrewRelationships(
                defaultCrewAttributeDefinition,
                storerroomAttributeDefinition,
                crews
            ) { "${it.defaultStoreroom}-=-${it.crewId}" }
        } else {
            // Without a storeroom licence, the material crew attribute gets the crew id as its
            // default value.
            createDefaultCrewRelationships(
                defaultCrewAttributeDefinition,
                materialCrewAttributeDefinition,
                crews
            ) { it.crewId.toString() }
        }
    }

    /**
     * Returns the first attribute definition with this column on the given form from the
     * configDatabase member, or null if none exists.
     */
    private fun findAttributeDefinitionByFormAndColumn(
        formDefinitionId: String,
        columnName: String
    ) = configDatabase.attributeDefinitionQueries
        .findByColumnNameAndFormDefinitionId(
            columnName,
            formDefinitionId
        ).executeAsList().firstOrNull()

    /**
     * Replaces all relationships between the two attributes. Each named crew gets a row with its
     * id as parent value, SHOW_ALL_RECORDS as child value and childKey as default value. If either
     * definition is null, nothing is written and only a warning is logged.
     */
    private fun createDefaultCrewRelationships(
        defaultCrewAttributeDefinition: AttributeDefinition?,
        childAttributeDefinition: AttributeDefinition?,
        crews: List<CrewBase>,
        childKey: (CrewBase) -> String,
    ) {
        if (defaultCrewAttributeDefinition != null && childAttributeDefinition != null) {
            val relationshipList = mutableListOf<Relationship>()
            crews.forEach {
                // Crews without a name are skipped, so they never get a default relationship.
                if (it.crewName != null) {
                    relationshipList.add(
                        Relationship(
                            Sequence.nextValStr,
                            defaultCrewAttributeDefinition.id,
                            it.crewId?.toString() ?: "null",
                            childAttributeDefinition.id,
                            "SHOW_ALL_RECORDS",
                            childKey(it)
                        )
                    )
                }
            }
            // The delete and the inserts share one transaction, so existing rows for this parent
            // and child pair are replaced as a whole rather than added to.
            configDatabase.transaction {
                configDatabase.relationshipQueries.deleteByParentAndChildAttributeDefinitionId(
                    defaultCrewAttributeDefinition.id,
                    childAttributeDefinition.id
                )
                relationshipList.forEach {
                    configDatabase.relationshipQueries.insertInto(it)
                }
            }
        } else warn("Failed to create relationship for default crew")
    }

    /**
     * When storerooms are licensed, links each cw_crew_storeroom value (material_storeroom) to the
     * materials it may offer (material_storeroom_stock). It reads the domain values and the stock
     * from the database chosen by tempDb. If either attribute definition is missing, it only logs
     * a warning.
     */
    private fun createCrewStoreroomAndMaterialRelationShip(
        tempDb: Boolean,
        crewMaterials: Map<Int, List<MaterialBase>>
    ) {
        info("creating crew storeroom material relationship")

        val configDatabase: ConfigDatabase =
            if (tempDb) configTempDatabase
            else configDatabase

        val storerroomAttributeDefinition = configDatabase.attributeDefinitionQueries
            .findByColumnNameAndFormDefinitionId(
                "material_storeroom",
                WorkOrderConfigurations.workorderClassificationFormDefinitionId
            ).executeAsList().firstOrNull()
        val materialAttributeDefinition = configDatabase.attributeDefinitionQueries
            .findByColumnNameAndFormDefinitionId(
                "material_storeroom_stock",
                WorkOrderConfigurations.workorderClassificationFormDefinitionId
            ).executeAsList().firstOrNull()

        // All earlier relationships from the storeroom attribute are deleted first, so reruns
        // replace rather than add rows.
        if (storerroomAttributeDefinition != null && materialAttributeDefinition != null) {

            // Clear existing relationships
            configDatabase.relationshipQueries
                .deleteByParentAttributeDefinitionId(listOf(storerroomAttributeDefinition.id))

            // These are the values that downloadCrews wrote, in "storeroom-=-crewId" or
            // "storeroom-=--1" form.
            val storeroomDomains =
                configDatabase.domainValueQueries.getDomainValuesByDomainName("cw_crew_storeroom")
                    .executeAsList()

            // Stock rows are grouped by storeroom so that each value needs one map lookup.
            val storeStock = configDatabase.storeroomStockQueries.selectAll().executeAsList()
                .groupBy { stock -> stock.storeroom }
            val relationshipList = mutableListOf<Relationship>()
            // Each value id is split on "-=-". "SR1-=-12" gives ["SR1", "12"], and "SR1-=--1"
            // gives ["SR1", "-1"].
            storeroomDomains.forEach { domainValue ->
                val parts =
                    domainValue.id.split("-=-")

                // An id without the separator falls to the last branch, which treats the whole id
                // as a storeroom.
                if (parts.size > 1) {
                    // The second part must parse as a Long. A "-1" links every stocked material of
                    // that storeroom, whatever crew it belongs to.
                    if (parts[1].toLong() == -1L) {
                        // building material for all crew under this storeroom
                        val storeroom = parts[0]
                        storeStock[storeroom]?.forEach {
                            relationshipList.add(
                                Relationship(
                                    Sequence.nextValStr,
                                    storerroomAttributeDefinition.id,
                                    domainValue.id,
                                    materialAttributeDefinition.id,
                                    it.materialSid?.toString(),
                                    null
                                )
                            )
                        }
                    } else {
                        // build a material for specific crew within a storeroom
                        val crewId =
                            parts[parts.size - 1]

                        // A crew missing from crewMaterials produces no rows for its storeroom
                        // value.
                        val materials = crewMaterials[crewId.toInt()]
                        if (materials != null) {
                            // With two parts this is just the storeroom name, such as "SR1".
                            val storeroom = parts.dropLast(1).joinToString()
                            val materialstock = storeStock[storeroom]

                            // Only the crew's materials that the storeroom stocks are linked. If
                            // crew 12 has materials 7 and 8 and SR1 stocks only 7, the value
                            // "SR1-=-12" gets a single row for 7.
                            materials.filter { materialBase ->
                                materialstock?.any {
                                    it.materialSid?.toInt() == materialBase.materialSid
                                } == true
                            }.forEach {
                                relationshipList.add(
                                    Relationship(
                                        Sequence.nextValStr,
                                        storerroomAttributeDefinition.id,
                                        domainValue.id,
                                        materialAttributeDefinition.id,
                                        it.materialSid?.toString(),
                                        null
                                    )
                                )
                            }
                        }
                    }
                } else {
                    //creating material storeroom stock relationship
                    val storeroom = domainValue.id
                    // A storeroom with no stock rows adds nothing.
                    val materialStock = storeStock[storeroom]
                    materialStock?.forEach {
                        relationshipList.add(
                            Relationship(
                                Sequence.nextValStr,
                                storerroomAttributeDefinition.id,
                                domainValue.id,
                                materialAttributeDefinition.id,
                                it.materialSid?.toString(),
                                null
                            )
                        )
                    }
                }
            }
            // Rows are inserted one at a time, with no transaction around the delete and the
            // inserts.
            relationshipList.forEach {
                configDatabase.relationshipQueries.insertInto(it)
            }

        } else warn("Failed to create relationship for crew, storeroom and material")
    }


    /**
     * Create and return the category entity for the priority
     */
    override fun getCategory(): Category {
        // Each call draws a new id from the sequence, so two calls never share one.
        return Category(
            active = 1,
            description = "cw_priority",
            id = Sequence.getNextValStr(),
            sortOrder = 1,
            version = 0
        )
    }

    /**
     * Create and return a category value for a priority
     */
    override fun getCategoryValue(
        codeDesc: CodeDesc,
        category: Category
    ): CategoryValue {
        // A missing or non-numeric code becomes 0, which then serves as the value's id and
        // precedence and falls to the else colour.
        val priorityLong = codeDesc.code?.toLongOrNull() ?: 0L
        // Priorities 1, 2 and anything outside 1 to 7 share one colour; 3 to 5 share another; 6
        // and 7 each have their own. A code "3" gives id "3", precedence 3 and the second colour.
        val color: String = when (priorityLong) {
            1L, 2L -> "#ffbc3800"
            3L, 4L, 5L -> "#ffe69200"
            6L -> "#ff39b54a"
            7L -> "#B3B3B3"
            else -> "#ffbc3800"
        }
        // Every value is active with highlight 0. Only category, colour, description, id and
        // precedence differ.
        return CategoryValue(
            active = 1,
            category = category.id,
            colour = color,
            description = codeDesc.description ?: "",
            highlight = 0,
            id = priorityLong.toString(),
            precedence = priorityLong,
            version = 0
        )
    }

    /**
     * Function used to persist DomainItemTypeName and DomainItemTypeId data along with MapLayer
     */
    override fun persistDomainItemTypeMapLayer(
        tempDb: Boolean,
        deleteExistingEntries: Boolean,
        businessCaseLabelMapList: Map<Long, List<BusinessCaseLabelItemBase>>,
        entityToInspectionTemplates: Map<String, List<InspTemplateBase>>,
        entityToWoTemplateList: Map<String, List<WOTemplateBase>>,
        entityToSrTemplateList: Map<String, List<ProblemLeafBase>>
    ) {
        // The tempDb flag chooses the database that every conversion below reads from and that the
        // final insert writes to.
        val configDatabase: ConfigDatabase = when (tempDb) {
            true -> {
                configTempDatabase
            }

            else -> {
                configDatabase
            }
        }
        // When requested, the old entries are removed through deleteItemsWithNodomainItemTypeId
        // before the new ones are built.
        if (deleteExistingEntries) {
            configDatabase.domainItemTypeMapLayerQueries.deleteItemsWithNodomainItemTypeId()
            info("Deleted the Existing ")
        }
        // Each converter resolves template ids to domain item type ids from the template tables
        // already stored in that database, so those tables must be filled before this runs.
        val caseDomainItemTypeLayer = convertToCaseDomainItemTypeMapLayers(
            configDatabase,
            businessCaseLabelMapList
        )
        val ispectionDomainItemTypeLayer = convertToInspectionDomainItemTypeMapLayers(
            configDatabase,
            entityToInspectionTemplates
        )

        val workOrderDomainItemTypeMapLayer = convertToWorkOrderDomainItemTypeMapLayer(
            configDatabase,
            entityToWoTemplateList
        )
        val serviceRequestDomainItemTypeMapLayer = convertToServiceRequestDomainItemTypeMapLayer(
            configDatabase,
            entityToSrTemplateList
        )
        // All four lists go in with one call, in the order inspection, work order, service
        // request, case.
        configDatabase.insertDomainItemTypeMapLayer(
            ispectionDomainItemTypeLayer + workOrderDomainItemTypeMapLayer + serviceRequestDomainItemTypeMapLayer + caseDomainItemTypeLayer
        )
    }

    /**
     * Turns business case labels into map layers. Labels with no stored domain item type are
     * skipped. The map's keys are not used, and every case layer gets an empty string where the
     * other converters put the entity key.
     */
    private fun convertToCaseDomainItemTypeMapLayers(
        configDatabase: ConfigDatabase,
        entityToBusinessCaseLabelLayerItemBase: Map<Long,
            List<BusinessCaseLabelItemBase>>
    ): List<DomainItemTypeMapLayer> {
        val domainItemMapLayers = mutableListOf<DomainItemTypeMapLayer>()
        // Maps each business case label id to its domain item type id
        val downloadedTemplates = configDatabase.cWBusinessCaseLabelQueries.selectAll().executeAsList()
            .associate { it.labelId to it.domainItemTypeId }
        // A label id that appears under several keys produces one layer per appearance.
        entityToBusinessCaseLabelLayerItemBase.entries.forEach { companionMap ->
            companionMap.value.forEach { companionTemplate ->
                val formDefinitionId = downloadedTemplates[companionTemplate.labelId]
                // The label's domain item type id also serves as the form definition in which the
                // assetToInspect attribute is looked up.
                if (formDefinitionId != null) {
                    val assetTypeId = configDatabase.findByColumnNameAndFormDefinitionId(
                        "assetToInspect",
                        formDefinitionId
                    )?.id
                    // The attribute id may be null when the form has no assetToInspect column; the
                    // layer is still added.
                    domainItemMapLayers.add(
                        DomainItemTypeMapLayer(
                            assetTypeId,
                            CaseConfigurations.caseChildDomainItemTypeId,
                            "",
                            downloadedTemplates[companionTemplate.labelId]
                        )
                    )
                }
            }
        }
        return domainItemMapLayers
    }

    /**
     * Turns inspection templates per entity into map layers. It looks up each template's domain
     * item type id in the stored inspection template table, matching on a Long id. Templates that
     * are not stored are skipped without logging.
     */
    private fun convertToInspectionDomainItemTypeMapLayers(
        configDatabase: ConfigDatabase,
        entityToInspectionTemplates: Map<String, List<InspTemplateBase>>
    ): List<DomainItemTypeMapLayer> {
        val domainItemMapLayers = mutableListOf<DomainItemTypeMapLayer>()
        val inspectionTemplates = configDatabase.cWInspectionTemplateQueries.selectAll().executeAsList()

        // Create a mapping from InspTemplateId to DomainItemTypeId for fast lookup
        val inspTemplateIdToDomainItemTypeId = inspectionTemplates.associate { it.inspTemplateId to it.domainItemTypeId }
        // Each entry's key becomes the layer's key string, and each template under it adds at most
        // one layer.
        entityToInspectionTemplates.entries.forEach { companionMap ->

            companionMap.value.forEach { companionTemplate ->
                val formDefinitionId = inspTemplateIdToDomainItemTypeId[companionTemplate.inspTemplateId?.toLong()]
                // The asset attribute is looked up in the template's own form, once per template.
                if (formDefinitionId != null) {
                    val assetTypeId = configDatabase.findByColumnNameAndFormDefinitionId(
                        "assetToInspect",
                        formDefinitionId
                    )?.id
                    domainItemMapLayers.add(
                        DomainItemTypeMapLayer(
                            assetTypeId,
                            InspectionConfigurations.inspectionChildDomainItemTypeId,
                            companionMap.key.toString(),
                            inspTemplateIdToDomainItemTypeId[companionTemplate.inspTemplateId?.toLong()]
                        )
                    )
                }
            }
        }
        return domainItemMapLayers

    }

    /**
     * Turns work order templates per entity into map layers. The assetToInspect attribute is
     * looked up once, on the work order classification form, and shared by every layer. Templates
     * with no stored match are logged as errors and skipped.
     */
    private fun convertToWorkOrderDomainItemTypeMapLayer(
        configDatabase: ConfigDatabase,
        entityToWoTemplateList: Map<String, List<WOTemplateBase>>
    ): List<DomainItemTypeMapLayer> {

        // Null when the work order form has no assetToInspect column; the layers are then added
        // with a null attribute id.
        val assetToInspectAttributeId = configDatabase.findByColumnNameAndFormDefinitionId(
            "assetToInspect",
            WorkOrderConfigurations.workorderClassificationFormDefinitionId
        )?.id
        val cwWoTemplateBase = configDatabase.cW_WOTemplateBaseQueries.selectAll().executeAsList()
        val domainItemMapLayers = mutableListOf<DomainItemTypeMapLayer>()
        entityToWoTemplateList.entries.forEach { entrySet ->
            val entityId = entrySet.key
            // The lookup is a linear search of the stored templates. A non-numeric or null
            // woTemplateId becomes 0 before comparison, because the Elvis operator binds tighter
            // than ==.
            entrySet.value.forEach { woTemplate ->
                val woTemplateBase = cwWoTemplateBase.find { it.woTemplateId?.toInt() == woTemplate.woTemplateId?.toIntOrNull() ?: 0 }
                val domainItemTypeId = woTemplateBase?.workOrderTypeId
                // A stored template with a null workOrderTypeId is treated the same as a missing
                // template and logged.
                if (domainItemTypeId != null) {
                    domainItemMapLayers.add(
                        DomainItemTypeMapLayer(
                            assetToInspectAttributeId,
                            WorkOrderConfigurations.workorderChildDomainItemTypeId,
                            entityId,
                            domainItemTypeId
                        )
                    )
                } else {
                    errorLog("Unable to convert WoTemplateId into Integer - $woTemplate")
                }
            }
        }
        return domainItemMapLayers
    }

    /**
     * Turns service request templates per entity into map layers, matching each problemSid against
     * the stored service request templates. Templates that are not stored are skipped without
     * logging.
     */
    private fun convertToServiceRequestDomainItemTypeMapLayer(
        configDatabase: ConfigDatabase,
        entityToSrTemplateList: Map<String, List<ProblemLeafBase>>
    ): List<DomainItemTypeMapLayer> {
        val domainItemMapLayers = mutableListOf<DomainItemTypeMapLayer>()
        val serviceRequestTemplates = configDatabase.cWServiceRequestTemplateQueries.selectAll().executeAsList()

        // Create a mapping from ProblemSid to DomainItemTypeId for fast lookup
        val problemSidToDomainItemTypeId = serviceRequestTemplates.associate { it.problemSid to it.domainItemTypeId }

        // As with inspections, the asset attribute is looked up in each template's own form, and
        // the entity key is kept on the layer.
        entityToSrTemplateList.entries.forEach { entrySet ->
            entrySet.value.forEach { serviceRequestTemplate ->
                val domainItemTypeId = problemSidToDomainItemTypeId[serviceRequestTemplate.problemSid?.toLong()]
                if (domainItemTypeId != null) {
                    val assetToInspectAttributeId = configDatabase.findByColumnNameAndFormDefinitionId(
                        "assetToInspect",
                        domainItemTypeId
                    )?.id
                    domainItemMapLayers.add(
                        DomainItemTypeMapLayer(
                            assetToInspectAttributeId,
                            ServiceRequestConfigurations.serviceRequestChildDomainItemTypeId,
                            entrySet.key.toString(),
                            problemSidToDomainItemTypeId[serviceRequestTemplate.problemSid?.toLong()]
                        )
                    )
                }
            }
        }
        return domainItemMapLayers

    }

}
