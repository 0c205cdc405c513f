/*
 * Sets up and maintains the work order configuration in a ConfigDatabase.
 * insertWorkorderDomainItemClassification handles first-time setup. It writes the parent form and
 * its attributes, both classifications, the child item type with its status and action graph, and
 * the link to the CWM module, but only when no CWW classification exists yet. The crew, contractor
 * and universal custom field methods read the parent form's attribute definitions from configCache
 * rather than from the database, so they rely on that cache already holding the form.
 * insertMapConfig uses the session-scoped database instead of a passed one and reads the module
 * links written during setup. The fixed ids in the companion object tie together rows written by
 * different methods.
 */
package com.welvavex.data.sync.cityworkssync.workorders

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.ConfigDatabaseUtil
import com.welvavex.data.DatabaseUtil
import com.welvavex.data.Sequence
import com.welvavex.data.createDomainItemType
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.PelnetixClassifications
import com.welvavex.data.repository.domainitem.DomainItemStatusGroupData
import com.welvavex.data.repository.map.toMapLayerDomainModel
import com.welvavex.data.repository.util.toLong
import com.welvavex.data.sync.cityworkssync.CommonConfigSyncInterface
import com.welvavex.data.sync.cityworkssync.DisplayCode
import com.welvavex.data.sync.cityworkssync.ShortCodes
import com.welvavex.data.sync.cityworkssync.UniversalCustomFieldsConfig
import com.welvavex.data.sync.cityworkssync.WorkorderAllAttributes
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
import com.welvavex.data.sync.common.FormDefinitionsSync
import com.welvavex.di.Computed
import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.models.CWFieldBase
import com.welvavex.kmp.pelnetix.api.models.crew.EmployeeBase
import com.welvavex.kmp.pelnetix.api.models.crew.EquipmentBase
import com.welvavex.kmp.pelnetix.api.models.crew.MaterialBase
import com.welvavex.kmp.util.info
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import tables.action.Action
import tables.action.Action_Group
import tables.apps.Module_DomainItemClassification
import tables.domain.DomainItemClassification
import tables.domain.Relationship
import tables.forms.AttributeDefinition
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
 * Builds the fixed Pelnetix work order configuration in the config database: the classification
 * and child classification, their form definitions and attributes, the child item type with its
 * statuses and actions, and the map service, layer and selections. Every row uses a hardcoded id
 * from the companion object, so the same call always targets the same rows.
 */
class WorkOrderConfigurations(
    private val configCache: ConfigCacheInterface,
    private val commonConfigSyncHelper: CommonConfigSyncInterface,
    private val workOrderAttributeDefinitions: WorkOrderAttributeDefinitionsInterface,
) : WorkOrderConfigurationsInterface, DbClient {
    // Resolved lazily from the session scope
    private val configDatabase: ConfigDatabase by Computed { getKoin().getScope("SESSION_SCOPE").get<ConfigDatabase>() }

    /**
     * Gets the CWM module application and the CWW classification. The classification lookup is the
     * only guard against writing the whole setup twice, which matters because every row below uses
     * a fixed id.
     */
    override fun insertWorkorderDomainItemClassification(database: ConfigDatabase) {
        val pelnetixMobile = database.applicationQueries.findModuleApplication("CWM")
        // When no CWM application is found, cwmApplicationId stays null. That only skips the
        // module link at the end; the rest of the setup still runs.
        val cwMobileApplication = DatabaseUtil.safeExecuteAsOneOrNull(pelnetixMobile)
        val cwmApplicationId = cwMobileApplication?.id

        val pelnetixClassification = DatabaseUtil.safeExecuteAsOneOrNull(
            database.domainItemClassificationQueries.findByShortCode(
                ShortCodes.CWW.shortCode,
            ),
        )

        // Runs only when no classification has the CWW short code. If one exists, nothing at all
        // is written, even if parts such as the child classification are absent.
        if (pelnetixClassification == null) {
            info("Inserting Pelnetix workorder classification and related config")
            // The parent form definition and its attributes are written before the classification
            // row that points at workorderClassificationFormDefinitionId.
            insertFormDefinition(database)
            insertFormAttributes(database)
            // Parent classification, built from WORK_ORDER, the parent form id, the CWW short
            // code, the soft asset type text and the parent quick action config. The child below
            // differs in its form id, its WOC codes, its quick action config and the boolean
            // passed as true here.
            var workOrderAll =
                DomainItemClassification(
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
                    false,
                )

            // Child classification, which is later tied to the child item type. It has no asset
            // type text and uses WOC both as short code and as display code.
            var childWorkOrderAll =
                DomainItemClassification(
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
                    false,
                )
            // Both classifications are inserted before the child item type, which gets the child
            // classification's id.
            database.domainItemClassificationQueries.insertInto(workOrderAll)
            database.domainItemClassificationQueries.insertInto(childWorkOrderAll)
            // Passes the child classification id so the new item type refers back to it. That call
            // also writes the child form definition before the type that names it.
            insertWorkorderChildDomainItemType(database, childWorkOrderAll.id)
            // Only the parent classification is linked to the module, and only when the CWM
            // application was found. insertHardcodedMapConfig later reads these links to decide
            // which modules get a map layer selection.
            cwmApplicationId?.let {
                val module_DomainItemClassification =
                    Module_DomainItemClassification(
                        cwmApplicationId,
                        workOrderAll.id,
                        3,
                    )
                database.module_DomainItemClassificationQueries.insertInto(
                    module_DomainItemClassification,
                )
            }
        }
    }

    /**
     * Writes the parent form under workorderClassificationFormDefinitionId. It names
     * workorderMapLayerId as its map layer, but the layer row with that id is written by
     * insertHardcodedMapConfig, not here. Card, sort and filter configs come from the WorkOrder
     * config objects.
     */
    private fun insertFormDefinition(database: ConfigDatabase) {
        val formDefinition =
            FormDefinition(
                id = workorderClassificationFormDefinitionId,
                name = "Work Order",
                mapLayer = workorderMapLayerId,
                icon = null,
                default_font_color = null,
                show_image_only = toLong(false),
                default_color = null,
                singular_name = "Work Order",
                enable_dynamic_group_by = toLong(false),
                custom_title_attribute = null,
                default_sort_order = null,
                view_config = WorkOrderCardConfig.config,
                default_sort_config = WorkOrderSortConfig.config,
                default_filter_config = WorkOrderFilterConfig.config,
                attachment_field = null,
                show_geometry_only = toLong(false),
                attachment_section_config = null,
                attachment_sort_config = null,
                plural_name = null,
                show_created_date = toLong(false),
                icon_color = null,
                0L,
            )
        database.formDefinitionQueries.insertInto(formDefinition)
    }

    /**
     * Hands all attribute and display group creation for the parent form to
     * workOrderAttributeDefinitions, passing the parent form id and a new empty relationships
     * list.
     */
    private fun insertFormAttributes(database: ConfigDatabase) {
        val relationships = ArrayList<Relationship>()
        workOrderAttributeDefinitions.createAttributeAndDisplayGroups(database, workorderClassificationFormDefinitionId, relationships)
    }

    /**
     * Rebuilds the crew relationships from the parent form's cached attribute definitions. If the
     * cache has no entry for that form, an empty map is passed to createCrewRelationShip.
     */
    override fun insertWorkOrderCrewRelationships(
        database: ConfigDatabase,
        crewEmployees: Map<Int, List<EmployeeBase>>,
        crewEquipments: Map<Int, List<EquipmentBase>>,
        crewMaterials: Map<Int, List<MaterialBase>>,
        accountDomainValues: List<DomainValue>,
    ) {
        // This local map shadows the constructor property of the same name. Inside this method the
        // name means the cached definitions, keyed by strings such as the contractorSid key used
        // below.
        val workOrderAttributeDefinitions =
            configCache.formDefinitionAttributeDefinitionsCache[workorderClassificationFormDefinitionId] ?: mapOf()
        val crewRelationShips =
            commonConfigSyncHelper.createCrewRelationShip(workOrderAttributeDefinitions, crewEmployees, crewEquipments, crewMaterials)
        // deleteCostRelatedRelationships gets the same freshly built list before
        // insertRelationShip writes it, so these two calls must keep this order.
        ConfigDatabaseUtil.deleteCostRelatedRelationships(
            database,
            crewRelationShips,
        )
        ConfigDatabaseUtil.insertRelationShip(database, crewRelationShips)

        // Without account domain values, the account attributes get updated definitions
        if (accountDomainValues.isEmpty()) {
            // Only definitions whose referenceDataTable is cw_account change. Each is copied with
            // hasDomainValues and isDropDown set to false and written back through
            // updateAttributeDefinition; the entry in the cached map is not modified here.
            workOrderAttributeDefinitions.forEach {
                if (it.value.referenceDataTable == "cw_account") {
                    val attributeDefinition =
                        it.value.copy(
                            hasDomainValues = false,
                            isDropDown = false,
                        )
                    ConfigDatabaseUtil.updateAttributeDefinition(database, attributeDefinition)
                }
            }
        }
    }

    /**
     * Builds one contractor relationship from the cached contractorSid and contrBillable
     * definitions. If a key is missing, id?.toString() yields the text "null", and that string is
     * what gets passed on as the id.
     */
    override fun insertContractorRelationship(database: ConfigDatabase) {
        val workOrderAttributeDefinitions =
            configCache.formDefinitionAttributeDefinitionsCache[workorderClassificationFormDefinitionId] ?: mapOf()
        val contractorAttributeDefinition =
            workOrderAttributeDefinitions["contractorSid"]
        val contractBillableAttributeDefinition =
            workOrderAttributeDefinitions["contrBillable"]
        val contractorRelationShip =
            commonConfigSyncHelper.createContractorRelationShip(
                contractorAttributeDefinition?.id.toString(),
                contractBillableAttributeDefinition?.id.toString(),
            )
        // Wraps the single relationship in a list so it uses the same insert path as the crew
        // relationships.
        ConfigDatabaseUtil.insertRelationShip(
            database,
            listOf(
                contractorRelationShip,
            ),
        )
    }

    /**
     * Creates the child item type and its whole workflow. The order is: form and attributes, then
     * the type, then its form-status link, then statuses and actions, and finally the join rows
     * that reference them.
     */
    private fun insertWorkorderChildDomainItemType(
        database: ConfigDatabase,
        conClassificationId: String,
    ) {
        insertFormAndAttributeDefinitionForChildDomainItemType(database)
        // The type gets workorderChildDomainItemTypeId, the child form id and the classification
        // id passed in. assetWorkNotCompletedStatusId is also passed positionally.
        val domainItemType =
            createDomainItemType(
                workorderChildDomainItemTypeId,
                "WorkorderChildDomainItemType",
                assetWorkNotCompletedStatusId,
                workorderFormDefinitionId = workorderChildFormDefinitionId,
                domainItemClassificationId = conClassificationId,
            )
        database.domainItemTypeQueries.insertInto(domainItemType)

        // The !! throws a NullPointerException if the created type has no formdefinition. The row
        // links that form to the new type's _id with no status.
        val formDefinitionDomainItemStatusType =
            FormDefinitionDomainItemStatusType(
                domainItemType.formdefinition!!,
                null,
                domainItemType._id,
                true,
            )
        database.formDefinitionDomainItemStatusTypeQueries.insertInto(formDefinitionDomainItemStatusType)

        // Three statuses. Actions only move items between the first two, while the create-related
        // status is placed only in the FIELD_RELEVANT status group below.
        val domainItemStatusList =
            listOf(
                DomainItemStatus(
                    assetWorkNotCompletedStatusId,
                    text(SharedRes.strings.todo),
                ),
                DomainItemStatus(
                    assetWorkCompleteStatusId,
                    text(SharedRes.strings.completed),
                ),
                DomainItemStatus(
                    assetCreateRelatedWorkOrderStatusId,
                    text(SharedRes.strings.create_related_work_order),
                ),
            )

        // Complete sets the status to assetWorkCompleteStatusId and Undo sets it back to
        // assetWorkNotCompletedStatusId through status_id. Edit and create-related leave status_id
        // null. Only Edit has a short name, and only create-related names the
        // RelatedDomainItemType helper class.
        val actionList =
            listOf(
                Action(
                    assetEditActionId,
                    text(SharedRes.strings.edit),
                    status_id = null,
                    brand_new_page = false,
                    function_name = null,
                    short_name = text(SharedRes.strings.edit),
                    priority = 1,
                    null,
                    false,
                    false,
                ),
                Action(
                    assetCompleteActionId,
                    text(SharedRes.strings.complete),
                    status_id = assetWorkCompleteStatusId,
                    brand_new_page = false,
                    function_name = null,
                    short_name = null,
                    priority = 2,
                    null,
                    false,
                    false,
                ),
                Action(
                    assetUndoActionId,
                    text(SharedRes.strings.undo_complete),
                    status_id = assetWorkNotCompletedStatusId,
                    brand_new_page = false,
                    function_name = null,
                    short_name = null,
                    priority = 2,
                    null,
                    false,
                    false,
                ),
                Action(
                    assetCreateRelatedWorkOrderActionId,
                    text(SharedRes.strings.create_related_workorder),
                    status_id = null,
                    brand_new_page = false,
                    function_name = null,
                    short_name = null,
                    priority = 4,
                    helper_class_name = "RelatedDomainItemType",
                    false,
                    false,
                ),
            )
        // Each row offers one action to a child item in one status. Edit and the three
        // create-related actions appear in both statuses, Complete only in not-completed and Undo
        // only in completed. For example, an item in -1202 gets Edit, Undo and the create-related
        // actions, but not Complete.
        val domainItemType_ActionList =
            listOf(
                DomainItemType_Action(
                    domainitemtype_id = workorderChildDomainItemTypeId,
                    status_id = assetWorkNotCompletedStatusId,
                    action_id = assetEditActionId,
                ),
                DomainItemType_Action(
                    domainitemtype_id = workorderChildDomainItemTypeId,
                    status_id = assetWorkCompleteStatusId,
                    action_id = assetEditActionId,
                ),
                DomainItemType_Action(
                    domainitemtype_id = workorderChildDomainItemTypeId,
                    status_id = assetWorkNotCompletedStatusId,
                    action_id = assetCompleteActionId,
                ),
                DomainItemType_Action(
                    domainitemtype_id = workorderChildDomainItemTypeId,
                    status_id = assetWorkCompleteStatusId,
                    action_id = assetUndoActionId,
                ),
                // create related workorder action
                DomainItemType_Action(
                    domainitemtype_id = workorderChildDomainItemTypeId,
                    status_id = assetWorkNotCompletedStatusId,
                    action_id = assetCreateRelatedWorkOrderActionId,
                ),
                DomainItemType_Action(
                    domainitemtype_id = workorderChildDomainItemTypeId,
                    status_id = assetWorkCompleteStatusId,
                    action_id = assetCreateRelatedWorkOrderActionId,
                ),
                // create related inspection action
                DomainItemType_Action(
                    domainitemtype_id = workorderChildDomainItemTypeId,
                    status_id = assetWorkNotCompletedStatusId,
                    action_id = InspectionConfigurations.assetCreateRelatedInspectionActionId,
                ),
                DomainItemType_Action(
                    domainitemtype_id = workorderChildDomainItemTypeId,
                    status_id = assetWorkCompleteStatusId,
                    action_id = InspectionConfigurations.assetCreateRelatedInspectionActionId,
                ),
                // create related service request action
                DomainItemType_Action(
                    domainitemtype_id = workorderChildDomainItemTypeId,
                    status_id = assetWorkNotCompletedStatusId,
                    action_id = ServiceRequestConfigurations.assetCreateRelatedServiceRequestActionId,
                ),
                DomainItemType_Action(
                    domainitemtype_id = workorderChildDomainItemTypeId,
                    status_id = assetWorkCompleteStatusId,
                    action_id = ServiceRequestConfigurations.assetCreateRelatedServiceRequestActionId,
                ),
            )

        // Puts the four actions defined above into group "2". The inspection and service request
        // actions are not in this list.
        val action_GroupList =
            listOf(
                Action_Group(assetUndoActionId, "2"),
                Action_Group(assetCompleteActionId, "2"),
                Action_Group(assetCreateRelatedWorkOrderActionId, "2"),
                Action_Group(assetEditActionId, "2"),
            )

        // Maps not-completed to MOBILE_NOT_STARTED, complete to MOBILE_COMPLETED, and the
        // create-related status to FIELD_RELEVANT.
        val DomainItemStatus_GroupList =
            listOf(
                DomainItemStatus_Group(
                    assetWorkNotCompletedStatusId,
                    DomainItemStatusGroupData.Name.MOBILE_NOT_STARTED.id,
                ),
                DomainItemStatus_Group(
                    assetWorkCompleteStatusId,
                    DomainItemStatusGroupData.Name.MOBILE_COMPLETED.id,
                ),
                DomainItemStatus_Group(
                    assetCreateRelatedWorkOrderStatusId,
                    DomainItemStatusGroupData.Name.FIELD_RELEVANT.id,
                ),
            )
        // Statuses and actions are inserted before the join and group rows that refer to them.
        // Each row gets its own transaction, so a failure partway through leaves the rows already
        // written in place.
        domainItemStatusList.forEach { domainItemStatus ->
            database.domainItemStatusQueries.transaction {
                database.domainItemStatusQueries.insertInto(domainItemStatus)
            }
        }
        actionList.forEach { action ->
            database.actionQueries.transaction {
                database.actionQueries.insertInto(action)
            }
        }
        domainItemType_ActionList.forEach { action_Type ->
            database.domainItemType_ActionQueries.transaction {
                database.domainItemType_ActionQueries.insertInto(action_Type)
            }
        }
        action_GroupList.forEach { action_Group ->
            database.action_GroupQueries.transaction {
                database.action_GroupQueries.insertInto(action_Group)
            }
        }
        DomainItemStatus_GroupList.forEach { domainItemStatus_Group ->
            database.domainItemStatus_GroupQueries.transaction {
                database.domainItemStatus_GroupQueries.insertInto(domainItemStatus_Group)
            }
        }
    }

    /**
     * Writes the child form definition and its attributes. It uses the same map layer id as the
     * parent form, but a child card config and child sort and filter configs.
     */
    private fun insertFormAndAttributeDefinitionForChildDomainItemType(database: ConfigDatabase) {
        val domainFormDefinition =
            FormDefinition(
                id = workorderChildFormDefinitionId,
                name = "WorkOrder Child Form",
                mapLayer = workorderMapLayerId,
                icon = null,
                default_font_color = null,
                show_image_only = toLong(false),
                default_color = null,
                singular_name = "WorkOrder Child Form",
                enable_dynamic_group_by = toLong(false),
                custom_title_attribute = null,
                default_sort_order = null,
                view_config = GISChildDomainItemCardConfig.config,
                default_sort_config = WorkOrderChildSortConfig.config,
                default_filter_config = WorkOrderChildFilterConfig.config,
                attachment_field = null,
                show_geometry_only = toLong(false),
                attachment_section_config = null,
                attachment_sort_config = null,
                plural_name = null,
                show_created_date = toLong(false),
                icon_color = null,
                0L,
            )

        database.formDefinitionQueries.insertInto(domainFormDefinition)
        // The General group gets sort position 0 and the Attachments group below gets 1. Both
        // belong to the child form.
        val generalAttributeDefinitionGroup =
            AttributeDisplayGroup(
                Sequence.nextValStr,
                "General",
                0,
                workorderChildFormDefinitionId,
            )
        // Ids come from the sequence, so the creation order below matters
        val geometryAttribute =
            AttributeDefinition(
                true,
                "Geometry",
                false,
                generalAttributeDefinitionGroup._id,
                false,
                "geometry",
                null,
                null,
                null,
                "geometry",
                true,
                true,
                workorderChildFormDefinitionId,
                Sequence.nextValStr,
                10L,
                false,
                null,
                null,
                null,
                null,
                false,
                0L,
                true,
                "FieldTypeGeometry",
                0L,
                false,
                0.0,
                null,
                false,
            )
        // The status attribute names the city_works_child_workorder_status domain, which
        // domainStatusTypeList below fills. Unlike geometry, display name and related item, its
        // two flags after the name are both false.
        val statusAttribute =
            AttributeDefinition(
                true,
                text(SharedRes.strings.status),
                false,
                generalAttributeDefinitionGroup._id,
                false,
                "work_order_status",
                null,
                "-1",
                null,
                "status",
                false,
                false,
                workorderChildFormDefinitionId,
                Sequence.nextValStr,
                10L,
                false,
                null,
                null,
                null,
                "city_works_child_workorder_status",
                false,
                0L,
                true,
                "FieldTypeString",
                0L,
                false,
                0.0,
                null,
                false,
            )
        val displayNameAttribute =
            AttributeDefinition(
                true,
                "Display Name",
                false,
                generalAttributeDefinitionGroup._id,
                false,
                "displayName",
                null,
                null,
                null,
                "displayName",
                true,
                false,
                workorderChildFormDefinitionId,
                Sequence.nextValStr,
                10L,
                false,
                null,
                null,
                null,
                null,
                false,
                0L,
                true,
                "FieldTypeString",
                0L,
                false,
                0.0,
                null,
                false,
            )
        val displayTypeAttribute =
            AttributeDefinition(
                true,
                "Display Type",
                false,
                generalAttributeDefinitionGroup._id,
                false,
                "displayType",
                null,
                null,
                null,
                "displayType",
                true,
                false,
                workorderChildFormDefinitionId,
                Sequence.nextValStr,
                10L,
                false,
                null,
                null,
                null,
                null,
                false,
                0L,
                true,
                "FieldTypeString",
                0L,
                false,
                0.0,
                null,
                false,
            )
        // The related item attribute uses FieldTypeRelatedItemAttributes. Among the General
        // attributes, it is the only one with the flag before 0.0 set to true.
        val relatedItemAttribute =
            AttributeDefinition(
                true,
                "RelatedItemAttribute",
                false,
                generalAttributeDefinitionGroup._id,
                false,
                "relatedItemAttribute",
                null,
                null,
                null,
                "relatedItemAttribute",
                true,
                true,
                workorderChildFormDefinitionId,
                Sequence.nextValStr,
                10L,
                false,
                null,
                null,
                null,
                null,
                false,
                0L,
                true,
                "FieldTypeRelatedItemAttributes",
                0L,
                true,
                0.0,
                null,
                false,
            )
        // This list order only sets the order of insertion. Each id was already drawn when its
        // definition was built above, so changing this order does not change any ids.
        val attributeDefinitionList =
            listOf(
                relatedItemAttribute,
                displayNameAttribute,
                displayTypeAttribute,
                geometryAttribute,
                statusAttribute,
            )
        // Built after the five General attributes, so its id is drawn after theirs. The photos
        // attribute below draws the next id.
        val attachmentGroup =
            AttributeDisplayGroup(
                Sequence.nextValStr,
                text(SharedRes.strings.attachments),
                1,
                workorderChildFormDefinitionId,
            )
        // The photos attribute has no display label and sits in the Attachments group. It uses
        // FieldTypePhotos with list as its type text and 500 as a numeric setting.
        val photosAttributeDefinition =
            AttributeDefinition(
                true,
                null,
                false,
                attachmentGroup._id,
                false,
                "Photos",
                null,
                null,
                null,
                "Photos",
                false,
                false,
                workorderChildFormDefinitionId,
                Sequence.nextValStr,
                0L,
                false,
                null,
                null,
                "list",
                null,
                false,
                500L,
                true,
                "FieldTypePhotos",
                0L,
                true,
                0.0,
                null,
                false,
            )
        // Only the not-completed and complete statuses get domain values under
        // city_works_child_workorder_status. The create-related status has none.
        val domainStatusTypeList =
            listOf(
                DomainValue(
                    "city_works_child_workorder_status",
                    assetWorkNotCompletedStatusId,
                    text(SharedRes.strings.todo),
                    null,
                    null,
                    null,
                    FormDefinitionsSync.DomainValueKeyType.STRING.typeId,
                    1,
                ),
                DomainValue(
                    "city_works_child_workorder_status",
                    assetWorkCompleteStatusId,
                    text(SharedRes.strings.complete),
                    null,
                    null,
                    null,
                    FormDefinitionsSync.DomainValueKeyType.STRING.typeId,
                    1,
                ),
            )
        // The General group row goes in before the attribute definitions that carry its _id.
        database.attributeDisplayGroupQueries.insertInto(generalAttributeDefinitionGroup)
        domainStatusTypeList.forEach {
            database.domainValueQueries.insertInto(it)
        }
        database.attributeDisplayGroupQueries.insertInto(generalAttributeDefinitionGroup)
        // All five General attributes are inserted in one shared transaction, unlike the per-row
        // transactions used for the workflow rows.
        database.transaction {
            attributeDefinitionList.forEach {
                database.attributeDefinitionQueries.insertInto(it)
            }
        }
        // The Attachments group is inserted before the photos attribute that refers to it.
        database.attributeDisplayGroupQueries.insertInto(attachmentGroup)
        database.attributeDefinitionQueries.insertInto(photosAttributeDefinition)
    }

    /**
     * First removes the stored universal field attributes, then writes display groups and
     * attributes for the fields whose tableName is WORKORDER. If no field matches, the call only
     * performs the delete. The groups take the UniversalCustomField ordinal as their sort order.
     */
    override fun persistWorkorderUniversalCustomFields(
        configDatabase: ConfigDatabase,
        universalCustomFields: List<CWFieldBase>,
    ) {
        deleteLocalUniversalCustomFieldAttributes(configDatabase, workorderClassificationFormDefinitionId)
        val workorderUniversalFieldList = universalCustomFields.filter { it.tableName == "WORKORDER" }
        val displayGroupList: MutableList<AttributeDisplayGroup> = mutableListOf()
        val attributeDefinitionList: MutableList<AttributeDefinition> = mutableListOf()
        val displayGroupAndAttributeList =
            UniversalCustomFieldsConfig.createDisplayGroupAndAttributes(
                workorderUniversalFieldList,
                workorderClassificationFormDefinitionId,
                WorkOrderAttributeDefinitions.WorkOrderDisplayGroupSortOrder.UniversalCustomField.ordinal,
            )
        // Each pair holds one display group and its attributes. Groups and attributes are
        // collected into separate flat lists so each kind is inserted in one call.
        displayGroupAndAttributeList.forEach { (displayGroup, attributes) ->
            displayGroupList.add(displayGroup)
            attributeDefinitionList.addAll(attributes)
        }
        // Groups are inserted before the attribute definitions that point at them.
        ConfigDatabaseUtil.insertAttributeDisplayGroup(configDatabase, displayGroupList)
        ConfigDatabaseUtil.insertAttributeDefinitions(configDatabase, attributeDefinitionList)
    }

    /**
     * Picks the cached attributes of the given form whose key neither starts with cf_ nor equals a
     * WorkorderAllAttributes name, and deletes them with their relationships. For example, a key
     * cf_depth is kept, a key matching an enum name is kept, and any other key is removed. Keys
     * come from configCache, not from the database passed in.
     */
    private fun deleteLocalUniversalCustomFieldAttributes(
        database: ConfigDatabase,
        formDefinitionId: String,
    ) {
        val workOrderAttributeDefinitions =
            configCache.formDefinitionAttributeDefinitionsCache[formDefinitionId] ?: mapOf()
        val generalAttributes = WorkorderAllAttributes.values().map { it.name }
        val localUniversalCustomFieldAttributes =
            workOrderAttributeDefinitions.filterKeys {
                !it.startsWith("cf_") &&
                    !generalAttributes.contains(it)
            }
        val localUniversalCustomFieldAttributesIds = localUniversalCustomFieldAttributes.values.map { it.id }

        ConfigDatabaseUtil.deleteAttributeDefinitionAndRelationshipByIds(
            database,
            localUniversalCustomFieldAttributesIds,
            formDefinitionId,
        )
    }

    /**
     * Takes no database argument; the work runs against the session-scoped configDatabase.
     */
    override fun insertMapConfig() {
        insertHardcodedMapConfig()
    }

    private fun insertHardcodedMapConfig() {
        // Takes the first row returned for workorderMapLayerId, or null when there is none. That
        // null drives the creation branch below.
        val mapLayers = configDatabase.mapLayerQueries.selectByIds(listOf(workorderMapLayerId)).executeAsList().firstOrNull()
        val workOrderMapLayer = mapLayers?.toMapLayerDomainModel()
        val pelnetixClassification =
            DatabaseUtil.safeExecuteAsOneOrNull(
                configDatabase.domainItemClassificationQueries.findByShortCode(
                    ShortCodes.CWW.shortCode,
                ),
            )
        // These are the application ids of modules linked to the classification found by the CWW
        // short code. They decide which modules get a work order layer selection.
        val module_DomainItemClassifications =
            configDatabase.module_DomainItemClassificationQueries.selectAll()
                .executeAsList()
                .filter { it.domainitemclassification_id == pelnetixClassification?.id }
                .map { it.application_id }

        // Service and layer rows are written only when the layer is missing or has no map service.
        // Layer selections are created only inside this branch, so modules linked later get none
        // while a complete layer already exists.
        if (workOrderMapLayer == null || workOrderMapLayer.mapService == null) {
            val mapService =
                MapService(
                    workorderMapServiceId,
                    0,
                    true,
                    "WorkOrder Map Service",
                    "",
                    "",
                    "",
                    "",
                    endpoints = null,
                    toLong(false),
                    toLong(false),
                )
            configDatabase.mapServiceQueries.insertInto(mapService)
            val mapLayer =
                MapLayer(
                    workorderMapLayerId,
                    workorderMapServiceId,
                    "Workorder",
                    "WorkOrderDetail",
                    0,
                    "Overlay",
                    toLong(true),
                    "",
                    toLong(true),
                    "objectid",
                    4,
                    "",
                    1.0,
                    "",
                    image_width = null,
                    toLong(false),
                    null,
                    null,
                    null,
                )
            configDatabase.mapLayerQueries.insertInto(mapLayer)
            // For each linked application id, checks whether that module already has a selection
            // whose id equals the current base id. If not, it inserts one and increments the base
            // id. For example, with a base of 101 and two modules A and B: A gets "101", then B is
            // checked against "102" and gets "102", leaving the base at 103.
            module_DomainItemClassifications.forEach {
                val mapLayerSelectionList =
                    configDatabase.mapLayerSelectionQueries.selectByModuleId(it).executeAsList()
                        .filter { mapLayerSelection -> mapLayerSelection.id == workorderMapLayerSelectionBaseId.toString() }
                if (mapLayerSelectionList.isEmpty()) {
                    // The post-increment uses the current base id for this row, then advances the
                    // shared companion counter for the next module and for later calls.
                    val mapLayerSelection =
                        MapLayerSelection(
                            workorderMapLayerSelectionBaseId++.toString(),
                            toLong(true),
                            0,
                            text(SharedRes.strings.work_order),
                            it,
                            mapLayer._id,
                            toLong(true),
                            toLong(true),
                            toLong(false),
                            "",
                            0,
                            toLong(false),
                            "",
                            1.0,
                            null,
                            "",
                        )
                    configDatabase.mapLayerSelectionQueries.insertInto(mapLayerSelection)
                }
            }
        }
    }

    /**
     * Fixed ids shared by every method here. The var ids can be reassigned from outside this
     * class, and insertHardcodedMapConfig itself advances workorderMapLayerSelectionBaseId.
     */
    companion object {
        var workorderMapLayerId = "101"

        var workorderMapServiceId = "100"

        var workorderMapLayerSelectionBaseId = 101

        var workorderClassificationId = "-1000"
        var workorderClassificationFormDefinitionId = "-1001"

        var workorderChildClassificationId = "-1100"

        var workorderChildFormDefinitionId = "-1101"

        var workorderChildDomainItemTypeId = "-1101"

        val startStatusId = "101"
        /**
         * The status and action ids below link the DomainItemStatus, Action,
         * DomainItemType_Action, group and DomainValue rows written for the child item type.
         */
        val assetWorkNotCompletedStatusId = "-1201"
        val assetWorkCompleteStatusId = "-1202"
        val assetCreateRelatedWorkOrderStatusId = "-1203"
        val assetCompleteActionId = "-1211"
        val assetUndoActionId = "-1212"
        val assetCreateRelatedWorkOrderActionId = "-1213"
        val assetEditActionId = "-1214"
    }
}
