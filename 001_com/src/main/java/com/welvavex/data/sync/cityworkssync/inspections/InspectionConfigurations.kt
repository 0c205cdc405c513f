/*
 * Seeds the local config database with the built-in inspection setup and refreshes inspection form
 * attributes when templates are synced. The setup covers the inspection and child classifications,
 * their form definitions, display groups and attributes, the child domain item type with its
 * status and actions, and a map service, layer and per-module layer selections. The fixed ids live
 * in a mutable companion object, so every instance shares them, including the layer-selection
 * counter that the map setup advances. insertInspectionDomainItemClassification runs its inserts
 * only when no CWI classification is stored yet. insertMapConfig removes other "Inspection"
 * overlay layers before adding the built-in one. insertDisplayGroupAndAttributes gathers groups,
 * attributes and crew relationships for all templates first and writes them in one final pass.
 */
package com.welvavex.data.sync.cityworkssync.inspections

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.ConfigDatabaseUtil
import com.welvavex.data.DatabaseUtil
import com.welvavex.data.Sequence
import com.welvavex.data.createDomainItemType
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.PelnetixClassifications
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.domainitem.DomainItemStatusGroupData
import com.welvavex.data.repository.map.toMapLayerDomainModel
import com.welvavex.data.repository.util.toLong
import com.welvavex.data.sync.cityworkssync.CommonConfigSyncInterface
import com.welvavex.data.sync.cityworkssync.DisplayCode
import com.welvavex.data.sync.cityworkssync.InspectionAllAttributes
import com.welvavex.data.sync.cityworkssync.InspectionDisplayGroupSortOrder
import com.welvavex.data.sync.cityworkssync.ShortCodes
import com.welvavex.data.sync.cityworkssync.UniversalCustomFieldsConfig
import com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig.GISChildDomainItemCardConfig
import com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig.InspectionCardConfig
import com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig.InspectionChildFilterConfig
import com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig.InspectionChildSortConfig
import com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig.InspectionFilterConfig
import com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig.InspectionSortConfig
import com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig.QuickActionsChildDomainItemConfig
import com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig.QuickActionsDomainItemConfig
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestConfigurations
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderConfigurations
import com.welvavex.di.Computed
import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.models.CWFieldBase
import com.welvavex.kmp.pelnetix.api.models.crew.EmployeeBase
import com.welvavex.kmp.pelnetix.api.models.crew.EquipmentBase
import com.welvavex.kmp.util.info
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text

import tables.action.Action
import tables.action.Action_Group
import tables.apps.Module_DomainItemClassification
import tables.pelnetix.CWInspectionTemplate
import tables.domain.DomainItemClassification
import tables.forms.AttributeDefinition
import tables.forms.AttributeDisplayGroup
import tables.forms.FormDefinition
import tables.map.MapLayer
import tables.map.MapLayerSelection
import tables.map.MapService
import tables.workflow.DomainItemStatus
import tables.workflow.DomainItemStatus_Group
import tables.workflow.DomainItemType_Action
import tables.workflow.FormDefinitionDomainItemStatusType

/**
 * Combines three collaborators: the config cache answers which attributes a form already has, the
 * common sync helper builds and adjusts crew relationships and account attributes, and the
 * inspections util supplies the default start-status code.
 */
class InspectionConfigurations(private val configCache: ConfigCacheInterface, private val commonConfigSyncHelper: CommonConfigSyncInterface, private val inspectionsDomainItemUtil: InspectionsDomainItemUtilInterface) :
    InspectionConfigurationsInterface, DbClient {
    /**
     * Used only by the map methods, which take no database parameter; every other method writes to
     * the database it is given.
     */
    private val configDatabase: ConfigDatabase by Computed { getKoin().getScope("SESSION_SCOPE").get<ConfigDatabase>() }

    companion object {
        /**
         * Id of the built-in map layer; form definitions point at it, and the map delete step
         * spares the layer with this id.
         */
        var inspectionMapLayerId = "201"
        /**
         * Seed for map layer selection ids; insertHardcodedMapConfig post-increments it for each
         * selection it inserts, so the value carries over between calls in the same process.
         */
        var mapLayerSelectionBaseId = 202
        val mapServiceId = "200"
        var inspectionClassificationId = "-2000"
        var inspectionClassificationFormDefinitionId = "-2001"
        var inspectionChildClassificationId = "-2100"
        var inspectionChildFormDefinitionId = "-2101"
        var inspectionChildDomainItemTypeId = "-2101"
        val startStatusId = "101"
        /**
         * This status, and the two action ids below, are written by
         * insertInspectionChildDomainItemType.
         */
        val assetCreateRelatedInspectionStatusId = "-2203"
        val assetCreateRelatedInspectionActionId = "-2213"
        val assetEditActionId = "-2214"
    }

    /**
     * Returns without writing anything when a CWI classification already exists, so a repeated
     * call adds no duplicate rows. When the CWM module application is missing, the classifications
     * are still inserted but the module link is skipped.
     */
    override fun insertInspectionDomainItemClassification(database: ConfigDatabase) {
        // Nullable, because a missing module must only skip the module link further down.
        val pelnetixModule = DatabaseUtil.safeExecuteAsOneOrNull(database.applicationQueries.findModuleApplication("CWM"))
        val pelnetixModuleId = pelnetixModule?.id
        val oldPelnetixClassification = DatabaseUtil.safeExecuteAsOneOrNull(database.domainItemClassificationQueries.findByShortCodeFromUnityServer(ShortCodes.CWI.shortCode))

        if (oldPelnetixClassification == null) {
            info("Inserting Pelnetix classification and related config")
            // The form definition and its attributes are written first, because the classification
            // built next refers to inspectionClassificationFormDefinitionId.
            insertFormAndAttributeDefinitionForInspectionDomainItemType(database)
            // Parent classification: it takes the inspection form and classification ids, the CWI
            // short code, the inspection display code and the parent quick-actions config.
            val domainItemClassification = DomainItemClassification(
                PelnetixClassifications.INSPECTION.value,
                inspectionClassificationFormDefinitionId,
                null,
                inspectionClassificationId,
                true,
                null,
                ShortCodes.CWI.shortCode,
                null,
                "ASSET_TYPE",
                DisplayCode.INSPECTION.displayCode(),
                QuickActionsDomainItemConfig.config,
                false,
            )

            // Child classification: it takes the child form and classification ids, uses "WOC" as
            // both short code and display code, and the child quick-actions config.
            val domainItemChildClassification = DomainItemClassification(
                PelnetixClassifications.INSPECTION_CHILD.value,
                inspectionChildFormDefinitionId,
                null,
                inspectionChildClassificationId,
                false,
                null,
                "WOC",
                null,
                null,
                "WOC",
                QuickActionsChildDomainItemConfig.config,
                false,
            )
            database.domainItemClassificationQueries.insertInto(domainItemClassification)
            database.domainItemClassificationQueries.insertInto(domainItemChildClassification)

            // The child classification's id is passed in so that the child domain item type
            // created there belongs to this classification.
            insertInspectionChildDomainItemType(database,domainItemChildClassification.id)

            // Only the parent classification is linked to the module; the child classification
            // gets no module row.
            pelnetixModuleId?.let {
                val module_domainItemClassification = Module_DomainItemClassification(
                    pelnetixModuleId,
                    domainItemClassification.id,
                    2L,
                )
                database.module_DomainItemClassificationQueries.insertInto(module_domainItemClassification)
            }
        }
    }

    /**
     * The order matters: clearing other overlay layers named "Inspection" first leaves the
     * built-in layer with that name as the only one.
     */
    override fun insertMapConfig() {
        deleteServerMapConfigsIfAny()
        insertHardcodedMapConfig()
    }

    /**
     * Builds the parent inspection form with the inspection card, sort and filter configs, then
     * one "General" group at order 0 holding status, template, priority and projected start date.
     */
    private fun insertFormAndAttributeDefinitionForInspectionDomainItemType(database: ConfigDatabase) {
        val formDefinition = FormDefinition(
            inspectionClassificationFormDefinitionId,
            "Inspection Form",
            inspectionMapLayerId,
            null,
            null,
            toLong(false),
            null,
            "Inspection Form",
            toLong(false),
            null,
            null,
            InspectionCardConfig.config,
            InspectionSortConfig.config,
            InspectionFilterConfig.config,
            null,
            toLong(false),
            null,
            null,
            null,
            toLong(false),
            null,
            0L,
        )
        // The form definition is inserted outside the transaction below, so it stays in place even
        // if the group or attribute inserts fail.
        database.formDefinitionQueries.insertInto(formDefinition)

        // Built before the attributes because each attribute stores this group's _id.
        val generalDisplayGroup = AttributeDisplayGroup(
            Sequence.nextValStr,
            "General",
            0L,
            inspectionClassificationFormDefinitionId,
        )

        // Status field tied to the "city_works_inspection_status" domain; its default comes from
        // the inspections util and is null when that util has no start status.
        val attributeOfTypeChoiceRequiresDomainData = AttributeDefinition(
            true,
            text(SharedRes.strings.status),
            false,
            generalDisplayGroup._id,
            false,
            "status",
            null,
            inspectionsDomainItemUtil.inspectionStartStatus?.code,
            null,
            "status",
            true,
            true,
            inspectionClassificationFormDefinitionId,
            Sequence.nextValStr,
            10L,
            false,
            null,
            null,
            null,
            "city_works_inspection_status",
            false,
            0L,
            true,
            "FieldTypeString",
            0L,
            true,
            0.0,
            null,
            false,
        )

        // Read once and used both as the label and in the later text slot of the template
        // attribute.
        val templateString = text(SharedRes.strings.template)
        // Integer template field backed by the "city_works_inspection_template" domain, with an
        // empty-string default.
        val attribute = AttributeDefinition(
            true,
            templateString,
            false,
            generalDisplayGroup._id,
            false,
            "inspectionTemplate",
            null,
            "",
            null,
            templateString,
            false,
            false,
            inspectionClassificationFormDefinitionId,
            Sequence.nextValStr,
            55L,
            false,
            null,
            null,
            null,
            "city_works_inspection_template",
            false,
            1L,
            true,
            "FieldTypeInteger",
            0L,
            true,
            0.0,
            null,
            false,
        )

        // Date field whose default is the literal "now".
        val attributeOfTypeDate = AttributeDefinition(
            true,
            text(SharedRes.strings.projected_start),
            false,
            generalDisplayGroup._id,
            false,
            "prjStartDate",
            null,
            "now",
            null,
            "prjStartDate",
            true,
            true,
            inspectionClassificationFormDefinitionId,
            Sequence.nextValStr,
            30L,
            false,
            null,
            null,
            null,
            null,
            false,
            2L,
            true,
            "FieldTypeDate",
            0L,
            true,
            0.0,
            null,
            false,
        )

        // Priority field backed by the "city_works_inspection_priority" domain, with no default.
        val attributeOfTypePriority = AttributeDefinition(
            true,
            text(SharedRes.strings.priority),
            false,
            generalDisplayGroup._id,
            false,
            "priority",
            null,
            null,
            null,
            "priority",
            true,
            true,
            inspectionClassificationFormDefinitionId,
            Sequence.nextValStr,
            10L,
            false,
            null,
            null,
            null,
            "city_works_inspection_priority",
            false,
            3L,
            true,
            "FieldTypeString",
            0L,
            true,
            0.0,
            null,
            false,
        )

        // Rows are inserted in this list's order (status, template, priority, date), not in the
        // order they are declared above.
        val attributesForInspectionDomainItemType = listOf(
            attributeOfTypeChoiceRequiresDomainData,
            attribute,
            attributeOfTypePriority,
            attributeOfTypeDate,
        )
        // The General group and its four attributes are written in one transaction, so either all
        // of them are inserted or none are.
        database.transaction {
            database.attributeDisplayGroupQueries.insertInto(generalDisplayGroup)
            attributesForInspectionDomainItemType.forEach {
                database.attributeDefinitionQueries.insertInto(it)
            }
        }
    }

    /**
     * Builds the child form with the GIS child card and child sort and filter configs, a "General"
     * group of five attributes, and an "Attachments" group at order 1 holding one photos
     * attribute.
     */
    private fun insertFormAndAttributeDefinitionForChildDomainItemType(database: ConfigDatabase) {
        val formDefinition = FormDefinition(
            inspectionChildFormDefinitionId,
            "Inspection Child Form",
            inspectionMapLayerId,
            null,
            null,
            toLong(false),
            null,
            "Inspection Child Form",
            toLong(false),
            null,
            null,
            GISChildDomainItemCardConfig.config,
            InspectionChildSortConfig.config,
            InspectionChildFilterConfig.config,
            null,
            toLong(false),
            null,
            null,
            null,
            toLong(false),
            null,
            0L,
        )
        database.formDefinitionQueries.insertInto(formDefinition)

        val generalDisplayGroup = AttributeDisplayGroup(
            Sequence.nextValStr,
            "General",
            0L,
            inspectionChildFormDefinitionId,
        )

        // Geometry field for the child item.
        val attributeOfTypeGeometry = AttributeDefinition(
            true,
            "Geometry",
            false,
            generalDisplayGroup._id,
            false,
            "geometry",
            null,
            null,
            null,
            "geometry",
            true,
            true,
            inspectionChildFormDefinitionId,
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

        // Child status stored in column "work_order_status", defaulting to "-1" and backed by the
        // "city_works_child_inspection_status" domain.
        val attributeOfTypeChoiceRequiresDomainData = AttributeDefinition(
            true,
            text(SharedRes.strings.status),
            false,
            generalDisplayGroup._id,
            false,
            "work_order_status",
            null,
            "-1",
            null,
            "status",
            false,
            false,
            inspectionChildFormDefinitionId,
            Sequence.nextValStr,
            10L,
            false,
            null,
            null,
            null,
            "city_works_child_inspection_status",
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

        // Display name and display type, this one and the next, are plain string fields.
        val attributeOfTypeString = AttributeDefinition(
            true,
            "Display Name",
            false,
            generalDisplayGroup._id,
            false,
            "displayName",
            null,
            null,
            null,
            "displayName",
            true,
            false,
            inspectionChildFormDefinitionId,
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

        val attributeOfTypeString2 = AttributeDefinition(
            true,
            "Display Type",
            false,
            generalDisplayGroup._id,
            false,
            "displayType",
            null,
            null,
            null,
            "displayType",
            true,
            false,
            inspectionChildFormDefinitionId,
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

        // Uses the related-item-attributes field type.
        val attributeString = AttributeDefinition(
            true,
            "RelatedItemAttribute",
            false,
            generalDisplayGroup._id,
            false,
            "relatedItemAttribute",
            null,
            null,
            null,
            "relatedItemAttribute",
            true,
            true,
            inspectionChildFormDefinitionId,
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

        val attributesForChildInspectionDomainItemType = listOf(
            attributeOfTypeString,
            attributeOfTypeString2,
            attributeOfTypeGeometry,
            attributeString,
            attributeOfTypeChoiceRequiresDomainData,
        )

        // Uses a localized label, unlike the fixed "General" label, and sort order 1, which places
        // it after General.
        val attachmentsDisplayGroup = AttributeDisplayGroup(
            Sequence.nextValStr,
            text(SharedRes.strings.attachments),
            1L,
            inspectionChildFormDefinitionId,
        )

        // Photos field in the attachments group; it has no label and uses "list" where the other
        // attributes use null.
        val attachmentsAttribute = AttributeDefinition(
            true,
            null,
            false,
            attachmentsDisplayGroup._id,
            false,
            "Photos",
            null,
            null,
            null,
            "Photos",
            false,
            false,
            inspectionChildFormDefinitionId,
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

        // Only the General group and its five attributes are covered by this transaction.
        database.transaction {
            database.attributeDisplayGroupQueries.insertInto(generalDisplayGroup)
            attributesForChildInspectionDomainItemType.forEach {
                database.attributeDefinitionQueries.insertInto(it)
            }
        }

        // The attachments group and photos attribute are written outside the transaction, so a
        // failure here leaves the General rows already committed.
        database.attributeDisplayGroupQueries.insertInto(attachmentsDisplayGroup)
        database.attributeDefinitionQueries.insertInto(attachmentsAttribute)
    }

    /**
     * The child form must exist before the domain item type that names it, so it is created first.
     * Afterwards the method writes the type, its form/status link, one status, two actions, four
     * type-action links and the group rows, none of them inside a transaction.
     */
    private fun insertInspectionChildDomainItemType(database: ConfigDatabase,classificationId:String) {
        insertFormAndAttributeDefinitionForChildDomainItemType(database)

        val _id = inspectionChildDomainItemTypeId
        val name = "InspectionChildDomainItemType"
        // Classification and workflow are both "-1"; the real link to the classification goes
        // through the classificationId argument.
        val classification = "-1"
        val workflowid = "-1"
        val formDefinition = inspectionChildFormDefinitionId

        val domainItemTypeData = createDomainItemType(
            _id,
            name,
            classification,
            workflowid,
            formDefinition = formDefinition,
            classificationId = classificationId,
        )
        database.domainItemTypeQueries.insertInto(domainItemTypeData)
        // The !! throws if createDomainItemType returns a type whose formdefinition is null.
        database.formDefinitionDomainItemStatusTypeQueries.insertInto(
            FormDefinitionDomainItemStatusType(
                domainItemTypeData.formdefinition!!,
                null,
                domainItemTypeData._id,
                true,
            ),
        )
        // The status gets the create-related-inspection id and label.
        val workOrderStartStatus = DomainItemStatus(
            assetCreateRelatedInspectionStatusId,
            text(SharedRes.strings.create_related_inspection),
        )

        // Edit action on the child item.
        val workOrderEditAction = Action(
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
        )
        // Create-related action of type "RelatedDomainItemType".
        val workOrderRelatedWorkOrderToCreate = Action(
            assetCreateRelatedInspectionActionId,
            text(SharedRes.strings.create_related_inspection),
            null,
            false,
            null,
            null,
            3L,
            "RelatedDomainItemType",
            false,
            false,
        )

        // Links four actions to the child type: edit and create-related-inspection, which are
        // inserted here, plus create-related-work-order and create-related-service-request, whose
        // ids come from the work-order and service-request configurations and which this method
        // does not insert.
        val workOrderTypeStatusActions = listOf(
            DomainItemType_Action(
                inspectionChildDomainItemTypeId,
                "-1",
                assetEditActionId,
            ),
            DomainItemType_Action(
                inspectionChildDomainItemTypeId,
                "-1",
                assetCreateRelatedInspectionActionId,
            ),
            DomainItemType_Action(
                inspectionChildDomainItemTypeId,
                "-1",
                WorkOrderConfigurations.assetCreateRelatedWorkOrderActionId,
            ),
            DomainItemType_Action(
                inspectionChildDomainItemTypeId,
                "-1",
                ServiceRequestConfigurations.assetCreateRelatedServiceRequestActionId,
            ),
        )

        // Both the create-related action and the edit action go into action group "2".
        val actionRelatedGroups = Action_Group(
            assetCreateRelatedInspectionActionId,
            "2",
        )
        val actionGroups = Action_Group(
            assetEditActionId,
            "2",
        )
        // Puts the create-related status into the FIELD_RELEVANT status group.
        val workOrderStatusGroup = DomainItemStatus_Group(
            assetCreateRelatedInspectionStatusId,
            DomainItemStatusGroupData.Name.FIELD_RELEVANT.id,
        )

        database.domainItemStatusQueries.insertInto(workOrderStartStatus)
        database.actionQueries.insertInto(workOrderRelatedWorkOrderToCreate)
        database.actionQueries.insertInto(workOrderEditAction)
        workOrderTypeStatusActions.forEach {
            database.domainItemType_ActionQueries.insertInto(it)
        }
        database.action_GroupQueries.insertInto(actionRelatedGroups)
        database.action_GroupQueries.insertInto(actionGroups)
        database.domainItemStatus_GroupQueries.insertInto(workOrderStatusGroup)
    }

    // Inserts the hardcoded inspection map service, layer and per-module layer selections
    // when the inspection layer has no map service yet
    private fun insertHardcodedMapConfig() {
        // Looks up only the built-in layer id; the result is null when that layer is not stored.
        val existingMapLayerSelectionIds = listOf(inspectionMapLayerId)
        val mapLayer = configDatabase.mapLayerQueries.selectByIds(existingMapLayerSelectionIds).executeAsList().firstOrNull()?.toMapLayerDomainModel()

        // Runs the whole insert when the layer is missing or has no map service; an existing layer
        // with a service leaves everything as it is.
        if (mapLayer?.mapService == null) {
            val mapService = MapService(
                mapServiceId,
                0L,
                true,
                "Inspection Map Service",
                "",
                "",
                "",
                "",
                null,
                toLong(false),
                toLong(false),
            )
            configDatabase.mapServiceQueries.insertInto(mapService)

            // Named "Inspection" with layer type "Overlay", the same values
            // deleteServerMapConfigsIfAny matches on; that method skips this row only because its
            // id is inspectionMapLayerId.
            val mapLayerData = MapLayer(
                inspectionMapLayerId,
                mapServiceId,
                "Inspection",
                "WorkOrderDetail",
                0L,
                "Overlay",
                toLong(true),
                "",
                toLong(true),
                "objectid",
                4L,
                "",
                1.0,
                "",
                null,
                toLong(false),
                null,
                null,
                null,
            )
            configDatabase.mapLayerQueries.insertInto(mapLayerData)

            // Looks the classification up with findByShortCode, a different query from the
            // findByShortCodeFromUnityServer call used for the insert guard.
            val pelnetixClassification = DatabaseUtil.safeExecuteAsOneOrNull(configDatabase.domainItemClassificationQueries.findByShortCode(ShortCodes.CWI.shortCode))
            // Collects the ids of the applications linked to the CWI classification through module
            // rows.
            val associatedModules = configDatabase.module_DomainItemClassificationQueries.selectAll().executeAsList()
                .filter { it.domainitemclassification_id == pelnetixClassification?.id }.map { it.application_id }

            // Example with the counter at 202 and modules A and B that have no selections: A
            // checks "202", inserts it and the counter becomes 203; B checks "203", inserts it and
            // the counter becomes 204. If A already has "202", nothing is inserted and the counter
            // stays at 202, so B checks "202" as well.
            associatedModules.forEach { moduleId ->
                val existingMapLayerSelections = configDatabase.mapLayerSelectionQueries.selectByModuleId(moduleId).executeAsList()
                    .filter { it.id == mapLayerSelectionBaseId.toString() }
                if (existingMapLayerSelections.isEmpty()) {
                    val mapLayerSelectionData = MapLayerSelection(
                        mapLayerSelectionBaseId++.toString(),
                        toLong(true),
                        0L,
                        text(SharedRes.strings.inspection),
                        moduleId,
                        mapLayerData._id,
                        toLong(true),
                        toLong(true),
                        toLong(false),
                        "",
                        0L,
                        toLong(false),
                        "",
                        1.0,
                        null,
                        "",
                    )
                    configDatabase.mapLayerSelectionQueries.insertInto(mapLayerSelectionData)
                }
            }
        }
    }

    /**
     * Removes every overlay layer named "Inspection" other than the built-in one, together with
     * that layer's selections, and logs each removal.
     */
    private fun deleteServerMapConfigsIfAny() {
        val existingMapLayerServerConfig = configDatabase.mapLayerQueries.findByLayerName("Inspection").executeAsList().filter { it._id != inspectionMapLayerId && it.layertype == "Overlay" }
        existingMapLayerServerConfig.forEach {
            configDatabase.mapLayerQueries.deleteById(it._id)
            configDatabase.mapLayerSelectionQueries.deleteByMapLayerId(it._id)
            info("Deleted server map configs ${it._id} - ${it.gisLayerName}")
        }
    }

    /**
     * Each template's domain item type id serves as its form definition id. Templates not yet in
     * the cache get generated groups and attributes, while cached ones only have crew
     * relationships rebuilt from their stored attributes. For every template, local universal
     * custom fields are dropped and rebuilt from the "INSPECTION" fields. All writes except those
     * deletions are collected and applied once after the loop.
     */
    override fun insertDisplayGroupAndAttributes(
        database: ConfigDatabase,
        templateBases: List<CWInspectionTemplate>,
        crewEmployees: Map<Int, List<EmployeeBase>>,
        crewEquipments: Map<Int, List<EquipmentBase>>,
        isEmptyAccountDomains: Boolean,
        universalCustomFieldList: List<CWFieldBase>,
    ) {
        val displayGroups = mutableListOf<AttributeDisplayGroup>()
        val attributeDefinitions = mutableListOf<AttributeDefinitionData>()
        // Typed as Any because the crew relationships come from the common helper and are passed
        // unchanged to the delete and insert calls.
        val relationships = mutableListOf<Any>()
        templateBases.forEach { templateBase ->
            val formDefinitionId = templateBase.domainItemTypeId
            // The cache is checked against the names of every InspectionAllAttributes entry; a
            // negative answer makes the method generate the form's attributes from scratch.
            if (!configCache.isFormAttributeExists(formDefinitionId, InspectionAllAttributes.values().map { it.name })) {
                // Groups and attributes are generated with this template's priority.
                val displayGroupsAndAttributeDefinitions = InspectionAttributeDefinitions.createDisplayGroupsAndAttributes(formDefinitionId, templateBase.priority)
                displayGroupsAndAttributeDefinitions.forEach { (displayGroup, attributeDefinitionsMap) ->
                    var attributeDefinition = attributeDefinitionsMap.values.flatten()
                    // The costs group is recognised by comparing its description with the
                    // localized costs string.
                    if (displayGroup.description == text(SharedRes.strings.costs)) {
                        // Keyed by column name; if two attributes share a column name, associateBy
                        // keeps the last one.
                        relationships.addAll(commonConfigSyncHelper.createCrewRelationShip(attributeDefinition.associateBy { it.columnName }, crewEmployees, crewEquipments))
                        if (isEmptyAccountDomains) {
                            // With no account domains, the account attribute in the costs group is
                            // replaced with a disabled version by the helper before it is
                            // collected.
                            attributeDefinition = commonConfigSyncHelper.disableAccountAttribute(attributeDefinition)
                        }
                    }
                    displayGroups.add(displayGroup)
                    attributeDefinitions.addAll(attributeDefinition)
                }
            } else {
                // For cached forms the relationships are rebuilt from the cached attributes; when
                // the cache has no entry for the form, the helper receives null.
                relationships.addAll(
                    commonConfigSyncHelper.createCrewRelationShip(
                        configCache.formDefinitionAttributeDefinitionsCache[formDefinitionId],
                        crewEmployees,
                        crewEquipments,
                    ),
                )
            }
            // Runs against the database right away, inside the loop, so stale custom fields are
            // removed before the batched inserts run after the loop.
            deleteLocalUniversalCustomFieldAttributes(database, formDefinitionId)
            // Only fields whose table name is "INSPECTION" are used, and every resulting group
            // gets the universal-custom-field sort position.
            UniversalCustomFieldsConfig.createDisplayGroupAndAttributes(
                universalCustomFieldList.filter { it.tableName == "INSPECTION" },
                formDefinitionId,
                InspectionDisplayGroupSortOrder.UniversalCustomField.position.toInt(),
            ).forEach { (displayGroup, groupAttributes) ->
                displayGroups.add(displayGroup)
                attributeDefinitions.addAll(groupAttributes)
            }
        }
        // Old cost relationships are deleted before the new ones are inserted; groups come before
        // attributes, and attributes before the relationships that refer to them.
        ConfigDatabaseUtil.deleteCostRelatedRelationships(database, relationships)
        ConfigDatabaseUtil.insertAttributeDisplayGroup(database, displayGroups)
        ConfigDatabaseUtil.insertAttributeDefinitions(database, attributeDefinitions)
        ConfigDatabaseUtil.insertRelationShip(database, relationships)
    }

    /**
     * Deletes the attributes that this form has in the cache but that are neither server-side nor
     * standard inspection attributes. A form with no cache entry gives an empty id list.
     */
    private fun deleteLocalUniversalCustomFieldAttributes(
        database: ConfigDatabase,
        formDefinitionId: String,
    ) {
        val formAttributesFromCache = configCache.formDefinitionAttributeDefinitionsCache[formDefinitionId] ?: emptyMap()
        val localUfcAttributesIds = formAttributesFromCache
            .filterKeys { !it.startsWith("ob_") && !InspectionAllAttributes.values().map { it.name }.contains(it) }
            .values.map { it.id }

        ConfigDatabaseUtil.deleteAttributeDefinitionAndRelationshipByIds(
            database,
            localUfcAttributesIds,
            formDefinitionId,
        )
    }
}
