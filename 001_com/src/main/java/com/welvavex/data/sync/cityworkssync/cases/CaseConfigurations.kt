/*
 * Seeds fixed Pelnetix case configuration rows into the config database: a case and a case-child
 * classification, their form definitions, display groups, attributes and value list, a child
 * domain item type with its status, actions and groups, and a map service, layer and per-module
 * layer selections. insertDomainItemClassification writes the classification side once, guarded by
 * a lookup of the CWC short code. insertDisplayGroupAndAttributes adds per-label attribute groups.
 * insertMapConfig works on the session-scoped database held by this class rather than a passed
 * one. It removes "Cases" overlay layers that differ from the fixed layer id, then adds the fixed
 * service and layer. Layer selections are created only for modules already linked to the CWC
 * classification, so they depend on insertDomainItemClassification having run first.
 */
package com.welvavex.data.sync.cityworkssync.cases

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.repository.newAttributeDisplayGroup
import com.welvavex.data.ConfigDatabaseUtil
import com.welvavex.data.ConfigDatabaseUtil.insertApplicationDomainItemType
import com.welvavex.data.ConfigDatabaseUtil.insertAttributeDefinitions
import com.welvavex.data.ConfigDatabaseUtil.insertAttributeDisplayGroup
import com.welvavex.data.ConfigDatabaseUtil.insertCaseLabelTree
import com.welvavex.data.DatabaseUtil.safeExecuteAsOneOrNull
import com.welvavex.data.Sequence
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.PelnetixClassifications
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionUtil
import com.welvavex.data.repository.attributedefinition.newAttributeDefinition
import com.welvavex.data.repository.domainitem.DomainItemStatusGroupData
import com.welvavex.data.repository.map.toMapLayerDomainModel
import com.welvavex.data.repository.util.toLong
import com.welvavex.data.sync.cityworkssync.CaseAllAttributes
import com.welvavex.data.sync.cityworkssync.DisplayCode
import com.welvavex.data.sync.cityworkssync.ShortCodes
import com.welvavex.data.sync.cityworkssync.cases.filtersortandcardconfig.CaseCardConfig
import com.welvavex.data.sync.cityworkssync.cases.filtersortandcardconfig.CaseChildFilterConfig
import com.welvavex.data.sync.cityworkssync.cases.filtersortandcardconfig.CaseChildSortConfig
import com.welvavex.data.sync.cityworkssync.cases.filtersortandcardconfig.CaseFilterConfig
import com.welvavex.data.sync.cityworkssync.cases.filtersortandcardconfig.CaseSortConfig
import com.welvavex.data.sync.cityworkssync.inspections.InspectionConfigurations
import com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig.GISChildDomainItemCardConfig
import com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig.QuickActionsCaseAndCaseTaskDomainItemConfig
import com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig.QuickActionsChildDomainItemConfig
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestConfigurations
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderConfigurations
import com.welvavex.data.sync.cityworkssync.PELNETIX_APP_SHORT_CODE
import com.welvavex.data.sync.common.FormDefinitionsSync
import com.welvavex.di.Computed
import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.models.pll.BusinessCaseLabelItemBase
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.info
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text

import tables.action.Action
import tables.action.Action_Group
import tables.apps.Application
import tables.apps.Application_DomainItemType
import tables.apps.Module_DomainItemClassification
import tables.pelnetix.CWBusinessCaseLabel
import tables.domain.DomainItemClassification
import tables.forms.AttributeDefinition
import tables.forms.AttributeDisplayGroup
import tables.forms.DomainValue
import tables.forms.FormDefinition
import tables.map.MapLayer
import tables.map.MapLayerSelection
import tables.map.MapService
import tables.workflow.DomainItemStatus
import tables.workflow.DomainItemStatus_Group
import tables.workflow.DomainItemType
import tables.workflow.DomainItemType_Action
import tables.workflow.FormDefinitionDomainItemStatusType

/**
 * Seeds the fixed Pelnetix case configuration into the config database. This covers the case and
 * case-child classifications, the types, forms, attributes, statuses and actions, and a dedicated
 * map service, layer and per-module selections.
 */
class CaseConfigurations(
    private val configCache: ConfigCacheInterface,
    private val credentialsService: CredentialsServiceInterface
) : CaseConfigurationsInterface, DbClient {

    // Resolved lazily from the session scope
    private val configDatabase: ConfigDatabase by Computed {
        // Only the map methods read this field; every other method writes to the ConfigDatabase
        // passed in by the caller. Koin's getScope throws when no scope with that id has been
        // created, so the first map call needs an open session.
        getKoin().getScope("SESSION_SCOPE").get<ConfigDatabase>()
    }

    /**
     * Fixed ids and keys shared with other code. Every run targets the same rows, and other
     * configuration classes can refer to them, as this class does with the inspection, work order
     * and service request action ids.
     */
    companion object {
        val LOG_PREFIX = "CaseConfigurations"
        val caseClassificationId = "-6000"
        val caseDomainItemTypeId = "-6001"
        val caseFormDefinitionId = "-6002"

        val caseChildClassificationId = "-6010"
        val caseChildDomainItemTypeId = "-6011"
        val caseChildFormDefinitionId = "-6012"
        val caseMapLayerId = "601"
        val caseMapServiceId = "600"
        /**
         * A mutable counter held in the companion, so all instances in the process share it and it
         * starts again at 602 after a restart. insertHardcodedMapConfig uses the current value as
         * the next selection id and increments it after each insert.
         */
        var caseMapLayerSelectionBaseId = 602

        //status
        val startStatusId = "101"
        /**
         * Status given to the case-child type in insertCaseChildDomainItemType, with a status
         * group entry there as well.
         */
        val assetCreateRelatedCaseStatusId = "6203"

        //Action
        val assetCreateRelatedCaseActionId = "-6213"
        /**
         * Both action ids are inserted as Action rows, linked to the case-child type and put in
         * action group "2" by insertCaseChildDomainItemType.
         */
        val assetEditActionId = "-6214"

        /**
         * These are keys in the "pelnetix_case_child_status" value list.
         */
        val caseChildStatusPending = "-1"
        /**
         * Used as the keys of the two DomainValue rows inserted for the case-child form, so code
         * reading the child status compares against these strings.
         */
        val caseChildStatusNeedsAction = "-2"
    }

    /**
     * Delegates straight to the ConfigDatabaseUtil extension on the given database; this class
     * adds no check or transaction around it.
     */
    override fun insertBusinessCaseLabelTree(
        configDatabase: ConfigDatabase,
        businessCaseLabelItems: List<BusinessCaseLabelItemBase>
    ) {
        configDatabase.insertCaseLabelTree(businessCaseLabelItems)
    }

    /**
     * Writes the case classification set only when no classification with the CWC short code
     * exists yet, so repeated calls after a successful run write nothing.
     */
    override fun insertDomainItemClassification(configDatabase: ConfigDatabase) {
        val pelnetixModule: Application? =
            configDatabase.applicationQueries.findModuleApplication(PELNETIX_APP_SHORT_CODE).executeAsOneOrNull()
        // Without a module application for the Pelnetix short code, the type and classification
        // links below are still written, under application id "-1".
        val applicationId = pelnetixModule?.id ?: "-1"
        val oldPelnetixClassification =
            configDatabase.domainItemClassificationQueries.findByShortCodeFromUnityServer(ShortCodes.CWC.shortCode)
                .executeAsOneOrNull()
        if (oldPelnetixClassification == null) {
            info(
                LOG_PREFIX,
                "Inserting Pelnetix Case classification and related configuration"
            )
            // Runs before and outside the transaction below, so its form, group and attributes are
            // not rolled back if a later insert in the transaction fails.
            insertFormAndAttributeDefinitionForSortingAndFiltering(configDatabase)
            // The case classification points at caseFormDefinitionId, the form just inserted, and
            // uses the CWC short code that the guard above looks up.
            val domainItemClassification = DomainItemClassification(
                PelnetixClassifications.CASE.value,
                caseFormDefinitionId,
                null,
                caseClassificationId,
                true,
                null,
                ShortCodes.CWC.shortCode,
                null,
                "CATEGORY_TYPE - SOFT",
                DisplayCode.CASE.displayCode(),
                QuickActionsCaseAndCaseTaskDomainItemConfig.config,
                false
            )
            // The child classification uses the WOC short code as both its short code and its
            // display code. Its form, caseChildFormDefinitionId, is inserted inside the
            // transaction below.
            val domainItemChildClassification = DomainItemClassification(
                PelnetixClassifications.CASE_CHILD.value,
                caseChildFormDefinitionId,
                null,
                caseChildClassificationId,
                false,
                null,
                ShortCodes.WOC.shortCode,
                null,
                null,
                ShortCodes.WOC.shortCode,
                QuickActionsChildDomainItemConfig.config,
                false
            )
            // Links the case domain item type to the Pelnetix module as a parent type for the
            // signed-in user from the credentials service.
            val applicationDomainItemType = Application_DomainItemType(
                application_id = applicationId,
                domainitemtype_id = caseDomainItemTypeId,
                user_id = credentialsService.userId,
                parent = true
            )
            // Adds the case classification to the module's classification list at sort position 6.
            // insertHardcodedMapConfig later finds this row to decide which modules get a map
            // layer selection.
            val applicationClassification = Module_DomainItemClassification(
                application_id = applicationId,
                domainitemclassification_id = domainItemClassification.id,
                sortOrder = 6
            )
            // Groups the child type, both classifications, the child form and the module links, so
            // these rows are committed together or not at all.
            configDatabase.transaction {
                // The child type row carries the child classification's id, which is read from the
                // object built above, before that classification row itself is inserted.
                insertCaseChildDomainItemType(configDatabase, domainItemChildClassification.id)
                configDatabase.domainItemClassificationQueries.insertInto(domainItemClassification)
                configDatabase.domainItemClassificationQueries.insertInto(
                    domainItemChildClassification
                )
                insertFormAndAttributeDefinitionForChildDomainItemType(configDatabase)
                configDatabase.module_DomainItemClassificationQueries.insertInto(
                    applicationClassification
                )
                configDatabase.insertApplicationDomainItemType(listOf(applicationDomainItemType)
                )
            }
        }
    }

    /**
     * Builds attribute display groups and attribute definitions for every label's domain item
     * type, then writes them in two batch inserts. An empty label list leads to two inserts of
     * empty lists.
     */
    override fun insertDisplayGroupAndAttributes(
        configDatabase: ConfigDatabase, businessCaseLabels: List<CWBusinessCaseLabel>
    ) {
        val attributes = ArrayList<AttributeDefinitionData>()
        val displayGroups = ArrayList<AttributeDisplayGroup>()
        for (businessCaseLabel in businessCaseLabels) {
            val domainItemTypeId = businessCaseLabel.domainItemTypeId
            // Skips a label when the cache reports that its type already has the attributes named
            // by CaseAllAttributes. Nothing is written during the loop, so two labels with the
            // same domainItemTypeId both pass this check unless the cache already held that type.
            if (!configCache.isFormAttributeExists(domainItemTypeId,
                    CaseAllAttributes.values().map { it.name }
                )
            ) {
                val displayGroupsAndAttributes =
                    CaseAttributeDefinitions.createDisplayGroupsAndAttributes(domainItemTypeId)
                for ((displayGroup, groupAttributesMap) in displayGroupsAndAttributes) {
                    // The per-group map's keys are dropped; only its attribute lists are flattened
                    // into the batch.
                    val groupAttributes = groupAttributesMap.values.flatten()
                    displayGroups.add(displayGroup)
                    attributes.addAll(groupAttributes)
                }
            }
        }
        // Groups are inserted before attributes, so each attribute's group row exists by the time
        // the attribute row is written.
        configDatabase.insertAttributeDisplayGroup(
            displayGroups
        )
        configDatabase.insertAttributeDefinitions(
            attributes
        )
    }

    /**
     * Deleting first clears server-sent case layers before the fixed layer is checked and possibly
     * inserted.
     */
    override fun insertMapConfig() {
        deleteServerMapConfigsIfAny()
        insertHardcodedMapConfig()
    }

    /**
     * Removes every overlay layer named "Cases" whose id is not caseMapLayerId, along with that
     * layer's selections. The fixed layer itself is never deleted here. These deletes are not
     * wrapped in a transaction.
     */
    private fun deleteServerMapConfigsIfAny() {
        val layerReceivedFromUnityServer = configDatabase.mapLayerQueries.findByLayerName("Cases")
            .executeAsList()
            .filter { it._id != caseMapLayerId && it.layertype == "Overlay" }
        for (mapLayer in layerReceivedFromUnityServer) {
            configDatabase.mapLayerQueries.deleteById(mapLayer._id)
            configDatabase.mapLayerSelectionQueries.deleteByMapLayerId(mapLayer._id)
            info(
                LOG_PREFIX,
                "Deleted server map configs ${mapLayer._id} - ${mapLayer.gisLayerName}"
            )
        }
    }

    /**
     * Inserts the case-child domain item type and the status, actions and groupings it needs. It
     * runs inside the caller's transaction, and classificationId must be the child
     * classification's id.
     */
    private fun insertCaseChildDomainItemType(
        database: ConfigDatabase, classificationId: String
    ) {
        val domainItemTypeData = DomainItemType(
            caseChildDomainItemTypeId,
            "CaseChildDomainItemType",
            "-1",
            "-1",
            null,
            caseChildFormDefinitionId,
            classificationId,
            null,
            null,
            null, null, null, null
        )
        database.domainItemTypeQueries.insertInto(domainItemTypeData)
        // formdefinition was set to caseChildFormDefinitionId just above, so the non-null
        // assertion cannot fail here. This row links that form to the child type.
        database.formDefinitionDomainItemStatusTypeQueries.insertInto(
            FormDefinitionDomainItemStatusType(
                domainItemTypeData.formdefinition!!,
                null,
                domainItemTypeData._id,
                true
            )
        )
        // A single status for the child type, labelled with the localized create-related-case
        // text.
        val childWorkOrderStatus = DomainItemStatus(
            assetCreateRelatedCaseStatusId, text(SharedRes.strings.create_related_case), false
        )
        // Two actions: an edit action, and a create-related-case action that carries
        // "RelatedDomainItemType".
        val childAssetActions = listOf(
            Action(
                assetEditActionId,
                text(SharedRes.strings.edit),
                null,
                false,
                null,
                text(SharedRes.strings.edit),
                1,
                null,
                false,
                false, false, false
            ),
            Action(
                assetCreateRelatedCaseActionId,
                text(SharedRes.strings.create_related_case),
                null,
                false,
                null,
                null,
                5,
                "RelatedDomainItemType",
                false,
                false, false, false
            ),
        )
        // Both new actions are placed in action group "2".
        val actionRelatedGroups = Action_Group(assetCreateRelatedCaseActionId, "2")
        val actionGroups = Action_Group(assetEditActionId, "2")
        // Links five actions to the child type under "-1". Only the first two action rows are
        // created in this method; the inspection, work order and service request action ids come
        // from their own configuration classes.
        val caseTypeStatusActions: List<DomainItemType_Action> = listOf(
            DomainItemType_Action(caseChildDomainItemTypeId, "-1", assetEditActionId),
            DomainItemType_Action(caseChildDomainItemTypeId, "-1", assetCreateRelatedCaseActionId),
            DomainItemType_Action(
                caseChildDomainItemTypeId,
                "-1",
                InspectionConfigurations.assetCreateRelatedInspectionActionId
            ),
            DomainItemType_Action(
                caseChildDomainItemTypeId,
                "-1",
                WorkOrderConfigurations.assetCreateRelatedWorkOrderActionId
            ),
            DomainItemType_Action(
                caseChildDomainItemTypeId,
                "-1",
                ServiceRequestConfigurations.assetCreateRelatedServiceRequestActionId
            ),
        )
        // Puts the create-related-case status in the FIELD_RELEVANT status group.
        val workOrderStatusGroup = DomainItemStatus_Group(
            assetCreateRelatedCaseStatusId, DomainItemStatusGroupData.Name.FIELD_RELEVANT.id
        )
        // The status is inserted first, then the actions, then the rows that refer to them
        // (type-action links, action groups, status group).
        database.domainItemStatusQueries.insertInto(childWorkOrderStatus)
        childAssetActions.forEach { database.actionQueries.insertInto(it) }
        caseTypeStatusActions.forEach { database.domainItemType_ActionQueries.insertInto(it) }
        database.action_GroupQueries.insertInto(actionRelatedGroups)
        database.action_GroupQueries.insertInto(actionGroups)
        database.domainItemStatus_GroupQueries.insertInto(workOrderStatusGroup)
    }

    /**
     * Writes the case form that carries the card, sort and filter configs, plus one "general"
     * group holding the three attributes offered for sorting and filtering. The form refers to
     * caseMapLayerId, which insertHardcodedMapConfig creates separately.
     */
    private fun insertFormAndAttributeDefinitionForSortingAndFiltering(
        database: ConfigDatabase,
    ) {
        val formDefinition = FormDefinition(
            caseFormDefinitionId,
            "Case Form",
            caseMapLayerId,
            null,
            null,
            toLong(false),
            null,
            "Case Form",
            toLong(false),
            null,
            null,
            CaseCardConfig.config,
            CaseSortConfig.config,
            CaseFilterConfig.config,
            null,
            toLong(false),
            null,
            null,
            null,
            toLong(false),
            null,
            0, null
        )
        // The group id and each attribute id are read from Sequence.nextValStr at build time.
        // Every attribute references this group's _id, so the group must be built before the list.
        val generalGroup = newAttributeDisplayGroup(
            Sequence.nextValStr,
            text(SharedRes.strings.general),
            0L,
            caseFormDefinitionId
        )
        // Each attribute's domain name ("pelnetix_case_status", "pelnetix_case_type") ties its
        // values to that list. dateCreated has no list and is typed as a date.
        val generalAttributes: List<AttributeDefinition> = listOf(
            AttributeDefinitionUtil.sortAndFilterAttribute(
                Sequence.nextValStr,
                generalGroup._id,
                caseFormDefinitionId,
                text(SharedRes.strings.status),
                "caseStatusId",
                "caseStatusId",
                "pelnetix_case_status",
                "FieldTypeInteger",
            ),
            AttributeDefinitionUtil.sortAndFilterAttribute(
                Sequence.nextValStr,
                generalGroup._id,
                caseFormDefinitionId,
                text(SharedRes.strings.template),
                "caseTypeId",
                "caseTypeId",
                "pelnetix_case_type",
                "FieldTypeInteger",
            ),
            AttributeDefinitionUtil.sortAndFilterAttribute(
                Sequence.nextValStr,
                generalGroup._id,
                caseFormDefinitionId,
                text(SharedRes.strings.case_date_created),
                "dateCreated",
                "dateCreated",
                type = "FieldTypeDate",
            )
        )
        // Writes in parent-to-child order: form, then group, then attributes.
        database.formDefinitionQueries.insertInto(formDefinition)
        database.attributeDisplayGroupQueries.insertInto(generalGroup)
        generalAttributes.forEach { database.attributeDefinitionQueries.insertInto(it) }
    }

    /**
     * Writes the case-child form, a "General" group (order 0) with four attributes, an
     * "Attachments" group (order 1) with a photos attribute, and the two-entry child status value
     * list. It runs inside the transaction opened by insertDomainItemClassification.
     */
    private fun insertFormAndAttributeDefinitionForChildDomainItemType(
        database: ConfigDatabase,
    ) {
        val formDefinition = FormDefinition(
            caseChildFormDefinitionId,
            "Case Child Form",
            caseMapLayerId,
            null,
            null,
            toLong(false),
            null,
            "Case Child Form",
            toLong(false),
            null,
            null,
            GISChildDomainItemCardConfig.config,
            CaseChildSortConfig.config,
            CaseChildFilterConfig.config,
            null,
            toLong(false),
            null,
            null,
            null,
            toLong(false),
            null,
            0, null
        )
        // The form is inserted before the groups and attributes that reference
        // caseChildFormDefinitionId.
        database.formDefinitionQueries.insertInto(formDefinition)
        val generalGroup = newAttributeDisplayGroup(
            Sequence.nextValStr, "General", 0L, caseChildFormDefinitionId
        )
        // Geometry, display name, display type and related-item attributes differ only in label,
        // field name, type string and a few flags. Each one takes its own id from
        // Sequence.nextValStr.
        val geometryAttribute = newAttributeDefinition(
            "Geometry",
            false,
            generalGroup._id,
            false,
            "geometry",
            null,
            null,
            null,
            "geometry",
            true,
            true,
            caseChildFormDefinitionId,
            Sequence.nextValStr,
            10,
            false,
            null,
            null,
            null,
            null,
            false,
            0,
            true,
            "FieldTypeGeometry",
            0,
            false,
            true,
            0.0,
            null, false,
        )
        val displayNameAttribute = newAttributeDefinition(
            "Display Name",
            false,
            generalGroup._id,
            false,
            "displayName",
            null,
            null,
            null,
            "displayName",
            true,
            false,
            caseChildFormDefinitionId,
            Sequence.nextValStr,
            10,
            false,
            null,
            null,
            null,
            null,
            false,
            0,
            true,
            "FieldTypeString",
            0,
            false,
            true,
            0.0,
            null, false,
        )
        val displayTypeAttribute = newAttributeDefinition(
            "Display Type",
            false,
            generalGroup._id,
            false,
            "displayType",
            null,
            null,
            null,
            "displayType",
            true,
            false,
            caseChildFormDefinitionId,
            Sequence.nextValStr,
            10,
            false,
            null,
            null,
            null,
            null,
            false,
            0,
            true,
            "FieldTypeString",
            0,
            false,
            true,
            0.0,
            null, false,
        )
        val relatedItemAttribute = newAttributeDefinition(
            "RelatedItemAttribute",
            false,
            generalGroup._id,
            false,
            "relatedItemAttribute",
            null,
            null,
            null,
            "relatedItemAttribute",
            true,
            true,
            caseChildFormDefinitionId,
            Sequence.nextValStr,
            10,
            false,
            null,
            null,
            null,
            null,
            false,
            0,
            true,
            "FieldTypeRelatedItemAttributes",
            0,
            true,
            true,
            0.0,
            null, false,
        )
        val generalAttributes: List<AttributeDefinition> =
            listOf(
                geometryAttribute,
                displayNameAttribute,
                displayTypeAttribute,
                relatedItemAttribute,
            )
        val attachmentsGroup = newAttributeDisplayGroup(
            Sequence.nextValStr,
            "Attachments",
            1L,
            caseChildFormDefinitionId,
        )
        // Built with the AttributeDefinition constructor directly rather than
        // newAttributeDefinition, so its argument order follows the table type, which differs from
        // the helper calls above.
        val photosAttribute = AttributeDefinition(
            true,
            null,
            false,
            attachmentsGroup._id,
            false,
            "Photos",
            null,
            null,
            null,
            "Photos",
            false,
            false,
            caseChildFormDefinitionId,
            Sequence.nextValStr,
            0,
            false,
            null,
            null,
            null,
            null,
            false,
            500,
            true,
            "FieldTypePhotos",
            0,
            true,
            0.0,
            null,
            false, null
        )
        // Value list "pelnetix_case_child_status" has key "-2" for Needs Action and "-1" for
        // Pending, both with string key type.
        val domainValues = listOf(
            DomainValue(
                "pelnetix_case_child_status",
                caseChildStatusNeedsAction,
                "Needs Action",
                null,
                null,
                null,
                FormDefinitionsSync.DomainValueKeyType.STRING.typeId.toLong(),
                1, null, null
            ),
            DomainValue(
                "pelnetix_case_child_status",
                caseChildStatusPending,
                "Pending",
                null,
                null,
                null,
                FormDefinitionsSync.DomainValueKeyType.STRING.typeId.toLong(),
                1, null, null
            ),
        )
        // Value-list rows go in first, then each group followed by its attributes, so every
        // attribute's group row already exists.
        domainValues.forEach { database.domainValueQueries.insertInto(it) }
        database.attributeDisplayGroupQueries.insertInto(generalGroup)
        generalAttributes.forEach { database.attributeDefinitionQueries.insertInto(it) }
        database.attributeDisplayGroupQueries.insertInto(attachmentsGroup)
        database.attributeDefinitionQueries.insertInto(photosAttribute)
    }


    /**
     * Creates the fixed map service, the layer and the per-module selections when the fixed layer
     * is missing or has no service. Example: on the first run no layer is found, existingMapLayer
     * is null, and everything is inserted; on a later run the layer has its service, so the whole
     * block is skipped, including selections for modules linked afterwards.
     */
    private fun insertHardcodedMapConfig() {
        val layer = configDatabase.mapLayerQueries.selectByIds(
            listOf(caseMapLayerId)
        ).executeAsList().firstOrNull()
        val existingMapLayer = layer?.toMapLayerDomainModel()
        if (existingMapLayer?.mapService == null) {
            // The service uses caseMapServiceId with empty strings in its text fields. The layer
            // below points at it by the same id.
            val mapService = MapService(
                caseMapServiceId,
                0,
                true,
                "Case Map Service",
                "",
                "",
                "",
                "",
                null,
                toLong(false),
                toLong(false)
            )
            configDatabase.mapServiceQueries.insertInto(mapService)
            // The layer id is caseMapLayerId, so it matches the layer that both case form
            // definitions refer to and the one that deleteServerMapConfigsIfAny keeps.
            val mapLayer = MapLayer(
                caseMapLayerId,
                caseMapServiceId,
                "Case",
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
                null,
                toLong(false),
                null,
                null,
                null,
            )
            configDatabase.mapLayerQueries.insertInto(mapLayer)
            // Uses safeExecuteAsOneOrNull from DatabaseUtil for the CWC classification. If none is
            // found, the comparison below is against null.
            val pelnetixClassification =
                configDatabase.domainItemClassificationQueries.findByShortCode(ShortCodes.CWC.shortCode)
                    .safeExecuteAsOneOrNull()
            // Collects the module ids whose classification link points at the CWC classification;
            // insertDomainItemClassification creates that link.
            val classificationModules = configDatabase.module_DomainItemClassificationQueries.selectAll()
                .executeAsList()
                .filter { it.domainitemclassification_id == pelnetixClassification?.id }
                .map { it.application_id }
            // Example: with two linked modules and no existing selections, the first gets id "602"
            // and the counter moves to 603, so the second module is checked for and given "603".
            classificationModules.forEach { moduleId ->
                val existingMapLayerSelection = configDatabase.mapLayerSelectionQueries.selectByModuleId(
                    moduleId,
                ).executeAsList().filter { it.id == caseMapLayerSelectionBaseId.toString() }
                // The existence check compares against the counter's current value, not a fixed
                // id, so its result depends on how many selections this process has already
                // inserted.
                if (existingMapLayerSelection.isEmpty()) {
                    val mapLayerSelection = MapLayerSelection(
                        caseMapLayerSelectionBaseId.toString(),
                        toLong(true),
                        0,
                        text(SharedRes.strings.case_title),
                        moduleId,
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
                        ""
                    )
                    // Incremented before the insert, which uses the id string already captured in
                    // mapLayerSelection.
                    caseMapLayerSelectionBaseId++
                    configDatabase.mapLayerSelectionQueries.insertInto(mapLayerSelection)
                }
            }
        }
    }
}
