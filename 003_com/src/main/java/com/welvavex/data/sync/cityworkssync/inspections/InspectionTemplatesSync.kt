/*
 * Turns inspection templates from the Pelnetix service into local config: each template becomes a
 * domain item type, a form definition, a template row, domain values and links to an action and to
 * the module application. insertInspectionTemplateConfigs runs three steps in a fixed order. It
 * persists the templates first, then passes the persisted rows, which carry each template's
 * domainItemTypeId, to the display group and attribute step. Last, it downloads question and
 * answer data for the non-Branch templates. After its writes, persistence clears the shared config
 * caches so that later reads see the new rows.
 */
package com.welvavex.data.sync.cityworkssync.inspections

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.ConfigDatabaseUtil
import com.welvavex.data.ConfigDatabaseUtil.insertActionDomainItemType
import com.welvavex.data.ConfigDatabaseUtil.insertApplicationDomainItemType
import com.welvavex.data.ConfigDatabaseUtil.insertDomainItemTypes
import com.welvavex.data.ConfigDatabaseUtil.insertDomainValues
import com.welvavex.data.ConfigDatabaseUtil.insertFormDefinitions
import com.welvavex.data.ConfigDatabaseUtil.insertPelnetixInspectionTemplates
import com.welvavex.data.DatabaseUtil
import com.welvavex.data.Sequence
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.createDomainItemType
import com.welvavex.data.repository.domainitem.SortConfig
import com.welvavex.data.repository.util.configJson
import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface
import com.welvavex.data.sync.cityworkssync.CostJobData
import com.welvavex.data.sync.cityworkssync.common.CardConfigData
import com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig.InspectionCardConfig
import com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig.InspectionFilterConfig
import com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig.InspectionSortConfig
import com.welvavex.data.sync.cityworkssync.inspections.observations.ObservationConfigInterface
import com.welvavex.data.sync.cityworkssync.PELNETIX_APP_SHORT_CODE
import com.welvavex.kmp.pelnetix.api.models.CWFieldBase
import com.welvavex.kmp.pelnetix.api.models.InspTemplateBase
import com.welvavex.kmp.pelnetix.api.models.QASequenceModel
import com.welvavex.kmp.pelnetix.api.models.crew.EmployeeBase
import com.welvavex.kmp.pelnetix.api.models.crew.EquipmentBase
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.info
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import tables.action.Action_DomainItemType
import tables.apps.Application
import tables.apps.Application_DomainItemType
import tables.pelnetix.CWInspectionTemplate
import tables.forms.DomainValue
import tables.forms.FormDefinition
import tables.workflow.DomainItemType

internal class InspectionTemplatesSync(
    private val credentials: CredentialsServiceInterface,
    private val observationConfig: ObservationConfigInterface,
    private val inspectionConfigurations: InspectionConfigurationsInterface,
    private val configCacheInterface: ConfigCacheInterface,
) : InspectionTemplatesSyncInterface {

    /**
     * Persistence must run first, because the later steps key on the domainItemTypeId values that
     * only the persisted rows carry.
     */
    override suspend fun insertInspectionTemplateConfigs(
        pelnetixService: PelnetixServiceInterface,
        configDatabase: ConfigDatabase,
        templateList: List<InspTemplateBase>,
        universalCustomFieldList: List<CWFieldBase>,
        crewEmployees: Map<Int, List<EmployeeBase>>,
        crewEquipments: Map<Int, List<EquipmentBase>>,
        isEmptyAccountDomains: Boolean,
        deleteAndInsertNewTemplates: Boolean,
        costJobData: CostJobData?
    ) {
        val downloadedCwTemplates = persistInspectionTemplates(configDatabase, templateList , deleteAndInsertNewTemplates)
        inspectionConfigurations.insertDisplayGroupAndAttributes(
            configDatabase, downloadedCwTemplates, crewEmployees, crewEquipments, costJobData, isEmptyAccountDomains, universalCustomFieldList
        )

        fetchAndPersistTemplateQA(pelnetixService, configDatabase, downloadedCwTemplates)
    }

    override fun persistInspectionTemplates(
        database: ConfigDatabase,
        inspectionTemplates: List<InspTemplateBase>,
        deleteAndInsertNewTemplates: Boolean
    ): List<CWInspectionTemplate> {
        val localInspectionTemplates =
            ArrayList<CWInspectionTemplate>()
        val domainItemTypes = ArrayList<DomainItemType>()
        val formDefinitions = ArrayList<FormDefinition>()

        // Read before any delete, this map from template id to domain item type id serves two
        // purposes: it decides which stored templates are stale, and it lets a re-synced template
        // keep its existing id.
        val downloadedInspectionTemplates =
            database.cWInspectionTemplateQueries.selectAll().executeAsList().associate { it.inspTemplateId to it.domainItemTypeId }

        if (deleteAndInsertNewTemplates){
            val validIds = inspectionTemplates
                .map { it.inspTemplateId }
            // A stored entry is dropped when its id is missing from the incoming list. For
            // example, stored {10→"a", 11→"b"} with incoming ids [10, 12] deletes template 11 and
            // its "b" records.
            val inspectionTemplatesToBeDeleted = downloadedInspectionTemplates.filterNot { it.key.toInt() in validIds }
            if (inspectionTemplatesToBeDeleted.isNotEmpty()) {
                info("Deleting invalid Inspection Templates: ${inspectionTemplatesToBeDeleted.keys}")
                database.cWInspectionTemplateQueries.deleteByIds(inspectionTemplatesToBeDeleted.keys)
                // Domain item types are removed only when their classification is one of the two
                // inspection classifications, so a shared id with another classification is left
                // alone.
                database.domainItemTypeQueries.deleteByIdsAndClassificationIds(
                    inspectionTemplatesToBeDeleted.values, listOf(InspectionConfigurations.inspectionChildClassificationId, InspectionConfigurations.inspectionClassificationId ))
                database.cWInspectionTemplateEntityTypeQueries.deleteByIds(inspectionTemplatesToBeDeleted.keys)
                // Their forms, action and application links and domain values go too, so that a
                // removed template is no longer offered as a choice.
                val application = DatabaseUtil.safeExecuteAsOneOrNull(database.applicationQueries.findModuleApplication(PELNETIX_APP_SHORT_CODE))
                inspectionTemplatesToBeDeleted.values.forEach { domainItemTypeId ->
                    database.formDefinitionQueries.deleteById(domainItemTypeId)
                    database.action_DomainItemTypeQueries.deleteByActionIdAndDomainItemType(InspectionConfigurations.assetCreateRelatedInspectionActionId, domainItemTypeId)
                    application?.let { database.application_DomainItemTypeQueries.deleteByApplicationIdAndDomainItemType(it.id, domainItemTypeId) }
                }
                // Domain values are deleted by the same keys they are created with: the template
                // id as a string for the template domain, and the domain item type id for the work
                // order type domain.
                database.domainValueQueries.deleteByDomainNameAndIds("city_works_inspection_template", inspectionTemplatesToBeDeleted.keys.map { it.toString() })
                database.domainValueQueries.deleteByDomainNameAndIds("work_order_type", inspectionTemplatesToBeDeleted.values)
            }
        }

        // Templates with a null inspTemplateId are skipped entirely. A known id reuses its stored
        // unityId, and a new one draws Sequence.nextValStr. The same unityId then serves as the
        // template's domainItemTypeId, the domain item type id and the form definition id, which
        // ties the three records together.
        inspectionTemplates.forEach { inspTemplate ->
            inspTemplate.inspTemplateId?.toLong()?.let { inspTemplateId ->
                val unityId = downloadedInspectionTemplates[inspTemplateId] ?: Sequence.nextValStr

                // Pelnetix Inspection Template Mapping
                val cwTemplate = getInspectionTemplate(inspTemplateId, inspTemplate, unityId)
                localInspectionTemplates.add(cwTemplate)

                // Pelnetix Inspection Template Mapping as a Form in KMV
                val domainItemTypeData = getDomainItemType(unityId, inspTemplate)
                domainItemTypes.add(domainItemTypeData)
                formDefinitions.add(getFormDefinition(unityId, inspTemplate))
            }
        }
        // Every persisted template's domain item type is linked to the
        // asset-create-related-inspection action.
        val actionDomainItemTypes = domainItemTypes.map { Action_DomainItemType(InspectionConfigurations.assetCreateRelatedInspectionActionId, it._id) }

        // Grouping the inserts in one transaction means a failure part way through leaves none of
        // them applied. The deletes above run outside it.
        database.transaction {
            database.insertDomainItemTypes(domainItemTypes)
            database.insertActionDomainItemType(actionDomainItemTypes)
            database.insertFormDefinitions(formDefinitions)
            database.insertPelnetixInspectionTemplates(localInspectionTemplates)
            database.insertDomainValues(inspectionTemplateDomainValues(localInspectionTemplates) + workOrderTypeDomainValues(localInspectionTemplates))
            database.insertApplicationDomainItemType(getApplicationDomainItemTypes(database, domainItemTypes))
        }

        // Clearing the caches
        configCacheInterface.domainValueByDomainNameCache.clear()
        configCacheInterface.domainValueDataByDomainNameCache.clear()
        configCacheInterface.formDefinitionAttributeDefinitionsCache.clear()
        return localInspectionTemplates
    }

    /**
     * Returns an empty list when no module application is found. Otherwise, each domain item type
     * gets one link stamped with the current user id and the flag true.
     */
    private fun getApplicationDomainItemTypes(configDatabase: ConfigDatabase, domainItemTypes: List<DomainItemType>): List<Application_DomainItemType> {
        val applicationDomainItemTypes = mutableListOf<Application_DomainItemType>()
        val application: Application? = DatabaseUtil.safeExecuteAsOneOrNull(configDatabase.applicationQueries.findModuleApplication(PELNETIX_APP_SHORT_CODE))
        if (application != null) {
            applicationDomainItemTypes.addAll(
                domainItemTypes.map { Application_DomainItemType(application.id, it._id, credentials.userId, true) }
            )
        }
        return applicationDomainItemTypes
    }

    // creating work order type domain values for each created WOT form.
    private fun workOrderTypeDomainValues(localInspectionTemplates: List<CWInspectionTemplate>): List<DomainValue> {
        // Each template yields one work order type value, keyed by its domain item type id and
        // labelled with its description.
        return localInspectionTemplates.map { ConfigDatabaseUtil.getDomainValue("work_order_type", it.domainItemTypeId, it.description) }
    }

    private fun inspectionTemplateDomainValues(localInspectionTemplates: List<CWInspectionTemplate>): List<DomainValue> {
        // Keys here are template ids, so the value is marked with the Long key type, unlike the
        // work order type values.
        return localInspectionTemplates.map { ConfigDatabaseUtil.getDomainValue("city_works_inspection_template", it.inspTemplateId.toString(), it.description, keytype = ConfigDatabaseUtil.KeyType.Long.typeId.toLong()) }
    }

    /**
     * Arguments are positional, so their order must match the FormDefinition constructor. The id
     * is the shared unityId, and a null description becomes an empty name. Only the sort config is
     * encoded to JSON here; the card and filter configs are passed as they are.
     */
    private fun getFormDefinition(unityId: String, inspTemplateEntities: InspTemplateBase): FormDefinition {
        return FormDefinition(
            unityId,
            inspTemplateEntities.description ?: "",
            InspectionConfigurations.inspectionMapLayerId,
            null,
            null,
            0L,
            null,
            text(SharedRes.strings.inspection),
            0L,
            "city_works_inspection_template",
            null,
            InspectionCardConfig.config,
            configJson.encodeToString(
                SortConfig.serializer(), SortConfig(InspectionSortConfig.config.sortableAttributes)
            ),
            InspectionFilterConfig.config,
            null,
            0L,
            null,
            null,
            null,
            0L,
            null,
            1,
            0L
        )
    }

    private fun getDomainItemType(unityId: String, inspTemplate: InspTemplateBase): DomainItemType {
        // Setting formdefinition to unityId points the domain item type at the form definition
        // built with the same id.
        return createDomainItemType(
            _id = unityId,
            description = inspTemplate.description,
            initialstatus_id = "",
            formdefinition = unityId,
            domain_item_classification_id = InspectionConfigurations.inspectionClassificationId
        )
    }

    /**
     * isActive is 1 only when the source flag is true; null and false both give 0. qaModel stores
     * the enum ordinal and falls back to 1 when the model is null. submitToEmployeeSid is widened
     * to Long, and stays null when absent.
     */
    private fun getInspectionTemplate(
        inspTemplateId: Long,
        inspTemplate: InspTemplateBase,
        unityId: String,
    ): CWInspectionTemplate = CWInspectionTemplate(
        description = inspTemplate.description,
        domainItemTypeId = unityId,
        inspTemplateId = inspTemplateId,
        inspTemplateName = inspTemplate.inspTemplateName,
        isActive = if (inspTemplate.isActive == true) 1L else 0L,
        priority = inspTemplate.priority,
        qaModel = inspTemplate.QAModel?.ordinal?.toLong() ?: 1,
        submitToEmployeeSid = inspTemplate.submitToEmployeeSid?.toLong(),
        submitToName = inspTemplate.submitToName,
    )

    /**
     * Inspection Templates with QASequenceModel Branch are filtered out before downloading their QA.
     */
    private suspend fun fetchAndPersistTemplateQA(pelnetixService: PelnetixServiceInterface, configDatabase: ConfigDatabase, inspectionTemplates: List<CWInspectionTemplate>) {
        info("-- Inspection Templates QA --")
        // The comparison uses the stored ordinal, so a template whose model was null is filtered
        // only if 1 is Branch's ordinal. The remaining ids are narrowed back to Int for the
        // service call.
        val filteredInspectionTemplates = inspectionTemplates.filterNot { it.qaModel == QASequenceModel.Branch.ordinal.toLong() }.map { it.inspTemplateId.toInt() }
        info("Inspection Templates to Download - $filteredInspectionTemplates")

        val inspectionTemplateQA = pelnetixService.fetchInspectionTemplatesQA(filteredInspectionTemplates)

        // Collects the distinct non-empty code types across all answers of all templates, so each
        // type is fetched once.
        val allCodeTypes = buildSet {
            inspectionTemplateQA.forEach { itqa ->
                itqa.answers?.forEach { ans ->
                    if (!ans.codeType.isNullOrEmpty()) {
                        add(ans.codeType.orEmpty())
                    }
                }
            }
        }
        // Codes are requested only when at least one answer names a code type, which avoids an
        // empty network call.
        val codesByType = if (allCodeTypes.isEmpty()) emptyMap() else pelnetixService.fetchCodes(allCodeTypes)

        // Inspection Template Identifier mapped to Domain Item Type ID
        val inspTemplateIdWorkOrderTypeIdMap = inspectionTemplates.associate { it.inspTemplateId to it.domainItemTypeId}
        // Display groups are inserted before the attribute definitions and domain values that are
        // placed in them.
        observationConfig.insertAttributeDisplayGroups(configDatabase, inspectionTemplateQA, inspTemplateIdWorkOrderTypeIdMap)
        observationConfig.insertAttributeDefinitionsAndDomainValues(configDatabase, inspectionTemplateQA, inspTemplateIdWorkOrderTypeIdMap, codesByType)
    }
}
