/*
 * Builds and writes the local configuration that lets work orders and their child items be shown,
 * edited and mapped. insertWorkorderDomainItemClassification writes the parent and child
 * classifications once, along with their form definitions, child statuses, actions and
 * transitions. Crew, cost, contractor and universal custom field methods read attribute
 * definitions from configCache by the parent form definition id, so they depend on that cache
 * holding the inserted attributes. insertMapConfig adds the map service, layer and per-module
 * selections, and ties them to the classification found by the CWW short code. The companion ids
 * are shared, mutable state used across every instance.
 */
package com.welvavex.data.sync.cityworkssync.workorders

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.ConfigDatabaseUtil
import com.welvavex.data.ConfigDatabaseUtil.deleteAttributeDefinitionAndRelationshipByIds
import com.welvavex.data.ConfigDatabaseUtil.deleteCostRelatedRelationships
import com.welvavex.data.ConfigDatabaseUtil.insertAttributeDefinitions
import com.welvavex.data.ConfigDatabaseUtil.insertAttributeDisplayGroup
import com.welvavex.data.ConfigDatabaseUtil.insertRelationShip
import com.welvavex.data.ConfigDatabaseUtil.updateAttributeDefinition
import com.welvavex.data.DatabaseUtil
import com.welvavex.data.Sequence
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.createDomainItemType
import com.welvavex.data.repository.PelnetixClassifications
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.attributedefinition.newAttributeDefinition
import com.welvavex.data.repository.domainitem.DomainItemStatusGroupData
import com.welvavex.data.repository.domainitem.DomainItemUtil
import com.welvavex.data.repository.domainitem.DomainValueKeyType
import com.welvavex.data.repository.domainitem.SortConfig
import com.welvavex.data.repository.map.MapLayerDomainModel
import com.welvavex.data.repository.map.toMapLayerDomainModel
import com.welvavex.data.repository.newAttributeDisplayGroup
import com.welvavex.data.repository.util.configJson
import com.welvavex.data.repository.util.json
import com.welvavex.data.repository.util.toLong
import com.welvavex.data.sync.cityworkssync.CommonConfigSyncInterface
import com.welvavex.data.sync.cityworkssync.CostJobData
import com.welvavex.data.sync.cityworkssync.DisplayCode
import com.welvavex.data.sync.cityworkssync.ShortCodes
import com.welvavex.data.sync.cityworkssync.UniversalCustomFieldsConfig
import com.welvavex.data.sync.cityworkssync.WorkorderAllAttributes
import com.welvavex.data.sync.cityworkssync.common.CardConfigData
import com.welvavex.data.sync.cityworkssync.inspections.InspectionConfigurations
import com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig.GISChildDomainItemCardConfig
import com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig.QuickActionsChildDomainItemConfig
import com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig.QuickActionsDomainItemConfig
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestConfigurations
import com.welvavex.data.sync.cityworkssync.workorders.filtersortandcardconfig.WorkOrderCardConfig
import com.welvavex.data.sync.cityworkssync.workorders.filtersortandcardconfig.WorkOrderChildFilterConfig
import com.welvavex.data.sync.cityworkssync.workorders.filtersortandcardconfig.WorkOrderChildSortConfig
import com.welvavex.data.sync.cityworkssync.workorders.filtersortandcardconfig.WorkOrderFilterConfig
import com.welvavex.data.sync.cityworkssync.workorders.filtersortandcardconfig.WorkOrderSortConfig
import com.welvavex.data.sync.cityworkssync.PELNETIX_APP_SHORT_CODE
import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import com.welvavex.kmp.pelnetix.api.models.CWFieldBase
import com.welvavex.kmp.pelnetix.api.models.crew.EmployeeBase
import com.welvavex.kmp.pelnetix.api.models.crew.EquipmentBase
import com.welvavex.kmp.pelnetix.api.models.crew.MaterialBase
import com.welvavex.kmp.util.info
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text

import tables.action.Action
import tables.action.Action_Group
import tables.apps.Application
import tables.apps.Module_DomainItemClassification
import tables.domain.DomainItemClassification
import tables.domain.Relationship
import tables.forms.AttributeDisplayGroup
import tables.forms.DomainValue
import tables.forms.FormDefinition
import tables.map.MapLayer
import tables.map.MapLayerSelection
import tables.map.MapService
import tables.workflow.DomainItemStatus
import tables.workflow.DomainItemStatus_Group
import tables.workflow.DomainItemType_Action
import tables.workflow.FormDefinitionDomainItemStatusType

/**
 * Writes the local configuration for Pelnetix work orders: the parent and child classifications,
 * form definitions, child statuses and actions, crew, cost and contractor relationships, universal
 * custom field attributes, and the map service, layer and selections.
 */
class WorkOrderConfigurations(
    private val configCache: ConfigCacheInterface,
    private val commonConfigSyncHelper: CommonConfigSyncInterface,
    private val workOrderAttributeDefinitions: WorkOrderAttributeDefinitionsInterface
) : WorkOrderConfigurationsInterface, DbClient {
    /**
     * Fixed ids for every row this class writes; the form definitions, domain values and actions
     * refer to each other through these ids, so a change here must be made consistently across all
     * of them.
     */
    companion object {
        var workorderMapLayerId = "101"
        var workorderMapServiceId = "100"
        /**
         * Next id for a map layer selection; insertHardcodedMapConfig increments it after each
         * insert, so its value carries over between calls and instances.
         */
        var workorderMapLayerSelectionBaseId = 101
        var workorderClassificationId = "-1000"
        var workorderClassificationFormDefinitionId = "-1001"
        var workorderChildClassificationId = "-1100"
        var workorderChildFormDefinitionId = "-1101"
        val startStatusId = "101"

        /**
         * Holds the same string as workorderChildFormDefinitionId, but the two are used as keys in
         * different tables (domain item type and form definition).
         */
        var workorderChildDomainItemTypeId = "-1101"

        /**
         * Status ids for child items; the first is the initial status of the child domain item
         * type, and the first two back the status domain values.
         */
        val assetWorkNotCompletedStatusId = "-1201"
        val assetWorkCompleteStatusId = "-1202"
        val assetCreateRelatedWorkOrderStatusId = "-1203"

        /**
         * Action ids for child items, used in the action, action group and type-action rows.
         */
        val assetCompleteActionId = "-1211"
        val assetUndoActionId = "-1212"
        val assetCreateRelatedWorkOrderActionId = "-1213"
        val assetEditActionId = "-1214"
    }

    /**
     * Injected database; of the methods here, only insertHardcodedMapConfig uses it, while the
     * others work on the database passed to them.
     */
    private val configDatabase: ConfigDatabase by injectDB()

    /**
     * Runs the whole parent and child setup once: the CWW classification lookup acts as the guard,
     * so when that row already exists the call writes nothing.
     */
    override fun insertWorkorderDomainItemClassification(database: ConfigDatabase) {
        // The module application is optional; when it is missing, the classifications are still
        // written, but no module link is made.
        val pelnetixModule: Application? =
            DatabaseUtil.safeExecuteAsOneOrNull(database.applicationQueries.findModuleApplication(PELNETIX_APP_SHORT_CODE))
        val applicationId: String? = pelnetixModule?.id
        val oldPelnetixClassification: DomainItemClassification? =
            DatabaseUtil.safeExecuteAsOneOrNull(
                database.domainItemClassificationQueries.findByShortCode(ShortCodes.CWW.shortCode)
            )

        // Form definition and attributes are written before the classification rows that name
        // workorderClassificationFormDefinitionId.
        if (oldPelnetixClassification == null) {
            info("Inserting Pelnetix workorder classification and related config")
            insertFormDefinition(database)
            insertFormAttributes(database)
            // Parent classification; the boolean after the classification id is true here and
            // false for the child, and the quick-actions config differs between the two.
            val pelnetixClassification = DomainItemClassification(
                PelnetixClassifications.WORK_ORDER.value,
                workorderClassificationFormDefinitionId,
                null,
                workorderClassificationId,
                true,
                null,
                ShortCodes.CWW.shortCode,
                null,
                "ASSET_TYPE - SOFT",
                DisplayCode.WORK_ORDER.displayCode(),
                QuickActionsDomainItemConfig.config,
                false
            )
            // Child classification uses "WOC" as both its short code and its display code, and it
            // has no asset type value.
            val pelnetixChildClassification = DomainItemClassification(
                PelnetixClassifications.WORK_ORDER_CHILD.value,
                workorderChildFormDefinitionId,
                null,
                workorderChildClassificationId,
                false,
                null,
                "WOC",
                null,
                null,
                "WOC",
                QuickActionsChildDomainItemConfig.config,
                false
            )

            // Both classifications are inserted before the child domain item type, which is given
            // the child classification's id.
            database.domainItemClassificationQueries.insertInto(pelnetixClassification)
            database.domainItemClassificationQueries.insertInto((pelnetixChildClassification))
            insertWorkorderChildDomainItemType(database, pelnetixChildClassification.id)
            // Links the parent classification, not the child, to the module with sort order 3.
            if (applicationId != null) {
                val workorderDomainItemClassification = Module_DomainItemClassification(
                    application_id = applicationId,
                    domainitemclassification_id = pelnetixClassification.id,
                    sortOrder = 3L
                )
                database.module_DomainItemClassificationQueries.insertInto(
                    workorderDomainItemClassification
                )
            }
        }
    }

    /**
     * Parent form definition bound to the work order map layer; the card and filter configs are
     * stored as they are, while the sort config is wrapped in SortConfig and encoded to JSON with
     * configJson.
     */
    private fun insertFormDefinition(database: ConfigDatabase) {
        val workOrdersFormDef = FormDefinition(
            workorderClassificationFormDefinitionId,
            "Work Order",
            workorderMapLayerId,
            null,
            null,
            false.toLong(),
            null,
            "Work Order",
            false.toLong(),
            null,
            null,
            WorkOrderCardConfig.config,
            configJson.encodeToString(
                SortConfig.serializer(),
                SortConfig(WorkOrderSortConfig.config.sortableAttributes)
            ),
            WorkOrderFilterConfig.config,
            null,
            false.toLong(),
            null,
            null,
            null,
            false.toLong(),
            null,
            1,
            0L
        )
        database.formDefinitionQueries.insertInto(workOrdersFormDef)
    }

    /**
     * Hands the creation of attributes and display groups for the parent form definition to
     * workOrderAttributeDefinitions.
     */
    private fun insertFormAttributes(database: ConfigDatabase) {
        val relationships = mutableListOf<Relationship>()
        workOrderAttributeDefinitions.createAttributeAndDisplayGroups(
            configDatabase = database,
            formDefinitionId = workorderClassificationFormDefinitionId,
            relationships = relationships,
        )
    }

    /**
     * Rebuilds crew relationships, plus employee cost-code ones when dynamic cost is on, from the
     * cached parent form attributes, then hides account attributes when no account values exist.
     */
    override fun insertWorkOrderCrewRelationships(
        database: ConfigDatabase,
        crewEmployees: Map<Int, List<EmployeeBase>>,
        crewEquipments: Map<Int, List<EquipmentBase>>,
        crewMaterials: Map<Int, List<MaterialBase>>,
        accountDomainValues: List<DomainValue>,
        costJobData: CostJobData?,
    ) {
        // The cache is keyed by form definition id and then by attribute name; a missing entry
        // gives an empty map, so the helpers receive no cost attributes.
        val costAttributes =
            configCache.formDefinitionAttributeDefinitionsCache[workorderClassificationFormDefinitionId]
                ?: mapOf()
        val relationships = mutableListOf<Relationship>()
        val crewRelationShips = commonConfigSyncHelper.createCrewRelationShip(
            costAttributes = costAttributes,
            crewEmployees = crewEmployees,
            crewEquipments = crewEquipments,
            crewMaterials = crewMaterials
        )

        relationships.addAll(crewRelationShips)

        // The check against true skips this step both when costJobData is null and when the flag
        // is false.
        if (costJobData?.isDynamicCostEnabled == true) {
            relationships.addAll(
                commonConfigSyncHelper.createEmployeeCostCodeRelationShip(
                    costAttributes = costAttributes,
                    crewEmployees = crewEmployees,
                    costJobData = costJobData
                )
            )
        }
        // The delete and the insert receive the same list, and the delete runs first.
        database.deleteCostRelatedRelationships(relationships)
        database.insertRelationShip(relationships)
        // without account domain values, the account attributes are disabled
        if (accountDomainValues.isEmpty()) {
            // Only attributes with the cw_account reference table are changed: each is copied with
            // visibility and editable set to false, then written back. A non-empty list leaves
            // them untouched here.
            costAttributes.values.filter { it.referenceDataTable == "cw_account" }
                .forEach { attribute ->
                    val updatedAttributeDefinition = attribute.copy(
                        visibility = false,
                        editable = false
                    )
                    database.updateAttributeDefinition(
                        updatedAttributeDefinition
                    )
                }
        }
    }

    /**
     * Builds one contractor relationship from the cached parent attributes named contractorSid and
     * contrBillable.
     */
    override fun insertContractorRelationship(database: ConfigDatabase) {
        val contractorAttributeDefinitionMap =
            configCache.formDefinitionAttributeDefinitionsCache[workorderClassificationFormDefinitionId]
                ?: mapOf()

        val contractorAttributeDefinition = contractorAttributeDefinitionMap["contractorSid"]
        val contractorBillableAttributeDefinition = contractorAttributeDefinitionMap["contrBillable"]

        // When an attribute is missing from the map, calling toString on the null id produces the
        // text "null", and that text is what gets passed.
        val contractorRelationShip = commonConfigSyncHelper.createContractorRelationShip(
            contractorAttributeDefinitionId = contractorAttributeDefinition?.id.toString(),
            contractorBillableAttributeDefinitionId = contractorBillableAttributeDefinition?.id.toString()
        )
        database.insertRelationShip(listOf(contractorRelationShip))
    }

    /**
     * Workorder child domain item type creation
     */
    private fun insertWorkorderChildDomainItemType(
        database: ConfigDatabase,
        classificationId: String
    ) {
        // Creates the child form definition and its attributes first, then the domain item type
        // that points to that form definition and starts in the not-completed status.
        insertFormAndAttributeDefinitionForChildDomainItemType(database)
        val assetDomainItemType = createDomainItemType(
            _id = workorderChildDomainItemTypeId,
            description = "WorkorderChildDomainItemType",
            initialstatus_id = assetWorkNotCompletedStatusId,
            formdefinition = workorderChildFormDefinitionId,
            domain_item_classification_id = classificationId,
        )
        database.domainItemTypeQueries.insertInto(assetDomainItemType)

        // clean existing form statuses data from db
        database.formDefinitionDomainItemStatusTypeQueries.deleteByDomainItemTypeAndFormDefinitionId(
            domainItemTypeId = assetDomainItemType._id,
            formDefinitionId = assetDomainItemType.formdefinition!!,
        )

        // insert statuses for item type
        database.formDefinitionDomainItemStatusTypeQueries.insertInto(
            FormDefinitionDomainItemStatusType(
                assetDomainItemType.formdefinition!!,
                null,
                assetDomainItemType._id,
                true,
            )
        )

        // Three child statuses; only the first two also have entries in the
        // city_works_child_workorder_status domain values.
        val childWorkOrderStatus = listOf(
            DomainItemStatus(
                assetWorkNotCompletedStatusId,
                text(SharedRes.strings.todo),
                false,
            ),
            DomainItemStatus(
                assetWorkCompleteStatusId,
                text(SharedRes.strings.completed),
                false,
            ),
            DomainItemStatus(
                assetCreateRelatedWorkOrderStatusId,
                text(SharedRes.strings.create_related_work_order),
                false,
            ),
        )

        // Four child actions. The third argument holds a target status for complete (the completed
        // status) and undo (the not-completed status), and null for edit and create-related.
        val childAssetActions = listOf(
            Action(
                assetEditActionId,
                text(SharedRes.strings.edit),
                null,
                false,
                null,
                text(SharedRes.strings.edit),
                1L,
                null,
                false,
                false,
                false,
                false,
            ),
            Action(
                assetCompleteActionId,
                text(SharedRes.strings.complete),
                assetWorkCompleteStatusId,
                false,
                null,
                null,
                2L,
                null,
                false,
                false,
                false,
                false,
            ),
            Action(
                assetUndoActionId,
                text(SharedRes.strings.undo_complete),
                assetWorkNotCompletedStatusId,
                false,
                null,
                null,
                2L,
                null,
                false,
                false,
                false,
                false,
            ),
            Action(
                assetCreateRelatedWorkOrderActionId,
                text(SharedRes.strings.create_related_work_order),
                null,
                false,
                null,
                null,
                4L,
                "RelatedDomainItemType",
                false,
                false,
                false,
                false,
            )
        )

        // Transition table with ten rows. Edit, create-related, inspection and service-request
        // actions are allowed from both statuses; complete is allowed only from not-completed, and
        // undo only from completed. The inspection and service-request action ids come from their
        // own configuration classes and are not inserted here.
        val workOrderTypeStatusActions = listOf(
            DomainItemType_Action(
                domainitemtype_id = workorderChildDomainItemTypeId,
                fromstatus_id = assetWorkNotCompletedStatusId,
                action_id = assetEditActionId,
            ),
            DomainItemType_Action(
                domainitemtype_id = workorderChildDomainItemTypeId,
                fromstatus_id = assetWorkCompleteStatusId,
                action_id = assetEditActionId,
            ),
            DomainItemType_Action(
                domainitemtype_id = workorderChildDomainItemTypeId,
                fromstatus_id = assetWorkNotCompletedStatusId,
                action_id = assetCompleteActionId,
            ),
            DomainItemType_Action(
                domainitemtype_id = workorderChildDomainItemTypeId,
                fromstatus_id = assetWorkCompleteStatusId,
                action_id = assetUndoActionId,
            ),
            DomainItemType_Action(
                domainitemtype_id = workorderChildDomainItemTypeId,
                fromstatus_id = assetWorkNotCompletedStatusId,
                action_id = assetCreateRelatedWorkOrderActionId,
            ),
            DomainItemType_Action(
                domainitemtype_id = workorderChildDomainItemTypeId,
                fromstatus_id = assetWorkCompleteStatusId,
                action_id = assetCreateRelatedWorkOrderActionId,
            ),

            // inspection related action and status
            DomainItemType_Action(
                domainitemtype_id = workorderChildDomainItemTypeId,
                fromstatus_id = assetWorkNotCompletedStatusId,
                action_id = InspectionConfigurations.assetCreateRelatedInspectionActionId,
            ),
            DomainItemType_Action(
                domainitemtype_id = workorderChildDomainItemTypeId,
                fromstatus_id = assetWorkCompleteStatusId,
                action_id = InspectionConfigurations.assetCreateRelatedInspectionActionId,
            ),

            // service request related action and status
            DomainItemType_Action(
                domainitemtype_id = workorderChildDomainItemTypeId,
                fromstatus_id = assetWorkNotCompletedStatusId,
                action_id = ServiceRequestConfigurations.assetCreateRelatedServiceRequestActionId,
            ),
            DomainItemType_Action(
                domainitemtype_id = workorderChildDomainItemTypeId,
                fromstatus_id = assetWorkCompleteStatusId,
                action_id = ServiceRequestConfigurations.assetCreateRelatedServiceRequestActionId,
            )
        )

        // All four child actions are placed in the same action group, "2".
        val actionGroups = listOf(
            Action_Group(assetUndoActionId, "2"),
            Action_Group(assetCompleteActionId, "2"),
            Action_Group(assetCreateRelatedWorkOrderActionId, "2"),
            Action_Group(assetEditActionId, "2")
        )

        // Maps each of the three child statuses to a status group: not-started, completed and
        // field-relevant.
        val workOrderStatusGroup = listOf(
            DomainItemStatus_Group(
                assetWorkNotCompletedStatusId,
                DomainItemStatusGroupData.Name.MOBILE_NOT_STARTED.id
            ),
            DomainItemStatus_Group(
                assetWorkCompleteStatusId,
                DomainItemStatusGroupData.Name.MOBILE_COMPLETED.id
            ),
            DomainItemStatus_Group(
                assetCreateRelatedWorkOrderStatusId,
                DomainItemStatusGroupData.Name.FIELD_RELEVANT.id
            )
        )

        // Each row is inserted inside its own transaction, so every insert commits on its own.
        childWorkOrderStatus.forEach {
            database.domainItemStatusQueries.transaction {
                database.domainItemStatusQueries.insertInto(
                    it
                )
            }
        }

        childAssetActions.forEach {
            database.actionQueries.transaction { database.actionQueries.insertInto(it) }
        }

        workOrderTypeStatusActions.forEach {
            database.domainItemType_ActionQueries.transaction {
                database.domainItemType_ActionQueries.insertInto(
                    it
                )
            }
        }

        actionGroups.forEach {
            database.action_GroupQueries.transaction { database.action_GroupQueries.insertInto(it) }
        }

        workOrderStatusGroup.forEach {
            database.domainItemStatus_GroupQueries.transaction {
                database.domainItemStatus_GroupQueries.insertInto(
                    it
                )
            }
        }
    }

    /**
     * Writes the child form definition, a General group with five attributes, an attachments group
     * with a photo attribute, and the two status domain values.
     */
    private fun insertFormAndAttributeDefinitionForChildDomainItemType(database: ConfigDatabase) {
        val workorderFormDefinition = FormDefinition(
            workorderChildFormDefinitionId,
            "WorkOrder Child Form",
            workorderMapLayerId,
            null,
            null,
            false.toLong(),
            null,
            "WorkOrder Child Form",
            false.toLong(),
            null,
            null,
            GISChildDomainItemCardConfig.config,
            WorkOrderChildSortConfig.config,
            WorkOrderChildFilterConfig.config,
            null,
            false.toLong(),
            null,
            null,
            null,
            false.toLong(),
            null,
            1,
            0L
        )

        database.formDefinitionQueries.insertInto(workorderFormDefinition)

        // The General group takes its id from the sequence before any attribute does, so the
        // attributes below get ids after it.
        val generalAttributesGroup = newAttributeDisplayGroup(
            _id = Sequence.nextValStr,
            formdefinition = workorderChildFormDefinitionId,
            sortorder = 0L,
            description = "General"
        )

        // ids are taken from the sequence in this order
        val geometryAttribute = newAttributeDefinition(
            "Geometry", false, generalAttributesGroup._id, false, "geometry", null, null, null,
            "geometry", true, true, workorderChildFormDefinitionId, Sequence.nextValStr, 10L, false,
            null, null, null, null, false, 0L, true, "FieldTypeGeometry", 0L, false, true, 0.0, null,
            false
        )
        // Status attribute bound to the city_works_child_workorder_status domain values written
        // below; its column name comes from DomainItemUtil.Property.workOrderStatus.
        val statusAttribute = newAttributeDefinition(
            text(SharedRes.strings.status), false, generalAttributesGroup._id, false,
            DomainItemUtil.Property.workOrderStatus.columnName(), null, "-1", null,
            DomainItemUtil.Property.workOrderStatus.columnName(), false, false,
            workorderChildFormDefinitionId, Sequence.nextValStr, 10L, false, null, null, null,
            "city_works_child_workorder_status", false, 0L, true, "FieldTypeString", 0L, false, true,
            0.0, null, false
        )
        val displayNameAttribute = newAttributeDefinition(
            "Display Name", false, generalAttributesGroup._id, false, "displayName", null, null, null,
            "displayName", true, true, workorderChildFormDefinitionId, Sequence.nextValStr, 10L, false,
            null, null, null, null, false, 0L, true, "FieldTypeString", 0L, false, true, 0.0, null,
            false
        )
        val displayTypeAttribute = newAttributeDefinition(
            "Display Type", false, generalAttributesGroup._id, false, "displayType", null, null, null,
            "displayType", true, true, workorderChildFormDefinitionId, Sequence.nextValStr, 10L, false,
            null, null, null, null, false, 0L, true, "FieldTypeString", 0L, false, true, 0.0, null,
            false
        )
        // The only General attribute of type FieldTypeRelatedItemAttributes; unlike the other
        // General attributes, its boolean after the 0L is true.
        val relatedItemAttribute = newAttributeDefinition(
            "RelatedItemAttribute", false, generalAttributesGroup._id, false, "relatedItemAttribute",
            null, null, null, "relatedItemAttribute", true, true, workorderChildFormDefinitionId,
            Sequence.nextValStr, 10L, false, null, null, null, null, false, 0L, true,
            "FieldTypeRelatedItemAttributes", 0L, true, true, 0.0, null, false
        )
        // Rows are inserted in this list order, which differs from the order in which the ids were
        // taken; the ids follow declaration order, not this list.
        val generalAttributes = listOf(
            relatedItemAttribute,
            displayNameAttribute,
            displayTypeAttribute,
            geometryAttribute,
            statusAttribute,
        )

        // Attachments group with sort order 1, so it sorts after General at 0; it takes the next
        // sequence id after the five General attributes.
        val photoAttributes = newAttributeDisplayGroup(
            _id = Sequence.nextValStr,
            formdefinition = workorderChildFormDefinitionId,
            sortorder = 1L,
            description = text(SharedRes.strings.attachments)
        )
        // Photo attribute whose config is a default AttributeDefinitionData.Config encoded with
        // json; its id is the last one taken from the sequence in this method.
        val photoAttribute = newAttributeDefinition(
            null, false, photoAttributes._id, false, "Photos",
            json.encodeToString(
                AttributeDefinitionData.Config.serializer(),
                AttributeDefinitionData.Config()
            ),
            null, null, "Photos", false, false, workorderChildFormDefinitionId, Sequence.nextValStr,
            0L, false, null, null, "list", null, false, 500L, true, "FieldTypePhotos", 0L, true, true,
            0.0, null, false
        )

        // Domain values keyed by status id under the city_works_child_workorder_status domain,
        // both with the STRING key type.
        val groupData = listOf(
            DomainValue(
                "city_works_child_workorder_status",
                assetWorkNotCompletedStatusId,
                text(SharedRes.strings.todo),
                null,
                null,
                null,
                DomainValueKeyType.STRING.typeId.toLong(),
                1L,
                null,
                null
            ),
            DomainValue(
                "city_works_child_workorder_status",
                assetWorkCompleteStatusId,
                text(SharedRes.strings.complete),
                null,
                null,
                null,
                DomainValueKeyType.STRING.typeId.toLong(),
                1L,
                null,
                null
            ),
        )

        // The General group row is written before its domain values and attributes.
        database.attributeDisplayGroupQueries.insertInto(generalAttributesGroup)
        groupData.forEach {
            database.domainValueQueries.insertInto(it)
        }

        database.attributeDisplayGroupQueries.insertInto(generalAttributesGroup)
        // The five General attributes are inserted together inside one database transaction.
        database.transaction {
            generalAttributes.forEach { database.attributeDefinitionQueries.insertInto(it) }
        }

        database.attributeDisplayGroupQueries.insertInto(photoAttributes)
        database.attributeDefinitionQueries.insertInto(photoAttribute)
    }

    /**
     * Updates workorder universal custom fields by persisting them to the local configuration database.
     *
     * This function:
     * 1. Removes existing Universal Custom Field (UCF) attributes from the local database
     * 2. Filters the provided universal custom fields for workorder-specific entries
     * 3. Creates new attribute display groups and attributes for the workorder form
     * 4. Inserts the new display groups and attributes into the database
     *
     * @param configDatabase The configuration database where universal custom fields are persisted
     * @param universalCustomFields The list of universal custom field definitions
     */
    override fun persistWorkorderUniversalCustomFields(
        configDatabase: ConfigDatabase,
        universalCustomFields: List<CWFieldBase>
    ) {
        // Remove existing workorder-specific Universal Custom Field attributes from local storage
        deleteLocalUniversalCustomFieldAttributes(
            database = configDatabase,
            formDefinitionId = workorderClassificationFormDefinitionId
        )
        // Filter the incoming universal custom fields to include only those relevant for workorders
        val workorderUniversalCustomFieldList =
            universalCustomFields.filter { it.tableName == "WORKORDER" }
        // Initialize collections to store display groups and their associated attributes
        val displayGroups = mutableListOf<AttributeDisplayGroup>()
        // Collects the attribute definitions from every generated group so they can be inserted in
        // one call.
        val attributes = mutableListOf<AttributeDefinitionData>()
        // Existing groups for the parent form are read from the database and passed to the helper
        // together with the sort order of the UniversalCustomField display group.
        val existingAttributeDisplayGroups =
            configDatabase.attributeDisplayGroupQueries.getByFormDefinition(
                workorderClassificationFormDefinitionId
            ).executeAsList()
        // Generate display groups and their corresponding attribute definitions for the workorder form
        val displayGroupsAndAttributes =
            UniversalCustomFieldsConfig.createDisplayGroupAndAttributes(
                workorderUniversalCustomFieldList,
                workorderClassificationFormDefinitionId,
                WorkOrderAttributeDefinitions.WorkOrderDisplayGroupSortOrder.UniversalCustomField.ordinal,
                existingAttributeDisplayGroups
            )
        // Separate the generated display groups and attributes for database insertion
        for ((displayGroup, groupAttributes) in displayGroupsAndAttributes) {
            // Each generated pair is split into its group and that group's attributes, which
            // flattens them into the two lists.
            displayGroups.add(displayGroup)
            attributes.addAll(groupAttributes)
        }
        // Insert the newly created display groups and attributes into the local configuration database
        configDatabase.insertAttributeDisplayGroup(displayGroups)
        // Groups are inserted before the attributes that refer to them.
        configDatabase.insertAttributeDefinitions(attributes)
    }

    /**
     * Deletes the cached attributes of the form whose names neither start with "cf_" nor match a
     * WorkorderAllAttributes name, together with their relationships.
     */
    private fun deleteLocalUniversalCustomFieldAttributes(
        database: ConfigDatabase,
        formDefinitionId: String
    ) {

        // Works only from the cache, so attributes missing from the cache are not deleted.
        val formAttributes =
            configCache.formDefinitionAttributeDefinitionsCache[formDefinitionId] ?: mapOf()

        // names of all general workorder attributes
        val generalAttributes = WorkorderAllAttributes.values().map { it.name }

        // keep only attributes that neither start with "cf_" nor are general attributes
        val localUfcAttributes =
            formAttributes.filterKeys {
                // Example: for the keys "cf_depth", "xyz" and a name from WorkorderAllAttributes,
                // only the attribute under "xyz" is selected for deletion.
                !it.startsWith("cf_") && !generalAttributes.contains(
                    it
                )
            }.values
        val localUfcAttributesIds = localUfcAttributes.map { it.id }
        // When nothing matches, this is passed an empty id list.
        database.deleteAttributeDefinitionAndRelationshipByIds(
            attributeIds = localUfcAttributesIds,
            formDefinitionId = formDefinitionId
        )
    }

    override fun insertMapConfig() {
        insertHardcodedMapConfig()
    }

    /**
     * Adds the work order map service and layer only when the existing layer has no map service,
     * or when no layer exists, and then adds one selection per linked module.
     */
    private fun insertHardcodedMapConfig() {
        // hard-code the work order map service, layer and layer selections
        val existingMapLayer: MapLayerDomainModel? =
            configDatabase.mapLayerQueries.selectByIds(listOf(workorderMapLayerId)).executeAsList()
                .firstOrNull()?.toMapLayerDomainModel()
        // Looks up the same CWW classification that insertWorkorderDomainItemClassification
        // writes; calling that method first gives the modules that get selections.
        val pelnetixClassification: DomainItemClassification? =
            DatabaseUtil.safeExecuteAsOneOrNull(
                configDatabase.domainItemClassificationQueries.findByShortCode(
                    ShortCodes.CWW.shortCode
                )
            )
        // Modules are the applications linked to the classification with the CWW short code. If
        // that classification is missing, the filter compares against null.
        val classificationModules =
            configDatabase.module_DomainItemClassificationQueries.selectAll().executeAsList()
                .filter { it.domainitemclassification_id == pelnetixClassification?.id }
                .map { it.application_id }
        // A layer that already has a map service skips every step below, including adding
        // selections for modules linked later.
        if (existingMapLayer?.mapService == null) {
            // Service id 100, with empty strings in the four text fields after its name.
            val mapService = MapService(
                workorderMapServiceId,
                0L,
                true,
                "WorkOrder Map Service",
                "",
                "",
                "",
                "",
                null,
                false.toLong(),
                false.toLong()
            )
            configDatabase.mapServiceQueries.insertInto(mapService)

            // The layer id is the one the parent and child form definitions point to, and the
            // layer belongs to the service inserted above.
            val mapLayer = MapLayer(
                workorderMapLayerId,
                workorderMapServiceId,
                "Workorder",
                "WorkOrderDetail",
                0L,
                "Overlay",
                true.toLong(),
                "",
                true.toLong(),
                "objectid",
                4L,
                "",
                1.0,
                "",
                null,
                false.toLong(),
                null,
                null,
                null
            )
            configDatabase.mapLayerQueries.insertInto(mapLayer)
            // With no linked modules, the layer is still written, but no selections are made.
            for (moduleId in classificationModules) {
                // Checks whether this module already has a selection whose id equals the current
                // counter value.
                val existingMapLayerSelection =
                    configDatabase.mapLayerSelectionQueries.selectByModuleId(moduleId)
                        .executeAsList()
                        .filter { it.id == workorderMapLayerSelectionBaseId.toString() }
                if (existingMapLayerSelection.isEmpty()) {
                    // The post-increment uses the current value and then advances it. Example:
                    // starting at 101, with two modules and no existing selections, the ids are
                    // "101" and "102" and the counter ends at 103. When a module is skipped, the
                    // counter stays where it is.
                    val mapLayerSelection = MapLayerSelection(
                        workorderMapLayerSelectionBaseId++.toString(),
                        true.toLong(),
                        0L,
                        text(SharedRes.strings.work_order),
                        moduleId,
                        mapLayer._id,
                        true.toLong(),
                        true.toLong(),
                        false.toLong(),
                        "",
                        0L,
                        false.toLong(),
                        "",
                        1.0,
                        null,
                        ""
                    )
                    // The selection refers to the layer inserted just above through mapLayer._id.
                    configDatabase.mapLayerSelectionQueries.insertInto(mapLayerSelection)
                }
            }
        }
    }
}
