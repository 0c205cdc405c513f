package com.welvavex.data.sync.cityworkssync

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.ConfigDatabaseUtil
import com.welvavex.data.sync.cityworkssync.fieldvalidation.persistInspectionFieldValidationConfiguration
import com.welvavex.data.sync.cityworkssync.fieldvalidation.persistServiceRequestFieldValidationConfiguration
import com.welvavex.data.sync.cityworkssync.fieldvalidation.persistWorkOrderFieldValidationConfiguration
import com.welvavex.data.sync.cityworkssync.inspections.InspectionConfigurations
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestConfigurations
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderConfigurations
import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.models.CWFieldBase
import com.welvavex.kmp.pelnetix.api.models.CategoryCustField
import com.welvavex.kmp.util.info
import tables.classification.CategoryValue
import tables.forms.DomainValue

class CommonConfigSync(
    private val pelnetixService: PelnetixServiceInterface
) : CommonConfigSyncInterface, DbClient {

    override suspend fun fetchAndPersistFieldValidationConfiguration(configDatabase: ConfigDatabase) {
        // This defaults to true, so validation syncs unless the preference is explicitly set to
        // false.
        val fieldValidationSyncEnabled = globalPreferences
            .getBooleanPref("pk_dev_enable_field_validation", true)
        // With field validation turned off, the stored scripts for work orders, service requests
        // and inspections are cleared so none stay active, and nothing is fetched.
        if (!fieldValidationSyncEnabled) {
            configDatabase.domainItemTypeQueries.clearScriptsByClassificationId(WorkOrderConfigurations.workorderClassificationId)
            configDatabase.domainItemTypeQueries.clearScriptsByClassificationId(ServiceRequestConfigurations.serviceRequestClassificationId)
            configDatabase.domainItemTypeQueries.clearScriptsByClassificationId(InspectionConfigurations.inspectionClassificationId)
            return
        } else {
            val inspTemplateIds = ConfigDatabaseUtil.findAllCwInspectionTemplates(configDatabase).map {
                it.inspTemplateId.toInt()
            }
            // The service is only called when there are template ids to send. The same check
            // guards work orders and service requests below.
            if (inspTemplateIds.isNotEmpty()) {
                val inspTemplateValidations =
                    pelnetixService.fetchFieldValidationsForInspectionTemplates(inspTemplateIds)
                persistInspectionFieldValidationConfiguration(
                    configDatabase,
                    inspTemplateValidations
                )
            }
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
                ConfigDatabaseUtil.findAllCwServiceRequestTemplates(configDatabase).map { it.problemSid.toInt() }
            // This early return only skips the service request step. Inspection and work order
            // validations have already been persisted by this point.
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

    override suspend fun fetchAndPersistCustomFieldsCodeTypes(
        configDataBase: ConfigDatabase,
        customFields: List<CategoryCustField>,
        universalCustomFields: List<CWFieldBase>
    ) {
        // The filter removes null and empty code types, and mapNotNull only narrows the element
        // type.
        val customFieldsCodeTypes: List<String> = customFields
            .filter { !it.codeType.isNullOrEmpty() }
            .mapNotNull { it.codeType }

        val universalCustomFieldsCodeTypes: List<String> = universalCustomFields
            .filter { !it.codeType.isNullOrEmpty() }.mapNotNull { it.codeType }

        val codeTypesWithCustomFields = customFieldsCodeTypes + universalCustomFieldsCodeTypes

        // These code types are always requested, even when no custom field has a code type. The
        // list is not de-duplicated, so a custom field that uses one of these types lists it
        // twice.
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
        val codeDescsMap = pelnetixService.fetchCodes(codeTypesWithDefaultKeys)

        val domainValues = mutableListOf<DomainValue>()
        val categoryValues = mutableSetOf<CategoryValue>()
        // One category is looked up and shared by every priority value.
        val category = getCategory()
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
        ConfigDatabaseUtil.insertDomainValues(configDataBase, domainValues)
    }

    override suspend fun fetchUniversalCustomFields(): List<CWFieldBase> {
        info("Fetching UniversalCustomFields")
        val domainTypes = listOf(1)
        val tableTypes = listOf(2, 4, 3)
        return pelnetixService.fetchUniversalCustomFieldsByType(domainTypes, tableTypes)
    }

}
