/*
 * Seeds the local config database with a fixed inspection setup and with per-template inspection
 * forms synced from the server. insertInspectionDomainItemClassification runs once, when no
 * classification with the CWI short code exists yet. In one transaction it writes the inspection
 * form and its general attributes, the parent and child classifications, and the child domain item
 * type with its status, actions and groups. insertMapConfig first removes server-sent "Inspection"
 * overlay layers, then adds a fixed map service, map layer and one layer selection per linked
 * module. insertDisplayGroupAndAttributes collects display groups, attributes and relationships
 * for every template and writes them all in one batch at the end. The companion object holds the
 * fixed ids that tie these records together, and the methods share them.
 */
package com.welvavex.data.sync.cityworkssync.inspections

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.ConfigDatabaseUtil
import com.welvavex.data.ConfigDatabaseUtil.deleteAttributeDefinitionAndRelationshipByIds
import com.welvavex.data.ConfigDatabaseUtil.deleteCostRelatedRelationships
import com.welvavex.data.ConfigDatabaseUtil.insertAttributeDefinitions
import com.welvavex.data.ConfigDatabaseUtil.insertAttributeDisplayGroup
import com.welvavex.data.ConfigDatabaseUtil.insertRelationShip
import com.welvavex.data.DatabaseUtil.safeExecuteAsOneOrNull
import com.welvavex.data.Sequence
import com.welvavex.data.createDomainItemType
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.PelnetixClassifications
import com.welvavex.data.repository.newAttributeDisplayGroup
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.attributedefinition.newAttributeDefinition
import com.welvavex.data.repository.domainitem.DomainItemStatusGroupData
import com.welvavex.data.repository.domainitem.DomainItemUtil
import com.welvavex.data.repository.domainitem.SortConfig
import com.welvavex.data.repository.map.toMapLayerDomainModel
import com.welvavex.data.repository.util.toLong
import com.welvavex.data.repository.util.configJson
import com.welvavex.data.repository.util.json
import com.welvavex.data.sync.cityworkssync.CommonConfigSyncInterface
import com.welvavex.data.sync.cityworkssync.CostJobData
import com.welvavex.data.sync.cityworkssync.DisplayCode
import com.welvavex.data.sync.cityworkssync.InspectionAllAttributes
import com.welvavex.data.sync.cityworkssync.InspectionDisplayGroupSortOrder
import com.welvavex.data.sync.cityworkssync.ShortCodes
import com.welvavex.data.sync.cityworkssync.UniversalCustomFieldsConfig
import com.welvavex.data.sync.cityworkssync.common.CardConfigData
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
import com.welvavex.data.sync.cityworkssync.PELNETIX_APP_SHORT_CODE
import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import com.welvavex.kmp.pelnetix.api.models.CWFieldBase
import com.welvavex.kmp.pelnetix.api.models.crew.EmployeeBase
import com.welvavex.kmp.pelnetix.api.models.crew.EquipmentBase
import com.welvavex.kmp.util.info
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import tables.domain.Relationship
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
 * Builds and writes inspection configuration rows. configCache tells which form attributes already
 * exist, commonConfigSyncHelper builds crew and cost relationships, and inspectionsDomainItemUtil
 * supplies the start status used as a default value.
 */
class InspectionConfigurations(
    private val configCache: ConfigCacheInterface,
    private val commonConfigSyncHelper: CommonConfigSyncInterface,
    private val inspectionsDomainItemUtil: InspectionsDomainItemUtilInterface
) : InspectionConfigurationsInterface, DbClient {

    /**
     * Only the map methods (insertMapConfig and the two private helpers it calls) use this
     * injected database. Every other method writes to the database passed in as a parameter.
     */
    private val configDatabase: ConfigDatabase by injectDB()

    /**
     * This only inserts when findByShortCode finds no CWI classification, so a second call does
     * nothing. All inserts run inside one database.transaction block, so the form, both
     * classifications, the child type and the module link are written together.
     */
    override fun insertInspectionDomainItemClassification(database: ConfigDatabase) {
        val pelnetixModule =
            database.applicationQueries.findModuleApplication(PELNETIX_APP_SHORT_CODE).safeExecuteAsOneOrNull()
        // This stays null when no module matches PELNETIX_APP_SHORT_CODE. In that case the
        // classification is inserted but not linked to any module.
        val applicationId = pelnetixModule?.id
        val oldPelnetixClassification =
            database.domainItemClassificationQueries.findByShortCode(ShortCodes.CWI.shortCode)
                .safeExecuteAsOneOrNull()
        if (oldPelnetixClassification == null) {
            info("Inserting Pelnetix classification and related config")
            database.transaction {
                // This writes the form definition with inspectionClassificationFormDefinitionId,
                // which the classification built next uses as its form id.
                insertFormAndAttributeDefinitionForInspectionDomainItemType(database)
                // The classification uses the fixed companion ids and the CWI short code. The
                // existence check above and the lookup in insertHardcodedMapConfig both find it by
                // that short code.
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
                    false
                )
                // The child classification uses "WOC" as both its short code and its display code.
                // Unlike the parent, it is never linked to a module.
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
                    false
                )

                database.domainItemClassificationQueries.insertInto(domainItemClassification)
                database.domainItemClassificationQueries.insertInto(domainItemChildClassification)
                // The child domain item type points at the child classification's id, so the
                // classification rows are inserted before this call.
                insertInspectionChildDomainItemType(
                    database = database,
                    classificationId = domainItemChildClassification.id
                )
                // Only the parent classification is linked to the module. The third column gets
                // the fixed value 2L.
                if (applicationId != null) {
                    val applicationClassification =
                        Module_DomainItemClassification(
                            applicationId,
                            domainItemClassification.id,
                            2L
                        )
                    database.module_DomainItemClassificationQueries.insertInto(
                        applicationClassification
                    )
                }
            }
        }
    }

    /**
     * The delete runs first. Its filter skips inspectionMapLayerId, so a hardcoded layer that
     * already exists survives, and the insert that follows is then skipped.
     */
    override fun insertMapConfig() {
        deleteServerMapConfigsIfAny()
        insertHardcodedMapConfig()
    }

    /**
     * Builds the inspection form with its card, sort and filter configs. The sort config is
     * rebuilt from InspectionSortConfig's sortableAttributes and encoded with configJson. The
     * child form, by contrast, passes its sort config straight through. The method then adds a
     * "General" display group at position 0 that holds the general attributes.
     */
    private fun insertFormAndAttributeDefinitionForInspectionDomainItemType(database: ConfigDatabase) {
        val formDefinition = FormDefinition(
            inspectionClassificationFormDefinitionId,
            "Inspection Form",
            inspectionMapLayerId,
            null,
            null,
            false.toLong(),
            null,
            "Inspection Form",
            false.toLong(),
            null,
            null,
            InspectionCardConfig.config,
            configJson.encodeToString(
                SortConfig.serializer(),
                SortConfig(InspectionSortConfig.config.sortableAttributes)
            ),
            InspectionFilterConfig.config,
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
        database.formDefinitionQueries.insertInto(formDefinition)

        // The group id comes from Sequence, so each call creates a new group instead of reusing an
        // existing one.
        val generalGroup = newAttributeDisplayGroup(
            Sequence.getNextValStr(),
            "General",
            0L,
            inspectionClassificationFormDefinitionId
        )
        // Each attribute is built with this group's _id, which ties it to the group inserted just
        // below.
        val generalAttributes = getGeneralAttributesForInspection(generalGroup)

        // The group row goes in before its attributes, and both run in one transaction block.
        database.transaction {
            database.attributeDisplayGroupQueries.insertInto(generalGroup)
            generalAttributes.forEach {
                database.attributeDefinitionQueries.insertInto(it)
            }
        }
    }

    /**
     * Each call takes fresh values from Sequence, so every attribute id differs between calls.
     * The attributes belong to the given display group.
     */
    fun getGeneralAttributesForInspection(generalGroup: AttributeDisplayGroup): List<AttributeDefinition> {
        // Its default value is the code of the inspection start status. It is null when
        // getInspectionStartStatus returns null.
        val workStatusAttribute = newAttributeDefinition(
            text(SharedRes.strings.status), false, generalGroup._id, false,
            DomainItemUtil.Property.workOrderStatus.columnName(), null,
            inspectionsDomainItemUtil.getInspectionStartStatus()?.code, null,
            DomainItemUtil.Property.workOrderStatus.columnName(), true, true,
            inspectionClassificationFormDefinitionId, Sequence.getNextValStr(), 10L, false, null, null, null,
            "city_works_inspection_status", false, 0L, true, "FieldTypeString", 0L, true, true, 0.0, null, false
        )
        // The template attribute defaults to an empty string and uses FieldTypeInteger, unlike the
        // string fields around it.
        val templateAttribute = newAttributeDefinition(
            text(SharedRes.strings.template), false, generalGroup._id, false,
            "inspectionTemplate", null, "", null, text(SharedRes.strings.template), false, false,
            inspectionClassificationFormDefinitionId, Sequence.getNextValStr(), 55L, false, null, null, null,
            "city_works_inspection_template", false, 1L, true, "FieldTypeInteger", 0L, true, true, 0.0, null, false
        )
        // The projected start date defaults to the literal "now" and uses FieldTypeDate.
        val prjStartDateAttribute = newAttributeDefinition(
            text(SharedRes.strings.projected_start), false, generalGroup._id, false,
            "prjStartDate", null, "now", null, "prjStartDate", true, true,
            inspectionClassificationFormDefinitionId, Sequence.getNextValStr(), 30L, false, null, null, null,
            null, false, 2L, true, "FieldTypeDate", 0L, true, true, 0.0, null, false
        )
        val priorityAttribute = newAttributeDefinition(
            text(SharedRes.strings.priority), false, generalGroup._id, false,
            "priority", null, null, null, "priority", true, true,
            inspectionClassificationFormDefinitionId, Sequence.getNextValStr(), 10L, false, null, null, null,
            "city_works_inspection_priority", false, 3L, true, "FieldTypeString", 0L, true, true, 0.0, null, false
        )
        val facilityIdAttribute = newAttributeDefinition(
            text(SharedRes.strings.facility_id), false, generalGroup._id, false,
            "facility_Id", null, null, null, "facility_Id", true, true,
            inspectionClassificationFormDefinitionId, Sequence.getNextValStr(), 10L, false, null, null, null,
            null, false, 4L, true, "FieldTypeString", 0L, true, true, 0.0, null, false
        )

        val levelIdAttribute = newAttributeDefinition(
            text(SharedRes.strings.level_id), false, generalGroup._id, false,
            "level_Id", null, null, null, "level_Id", true, true,
            inspectionClassificationFormDefinitionId, Sequence.getNextValStr(), 10L, false, null, null, null,
            null, false, 5L, true, "FieldTypeString", 0L, true, true, 0.0, null, false
        )
        // The distance attribute uses the "__distance" column and FieldTypeDouble. Its other flags
        // follow the pattern of the other attributes, except one boolean that is false here and
        // true in the others.
        val distanceAttribute = newAttributeDefinition(
            text(SharedRes.strings.distance), false, generalGroup._id, false,
            "__distance", null, null, null, "__distance", true, true,
            inspectionClassificationFormDefinitionId, Sequence.getNextValStr(), 10L, false, null, null, null,
            null, false, 3L, true, "FieldTypeDouble", 0L, false, true, 0.0, null, false
        )

        // Attributes are inserted in this list order: priority comes before prjStartDate, which
        // differs from the order in which they are built.
        return listOf(
            workStatusAttribute,
            templateAttribute,
            priorityAttribute,
            prjStartDateAttribute,
            facilityIdAttribute,
            levelIdAttribute,
            distanceAttribute
        )
    }

    /**
     * Builds the child form with two display groups. "General" sits at position 0 and holds five
     * attributes, and the attachments group sits at position 1 and holds only the photos
     * attribute. It shares inspectionMapLayerId with the parent form.
     */
    private fun insertFormAndAttributeDefinitionForChildDomainItemType(database: ConfigDatabase) {
        val formDefinition = FormDefinition(
            inspectionChildFormDefinitionId,
            "Inspection Child Form",
            inspectionMapLayerId,
            null,
            null,
            false.toLong(),
            null,
            "Inspection Child Form",
            false.toLong(),
            null,
            null,
            GISChildDomainItemCardConfig.config,
            InspectionChildSortConfig.config,
            InspectionChildFilterConfig.config,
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
        database.formDefinitionQueries.insertInto(formDefinition)

        // All group and attribute ids here come from Sequence, so rerunning this adds new rows
        // rather than matching earlier ones.
        val generalGroup = newAttributeDisplayGroup(
            Sequence.getNextValStr(),
            "General",
            0L,
            inspectionChildFormDefinitionId
        )

        val geometryAttribute = newAttributeDefinition(
            "Geometry", false, generalGroup._id, false,
            "geometry", null, null, null, "geometry", true, true,
            inspectionChildFormDefinitionId, Sequence.getNextValStr(), 10L, false, null, null, null,
            null, false, 0L, true, "FieldTypeGeometry", 0L, false, true, 0.0, null, false
        )
        // The child status defaults to "-1". That is the same value passed to createDomainItemType
        // below and used in every DomainItemType_Action link.
        val statusAttribute = newAttributeDefinition(
            text(SharedRes.strings.status), false, generalGroup._id, false,
            DomainItemUtil.Property.workOrderStatus.columnName(), null, "-1", null,
            DomainItemUtil.Property.workOrderStatus.columnName(), false, false,
            inspectionChildFormDefinitionId, Sequence.getNextValStr(), 10L, false, null, null, null,
            "city_works_child_inspection_status", false, 0L, true, "FieldTypeString", 0L, false, true, 0.0, null, false
        )

        val displayNameAttribute = newAttributeDefinition(
            "Display Name", false, generalGroup._id, false,
            "displayName", null, null, null, "displayName", true, false,
            inspectionChildFormDefinitionId, Sequence.getNextValStr(), 10L, false, null, null, null,
            null, false, 0L, true, "FieldTypeString", 0L, false, true, 0.0, null, false
        )

        val displayTypeAttribute = newAttributeDefinition(
            "Display Type", false, generalGroup._id, false,
            "displayType", null, null, null, "displayType", true, false,
            inspectionChildFormDefinitionId, Sequence.getNextValStr(), 10L, false, null, null, null,
            null, false, 0L, true, "FieldTypeString", 0L, false, true, 0.0, null, false
        )

        // This attribute uses FieldTypeRelatedItemAttributes, a field type not used elsewhere in
        // this file.
        val relatedItemAttribute = newAttributeDefinition(
            "RelatedItemAttribute", false, generalGroup._id, false,
            "relatedItemAttribute", null, null, null, "relatedItemAttribute", true, true,
            inspectionChildFormDefinitionId, Sequence.getNextValStr(), 10L, false, null, null, null,
            null, false, 0L, true, "FieldTypeRelatedItemAttributes", 0L, true, true, 0.0, null, false
        )

        val generalAttributes = listOf(
            displayNameAttribute, displayTypeAttribute, geometryAttribute, relatedItemAttribute,
            statusAttribute
        )

        val attachmentsGroup = newAttributeDisplayGroup(
            Sequence.getNextValStr(),
            text(SharedRes.strings.attachments),
            1L,
            inspectionChildFormDefinitionId
        )

        // The photos attribute has a null label. Its config is the default
        // AttributeDefinitionData.Config, encoded with json, and it has a sort position of 500.
        val photosAttribute = newAttributeDefinition(
            null, false, attachmentsGroup._id, false,
            "Photos",
            json.encodeToString(
                AttributeDefinitionData.Config.serializer(),
                AttributeDefinitionData.Config()
            ),
            null, null, "Photos", false, false,
            inspectionChildFormDefinitionId, Sequence.getNextValStr(), 0L, false, null, null, "list",
            null, false, 500L, true, "FieldTypePhotos", 0L, true, true, 0.0, null, false
        )

        // Each group is inserted before the attributes that refer to it, all in one transaction
        // block.
        database.transaction {
            database.attributeDisplayGroupQueries.insertInto(generalGroup)
            generalAttributes.forEach {
                database.attributeDefinitionQueries.insertInto(it)
            }
            database.attributeDisplayGroupQueries.insertInto(attachmentsGroup)
            database.attributeDefinitionQueries.insertInto(photosAttribute)
        }
    }

    /**
     * Creates the child domain item type under the given classification and wires it up. It links
     * the type to its form, then adds a status, two actions, four type-action links, two action
     * groups and a status group. Note that inspectionChildDomainItemTypeId and
     * inspectionChildFormDefinitionId hold the same string "-2101".
     */
    private fun insertInspectionChildDomainItemType(
        database: ConfigDatabase,
        classificationId: String,
    ) {
        // The child form is written first, because the domain item type below names
        // inspectionChildFormDefinitionId as its form definition.
        insertFormAndAttributeDefinitionForChildDomainItemType(database)
        val domainItemTypeData = createDomainItemType(
            inspectionChildDomainItemTypeId,
            "InspectionChildDomainItemType",
            "-1",
            "-1",
            formdefinition = inspectionChildFormDefinitionId,
            domain_item_classification_id = classificationId
        )

        database.domainItemTypeQueries.insertInto(domainItemTypeData)
        // Any existing link for this type and form is deleted before the insert, so repeated runs
        // leave a single link row.
        database.formDefinitionDomainItemStatusTypeQueries
            .deleteByDomainItemTypeAndFormDefinitionId(
                domainItemTypeData._id,
                domainItemTypeData.formdefinition!!
            )
        database.formDefinitionDomainItemStatusTypeQueries.insertInto(
            FormDefinitionDomainItemStatusType(
                domainItemTypeData.formdefinition!!,
                null,
                domainItemTypeData._id,
                true
            )
        )

        // This status uses assetCreateRelatedInspectionStatusId. The status group at the end files
        // it under the FIELD_RELEVANT group.
        val childWorkOrderStatus = DomainItemStatus(
            assetCreateRelatedInspectionStatusId,
            text(SharedRes.strings.create_related_inspection),
            false
        )

        val childEditActions = Action(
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
            false
        )

        // This action has no short label, uses the fixed value 3L where the edit action uses 1L,
        // and carries "RelatedDomainItemType" in its type slot.
        val childAssetActions = Action(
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
            false,
            false
        )

        // Two of the four links reuse action ids owned by WorkOrderConfigurations and
        // ServiceRequestConfigurations. Those actions are not inserted here.
        val workOrderTypeStatusActions = listOf(
            DomainItemType_Action(
                inspectionChildDomainItemTypeId,
                "-1",
                assetEditActionId
            ),
            DomainItemType_Action(
                inspectionChildDomainItemTypeId,
                "-1",
                assetCreateRelatedInspectionActionId
            ),
            DomainItemType_Action(
                inspectionChildDomainItemTypeId,
                "-1",
                WorkOrderConfigurations.assetCreateRelatedWorkOrderActionId
            ),
            DomainItemType_Action(
                inspectionChildDomainItemTypeId,
                "-1",
                ServiceRequestConfigurations.assetCreateRelatedServiceRequestActionId
            )
        )

        // Both inspection actions are put in the group with id "2".
        val actionRelatedGroups = Action_Group(
            assetCreateRelatedInspectionActionId,
            "2"
        )
        val actionGroups = Action_Group(assetEditActionId, "2")

        val workOrderStatusGroup = DomainItemStatus_Group(
            assetCreateRelatedInspectionStatusId,
            DomainItemStatusGroupData.Name.FIELD_RELEVANT.id
        )
        // Statuses and actions are inserted first, then the rows that refer to their ids:
        // type-action links, action groups and the status group.
        database.domainItemStatusQueries.insertInto(childWorkOrderStatus)
        database.actionQueries.insertInto(childAssetActions)
        database.actionQueries.insertInto(childEditActions)
        workOrderTypeStatusActions.forEach { domainItemTypeActions ->
            database.domainItemType_ActionQueries.insertInto(domainItemTypeActions)
        }
        database.action_GroupQueries.insertInto(actionRelatedGroups)
        database.action_GroupQueries.insertInto(actionGroups)
        database.domainItemStatus_GroupQueries.insertInto(workOrderStatusGroup)
    }

    /**
     * For each template, the form id is the template's domainItemTypeId. If configCache does not
     * report the inspection attributes for that form, the method generates its display groups and
     * attributes. For the costs group it also builds crew relationships, cost-code relationships
     * when dynamic cost is on, and disabled account attributes when account domains are empty.
     * Otherwise it only rebuilds crew relationships from the cached attributes. Universal custom
     * fields are then deleted and rebuilt for every template. Nothing is written until all
     * templates are processed.
     */
    override fun insertDisplayGroupAndAttributes(
        database: ConfigDatabase,
        templateBases: List<CWInspectionTemplate>,
        crewEmployees: Map<Int, List<EmployeeBase>>,
        crewEquipments: Map<Int, List<EquipmentBase>>,
        costJobData: CostJobData?,
        isEmptyAccountDomains: Boolean,
        universalCustomFieldList: List<CWFieldBase>
    ) {
        val attributeDisplayGroupData = mutableListOf<AttributeDisplayGroup>()
        val attributeDefinitionData = mutableListOf<AttributeDefinitionData>()
        val relationships = mutableListOf<Relationship>()

        templateBases.forEach { inspectionTemplate ->
            val formDefinitionId = inspectionTemplate.domainItemTypeId

            if (!configCache.isFormAttributeExists(
                    formDefinitionId,
                    InspectionAllAttributes.values()
                        .map { it.name }
                )
            ) {
                InspectionAttributeDefinitions.createDisplayGroupsAndAttributes(
                    formDefinitionId,
                    inspectionTemplate.priority
                ).forEach { entry ->
                    var attributes = entry.value.values.flatten()
                    // The costs group is recognised by comparing its description with the
                    // localised costs string, so both sides must come from the same text resource.
                    if (entry.key.description == text(SharedRes.strings.costs)) {
                        // associateBy keys attributes by columnName. If two attributes share a
                        // column name, the later one wins.
                        relationships += commonConfigSyncHelper.createCrewRelationShip(
                            attributes.associateBy { it.columnName },
                            crewEmployees,
                            crewEquipments
                        )
                        // The "== true" check means a null costJobData skips the cost-code
                        // relationships.
                        if (costJobData?.isDynamicCostEnabled == true) {
                            relationships += commonConfigSyncHelper.createEmployeeCostCodeRelationShip(
                                attributes.associateBy { it.columnName },
                                crewEmployees,
                                costJobData
                            )
                        }

                        // Account attributes are swapped for disabled copies only in the costs
                        // group, and only when isEmptyAccountDomains is true.
                        if (isEmptyAccountDomains) attributes =
                            commonConfigSyncHelper.disableAccountAttribute(attributes)
                    }
                    attributeDisplayGroupData.add(entry.key)
                    attributeDefinitionData.addAll(attributes)
                }

            } else {
                // When attributes already exist, relationships are still rebuilt from the cached
                // map for this form. This lets crew changes reach the relationships without
                // regenerating attributes.
                relationships += commonConfigSyncHelper.createCrewRelationShip(
                    configCache.formDefinitionAttributeDefinitionsCache[formDefinitionId],
                    crewEmployees,
                    crewEquipments
                )
            }

            // Existing local custom-field attributes for the form are deleted before the fresh
            // ones are collected below.
            deleteLocalUniversalCustomFieldAttributes(database, formDefinitionId)

            // Only universal custom fields whose tableName is "INSPECTION" are used.
            universalCustomFieldList
               .filter { cwFieldBase  -> cwFieldBase.tableName == "INSPECTION" }
                .let {
                    // This reads the groups already stored for this form. Groups collected during
                    // this call are written only at the end of the method, so they are not in this
                    // list.
                    val availableAttributeGroups = database.attributeDisplayGroupQueries.getByFormDefinition(formDefinitionId).executeAsList()
                    val universalCustomFieldsGroupsAndAttributes = UniversalCustomFieldsConfig.createDisplayGroupAndAttributes(
                        it,
                        formDefinitionId,
                        InspectionDisplayGroupSortOrder.UniversalCustomField.position.toInt(),
                        availableAttributeGroups
                    )

                    universalCustomFieldsGroupsAndAttributes.forEach { entry ->
                        attributeDisplayGroupData.add(entry.key)
                        attributeDefinitionData.addAll(entry.value)
                    }
                }
        }
        // Existing cost-related relationships are deleted before the new set is inserted, so the
        // relationships built above replace the old ones.
        database.deleteCostRelatedRelationships(relationships)
        // Groups go in before attributes, and attributes before relationships.
        database.insertAttributeDisplayGroup(attributeDisplayGroupData)
        database.insertAttributeDefinitions(attributeDefinitionData)
        database.insertRelationShip(relationships)
    }

    /**
     * Deletes cached attributes of the form whose key does not start with "ob_" or "cf_" and is
     * not an InspectionAllAttributes name. For example, of keys "cf_a", "ob_b" and "x1" (not an
     * enum name), only "x1" is deleted. A form missing from the cache yields an empty id list.
     */
    private fun deleteLocalUniversalCustomFieldAttributes(
        database: ConfigDatabase,
        formDefinitionId: String
    ) {
        val formAttributes =
            configCache.formDefinitionAttributeDefinitionsCache[formDefinitionId] ?: mapOf()
        val generalAttributes = InspectionAllAttributes.values().map { it.name }
        val localUfcAttributesIds =
            formAttributes.filter { it.key.startsWith("ob_").not() && it.key.startsWith("cf_").not() && it.key !in generalAttributes }.map { it.value.id}
        database.deleteAttributeDefinitionAndRelationshipByIds(localUfcAttributesIds, formDefinitionId)
    }

    /**
     * The map service, layer and selections are inserted only when the layer with
     * inspectionMapLayerId is missing, or when its domain model has no mapService. Selections are
     * then created for each module linked to the CWI classification.
     */
    private fun insertHardcodedMapConfig() {
        val existingMapLayer = configDatabase.mapLayerQueries.selectByIds(listOf(inspectionMapLayerId))
            .executeAsList().firstOrNull()?.toMapLayerDomainModel()

        if (existingMapLayer?.mapService == null) {
            // toLong and trueLong are the long encodings of false and true, used for the
            // boolean-like columns below.
            val toLong = false.toLong()
            val trueLong = true.toLong()
            val mapLayerId = inspectionMapLayerId
            val mapService =
                MapService(
                    mapServiceId,
                    0L,
                    true,
                    "Inspection Map Service",
                    "",
                    "",
                    "",
                    "",
                    null,
                    toLong,
                    toLong
                )

            configDatabase.mapServiceQueries.insertInto(mapService)

            val mapLayer = MapLayer(
                mapLayerId,
                mapServiceId,
                "Inspection",
                "WorkOrderDetail",
                0L,
                "Overlay",
                trueLong,
                "",
                trueLong,
                "objectid",
                4L,
                "",
                1.0,
                "",
                null,
                toLong,
                null,
                null,
                null)

            configDatabase.mapLayerQueries.insertInto(mapLayer)

            // for every module of the inspection classification, hardcode the mapLayerSelection
            val inspectionClassification =
                configDatabase.domainItemClassificationQueries.findByShortCode(ShortCodes.CWI.shortCode)
                    .safeExecuteAsOneOrNull()
            // The filter keeps links whose classification id matches the CWI classification. If
            // that classification is missing, the comparison is against null.
            val apiModulesForClassification =
                configDatabase.module_DomainItemClassificationQueries.selectAll().executeAsList()
                .filter { it.domainitemclassification_id == inspectionClassification?.id }

            var apiModule = apiModulesForClassification.map { it.application_id }
            apiModule.forEach {
                // This looks for an existing selection for the module whose id equals the current
                // value of mapLayerSelectionBaseId.
                val existingMapLayerSelection =
                    configDatabase.mapLayerSelectionQueries.selectByModuleId(it).executeAsList()
                        .filter { mapLayerSelection -> mapLayerSelection.id == mapLayerSelectionBaseId.toString() }

                if (existingMapLayerSelection.isEmpty()) {
                    // The post-increment uses the current value as the id and then advances the
                    // shared counter. For example, two modules starting at 202 get selections
                    // "202" and "203", and the counter ends at 204.
                    val mapLayerSelection = MapLayerSelection(
                        (mapLayerSelectionBaseId++).toString(),
                        trueLong,
                        0L,
                        text(SharedRes.strings.inspection),
                        it,
                        mapLayer._id,
                        trueLong,
                        trueLong,
                        toLong,
                        "",
                        0L,
                        toLong,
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
     * Removes "Inspection" overlay map layers (and their map layer selections) other than the
     * hardcoded one, i.e. layers that were received from the server.
     */
    private fun deleteServerMapConfigsIfAny() {
        // Matches layers named "Inspection" of type "Overlay". The hardcoded layer is excluded by
        // its id.
        val layerReceivedFromUnityServer = configDatabase.mapLayerQueries.findByLayerName("Inspection")
            .executeAsList()
            .filter { mapLayer -> mapLayer._id != inspectionMapLayerId && mapLayer.layertype == "Overlay" }
        layerReceivedFromUnityServer.forEach {
            // The layer row is deleted first, then the selections that point at its id.
            configDatabase.mapLayerQueries.deleteById(it._id)
            configDatabase.mapLayerSelectionQueries.deleteByMapLayerId(it._id)
            info("Deleted server map configs ${it._id} - ${it.gisLayerName}")
        }
    }

    /**
     * Fixed ids shared by all instances. Several are vars, so any change applies to every instance
     * in the process. mapLayerSelectionBaseId is changed by insertHardcodedMapConfig.
     */
    companion object {
        val mapServiceId = "200"
        var inspectionMapLayerId = "201"
        var mapLayerSelectionBaseId = 202
        var inspectionClassificationFormDefinitionId = "-2001"
        var inspectionClassificationId = "-2000"
        var inspectionChildClassificationId = "-2100"
        var inspectionChildFormDefinitionId = "-2101"
        /**
         * This holds the same string as inspectionChildFormDefinitionId.
         */
        var inspectionChildDomainItemTypeId = "-2101"

        val startStatusId = "101"

        //status
        val assetCreateRelatedInspectionStatusId = "-2203"

        //actions
        val assetCreateRelatedInspectionActionId = "-2213"
        val assetEditActionId = "-2214"
    }
}
