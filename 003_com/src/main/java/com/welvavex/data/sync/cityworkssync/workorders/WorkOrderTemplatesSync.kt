/*
 * Downloads work order templates from the Pelnetix service for the entity types stored locally,
 * then writes them into the config database. The templates become template rows, domain item
 * types, application and action links, domain values and a priority mapping. fetchWoTemplateBases
 * returns the templates grouped by entity. persistWorkOrderTemplates builds every row in memory
 * first, updates the priority attribute definition, then inserts the rows in one transaction. A
 * template already stored keeps its work order type id, and a new one gets the next sequence
 * value.
 */
package com.welvavex.data.sync.cityworkssync.workorders

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.ConfigDatabaseUtil
import com.welvavex.data.ConfigDatabaseUtil.findByCodes
import com.welvavex.data.ConfigDatabaseUtil.findPelnetixApplication
import com.welvavex.data.ConfigDatabaseUtil.insertActionDomainItemType
import com.welvavex.data.ConfigDatabaseUtil.insertApplicationDomainItemType
import com.welvavex.data.ConfigDatabaseUtil.insertCWEntity
import com.welvavex.data.ConfigDatabaseUtil.insertCwWoTemplateBase
import com.welvavex.data.ConfigDatabaseUtil.insertDomainItemTypes
import com.welvavex.data.ConfigDatabaseUtil.insertDomainValues
import com.welvavex.data.ConfigDatabaseUtil.updateAttributeDefinition
import com.welvavex.data.Sequence
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.createDomainItemType
import com.welvavex.data.repository.util.json
import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface
import com.welvavex.kmp.pelnetix.api.models.workorder.templates.WOTemplateBase
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.info
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import tables.action.Action_DomainItemType
import tables.apps.Application_DomainItemType
import tables.pelnetix.CWEntity
import tables.pelnetix.CW_WOTemplateBase
import tables.forms.DomainValue
import tables.workflow.DomainItemType

class WorkOrderTemplatesSync(
    private val credentials: CredentialsServiceInterface,
    private val configCache: ConfigCacheInterface,
) : WorkOrderTemplatesSyncInterface {

    /**
     * Maps a layer name to the entity codes under it. findAndUpdateLayerNameForCWEntities reads it
     * at the end of each persist to stamp mapLayerName onto matching CWEntity rows.
     */
    private val mapLayerNameToEntityCode = mutableMapOf<String, List<String>>()

    companion object {
        private const val offsetConstant = 10
    }

    override suspend fun fetchWoTemplateBases(
        pelnetixService: PelnetixServiceInterface,
        configDatabase: ConfigDatabase
    ): Map<String, List<WOTemplateBase>> {
        // Uses the code of each stored CWEntity as the entity types to query and drops rows whose
        // code is null.
        val entityTypes = configDatabase.cWEntityQueries.selectAll().executeAsList().mapNotNull { it.code }
        val templateNames = pelnetixService.fetchWoTemplateNamesByEntityTypes(entityTypes)
        // Template names without an id are dropped before the full templates are fetched by id.
        val templateIds = templateNames.mapNotNull { it.woTemplateId }
        info("-- WorkOrder Templated Ids --")
        info("WoTemplateIds - ${templateIds.joinToString(",")}")
        val woTemplates = pelnetixService.fetchWoTemplateByIds(templateIds)
        // Templates with no applyToEntity are grouped under an empty key.
        return woTemplates.groupBy { it.applyToEntity }
    }

    override fun persistWorkOrderTemplates(configDatabase: ConfigDatabase, woTemplateBases: List<WOTemplateBase>, deleteAndInsertNewTemplates: Boolean){
        val workOrderTemplateBases = arrayListOf<CW_WOTemplateBase>()
        val domainItemTypes = arrayListOf<DomainItemType>()
        // Maps each stored template id to its work order type id. It is read before any deletion,
        // so it both finds stale templates and lets surviving templates reuse their type id.
        val downloadedWorkOrderTemplates = configDatabase.cW_WOTemplateBaseQueries.selectAll().executeAsList().associate { it.woTemplateId to it.workOrderTypeId }
        if(deleteAndInsertNewTemplates){
            val woTemplateIds = woTemplateBases.map { it.woTemplateId }
            // Stored Long ids are compared as strings against the incoming ids. For example,
            // stored 12 and 9 against incoming ["12","15"] marks only 9 as stale.
            val workorderTemplatesToBeDeleted = downloadedWorkOrderTemplates.filterNot { woTemplateIds.contains(it.key?.toString()) }
            if(workorderTemplatesToBeDeleted.isNotEmpty()) {
                info("Deleting invalid WorkOrder Templates: ${workorderTemplatesToBeDeleted.keys}")
                configDatabase.cW_WOTemplateBaseQueries.deleteByIds(workorderTemplatesToBeDeleted.keys.filterNotNull())
                // Removes the domain item types of the stale templates, but only within the two
                // work order classifications, so types with the same id in other classifications
                // stay.
                configDatabase.domainItemTypeQueries.deleteByIdsAndClassificationIds(
                    workorderTemplatesToBeDeleted.values.filterNotNull(),
                    listOf(
                        WorkOrderConfigurations.workorderChildClassificationId,
                        WorkOrderConfigurations.workorderClassificationId
                    )
                )
            }
        }

        for (base in woTemplateBases) {
            // A template whose id is null or not an integer, such as "abc", is skipped entirely
            // and produces no rows.
            val id = base.woTemplateId?.toIntOrNull() ?: continue
            // Reusing the stored type id keeps re-syncs stable. Only a template that has not been
            // seen before draws a fresh sequence value.
            val unityWorkOrderTypeId = downloadedWorkOrderTemplates[id.toLong()] ?: Sequence.nextValStr

            workOrderTemplateBases.add(getCwWotemplatebase(base, id, unityWorkOrderTypeId))
            domainItemTypes.add(getDomainItemType(unityWorkOrderTypeId, base))
        }

        // Links every new domain item type to the Pelnetix application.
        val applicationDomainItemTypes = getApplicationDomainItemTypes(configDatabase, domainItemTypes)

        // Links every new domain item type to the asset create-related-work-order action.
        val relatedCreateWoActionDomainItemTypes = getActionDomainItemTypes(domainItemTypes)

        val attributeDefinitionMap =
            configCache.formDefinitionAttributeDefinitionsCache[WorkOrderConfigurations.workorderClassificationFormDefinitionId]
        // The priority attribute comes from the cached attribute definitions of the work order
        // form. If the form or the attribute is missing, the priority update is skipped.
        val priorityAttribute = attributeDefinitionMap?.get("priority")
        priorityAttribute?.run {
            // parseValueRegex holds a JSON object that maps a work order type id to a priority.
            // Existing entries are kept and only overwritten for the types being synced.
            val priorityMap: MutableMap<String, JsonElement?> =
                parseValueRegex?.let {
                    json.decodeFromString<MutableMap<String, JsonElement?>>(it)
                } ?: mutableMapOf()

            for (templateBase in workOrderTemplateBases) {
                val woTypeId = templateBase.workOrderTypeId
                val priority = templateBase.priority ?: continue
                // Entries with an empty priority or a blank type id are left out of the map.
                if (priority.isEmpty() || woTypeId.isNullOrBlank()) continue
                // Only numeric priorities are stored. For example, type "501" with priority "3"
                // becomes "501": 3, while "High" is ignored.
                priority.toIntOrNull()?.run {
                    priorityMap[woTypeId] = JsonPrimitive(this)
                } ?: continue
            }

            // The merged map is written back as JSON on the same attribute object.
            parseValueRegex = json.encodeToString(
                MapSerializer(
                    String.serializer(),
                    JsonElement.serializer().nullable
                ), priorityMap
            )
            // This update runs before, and outside, the transaction that inserts the templates.
            configDatabase.updateAttributeDefinition(this)
        }

        // All template-related inserts are grouped in one transaction.
        configDatabase.transaction {

            configDatabase.insertCwWoTemplateBase(workOrderTemplateBases)
            configDatabase.insertDomainItemTypes(domainItemTypes)
            configDatabase.insertApplicationDomainItemType(applicationDomainItemTypes)
            // Each template yields two domain values. One sits under
            // city_works_workorder_template, keyed by the template id with a Long key type. The
            // other sits under work_order_type, keyed by the work order type id, and both use the
            // template description.
            val domainValues = getWorkorderTemplateDomainValues(workOrderTemplateBases) + getDomainItemTypeDomainValues(workOrderTemplateBases)
            configDatabase.insertDomainValues(domainValues)
            configDatabase.insertActionDomainItemType(relatedCreateWoActionDomainItemTypes)

            // The layer-name update runs inside the same transaction as the inserts.
            findAndUpdateLayerNameForCWEntities(configDatabase)

        }
    }

    private fun getActionDomainItemTypes(domainItemTypes: List<DomainItemType>): List<Action_DomainItemType> {
        val createRelatedWorkOrderActionId = WorkOrderConfigurations.assetCreateRelatedWorkOrderActionId
        return domainItemTypes.map {
            Action_DomainItemType(
                action_id = createRelatedWorkOrderActionId,
                domainitemtype_id = it._id
            )
        }
    }

    /**
     * Templates without a work order type id produce no domain value.
     */
    private fun getDomainItemTypeDomainValues(workOrderTemplateBases: List<CW_WOTemplateBase>): List<DomainValue> {

        return workOrderTemplateBases.mapNotNull { workOrderTemplateBase ->
            val domainValue = workOrderTemplateBase.workOrderTypeId?.let { woTypeId ->
                ConfigDatabaseUtil.getDomainValue("work_order_type", woTypeId, workOrderTemplateBase.description)
            }
            domainValue
        }
    }

    private fun getWorkorderTemplateDomainValues(workOrderTemplateBases: List<CW_WOTemplateBase>): List<DomainValue> {
        return workOrderTemplateBases.mapNotNull { workOrderTemplateBase ->
            workOrderTemplateBase.woTemplateId?.let { templateId ->
                ConfigDatabaseUtil.getDomainValue("city_works_workorder_template",templateId.toString(),
                    workOrderTemplateBase.description, keytype = ConfigDatabaseUtil.KeyType.Long.typeId.toLong())
            }
        }
    }

    private fun getApplicationDomainItemTypes(
        configDatabase: ConfigDatabase,
        domainItemTypes: List<DomainItemType>
    ): List<Application_DomainItemType> {
        // Each link carries the current user id from the credentials service and a true flag.
        val applicationDomainItemTypes = arrayListOf<Application_DomainItemType>()
        // With no Pelnetix application found, the list is empty and no application links are
        // inserted.
        configDatabase.findPelnetixApplication()?.id?.let { applicationId ->
            applicationDomainItemTypes.addAll(
                domainItemTypes.map { workOrderType ->
                    Application_DomainItemType(applicationId, workOrderType._id, credentials.getUserId(), true)
                }
            )
        }
        return applicationDomainItemTypes
    }

    /**
     * When the description is null or empty, it falls back to the id and entity. For example,
     * template "42" for entity "PIPE" gets "42 (PIPE)". The entity name is also stored as
     * internal_name, and the status and application ids are set to "-1".
     */
    private fun getDomainItemType(unityWorkOrderTypeId: String, base: WOTemplateBase): DomainItemType {
        return createDomainItemType(
            _id =  unityWorkOrderTypeId,
            description = if (base.description.isNullOrEmpty()) "${base.woTemplateId} (${base.applyToEntity})" else base.description,
            initialstatus_id = "-1",
            application_id = "-1",
            formdefinition = WorkOrderConfigurations.workorderClassificationFormDefinitionId,
            domain_item_classification_id = WorkOrderConfigurations.workorderClassificationId,
            internal_name = base.applyToEntity
        )
    }

    private fun getCwWotemplatebase(
        base: WOTemplateBase,
        id: Int,
        unityWorkOrderTypeId: String
    ): CW_WOTemplateBase {
        // Converts the service's optional numeric fields to Long for the table row. The work order
        // type id links the row to its domain item type.
        return CW_WOTemplateBase(
            applyToEntity = base.applyToEntity,
            description = base.description,
            woTemplateId = id.toLong(),
            woCustomFieldCatId = base.woCustFieldCatId?.toLong(),
            workOrderTypeId = unityWorkOrderTypeId,
            woComments = base.comments,
            instructions = base.instructions,
            priority = base.priority,
            submitToEmployeeSid = base.submitToEmployeeSid?.toLong(),
            supervisorEmployeeSid = base.supervisorEmployeeSid?.toLong()
        )
    }


    /**
     * Looks up all entities named in the layer map in one query, copies each match with its layer
     * name, and writes the copies back through insertCWEntity. Codes with no stored entity are
     * ignored.
     */
    private fun findAndUpdateLayerNameForCWEntities(configDatabase: ConfigDatabase) {
        val codes = mapLayerNameToEntityCode.values.flatten()
        val cwEntities = configDatabase.findByCodes(codes)

        val updateCwEntities = mutableListOf<CWEntity>()

        mapLayerNameToEntityCode.forEach { (layerName, codes) ->
            codes.forEach { code ->
                cwEntities.find { it.code == code }?.run {
                    updateCwEntities += this.copy(mapLayerName = layerName)
                }
            }
        }
        configDatabase.insertCWEntity(updateCwEntities)
    }

}
