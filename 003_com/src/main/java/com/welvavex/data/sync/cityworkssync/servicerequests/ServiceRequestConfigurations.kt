/*
 * Seeds the configuration database with the fixed rows that service requests need, and extends
 * them during sync. The first-time path writes, in one transaction, the parent and child
 * classifications, their form definitions, display groups and attribute definitions, the domain
 * item types, the child's status, actions and group links, and the application links.
 * insertMapConfig adds a map service, a layer and one layer selection per linked module. Those
 * selections are only found once the classification exists, so the classification insert has to
 * run first. During sync, insertDisplayGroupAndAttributes builds display groups, attribute
 * definitions and relationships for each template in memory. It checks them against the config
 * cache and writes them together at the end. The fixed ids and the selection counter live in the
 * companion object, so every instance shares them.
 */
package com.welvavex.data.sync.cityworkssync.servicerequests

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.ConfigDatabaseUtil
import com.welvavex.data.ConfigDatabaseUtil.deleteAttributeDefinitionAndRelationshipByIds
import com.welvavex.data.ConfigDatabaseUtil.deleteCostRelatedRelationships
import com.welvavex.data.ConfigDatabaseUtil.insertApplicationDomainItemType
import com.welvavex.data.ConfigDatabaseUtil.insertAttributeDefinitions
import com.welvavex.data.ConfigDatabaseUtil.insertAttributeDisplayGroup
import com.welvavex.data.ConfigDatabaseUtil.insertRelationShip
import com.welvavex.data.ConfigDatabaseUtil.insertServiceRequestProblemNodes
import com.welvavex.data.DatabaseUtil
import com.welvavex.data.Sequence
import com.welvavex.data.createDomainItemType
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.PelnetixClassifications
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.attributedefinition.newAttributeDefinition
import com.welvavex.data.repository.domainitem.DomainItemStatusGroupData
import com.welvavex.data.repository.domainitem.DomainItemUtil
import com.welvavex.data.repository.domainitem.SortConfig
import com.welvavex.data.repository.map.toMapLayerDomainModel
import com.welvavex.data.repository.newAttributeDisplayGroup
import com.welvavex.data.repository.util.configJson
import com.welvavex.data.repository.util.json
import com.welvavex.data.repository.util.toLong
import com.welvavex.data.sync.cityworkssync.CommonConfigSyncInterface
import com.welvavex.data.sync.cityworkssync.CostJobData
import com.welvavex.data.sync.cityworkssync.DisplayCode
import com.welvavex.data.sync.cityworkssync.ServiceRequestAllAttributes
import com.welvavex.data.sync.cityworkssync.ShortCodes
import com.welvavex.data.sync.cityworkssync.UniversalCustomFieldsConfig
import com.welvavex.data.sync.cityworkssync.common.CardConfigData
import com.welvavex.data.sync.cityworkssync.inspections.InspectionConfigurations
import com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig.GISChildDomainItemCardConfig
import com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig.QuickActionsChildDomainItemConfig
import com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig.QuickActionsDomainItemConfig
import com.welvavex.data.sync.cityworkssync.servicerequests.filtersortandcardconfig.ServiceRequestCardConfig
import com.welvavex.data.sync.cityworkssync.servicerequests.filtersortandcardconfig.ServiceRequestChildFilterConfig
import com.welvavex.data.sync.cityworkssync.servicerequests.filtersortandcardconfig.ServiceRequestChildSortConfig
import com.welvavex.data.sync.cityworkssync.servicerequests.filtersortandcardconfig.ServiceRequestFilterConfig
import com.welvavex.data.sync.cityworkssync.servicerequests.filtersortandcardconfig.ServiceRequestSortConfig
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderConfigurations
import com.welvavex.data.sync.cityworkssync.PELNETIX_APP_SHORT_CODE
import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import com.welvavex.kmp.pelnetix.api.models.CWFieldBase
import com.welvavex.kmp.pelnetix.api.models.ProblemNode
import com.welvavex.kmp.pelnetix.api.models.crew.EmployeeBase
import com.welvavex.kmp.pelnetix.api.models.crew.EquipmentBase
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.info
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import tables.action.Action
import tables.action.Action_Group
import tables.apps.Application
import tables.apps.Application_DomainItemType
import tables.apps.Module_DomainItemClassification
import tables.pelnetix.CWServiceRequestTemplate
import tables.domain.DomainItemClassification
import tables.domain.Relationship
import tables.forms.AttributeDisplayGroup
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
 * Seeds the fixed configuration rows for Pelnetix service requests: classifications, form and
 * attribute definitions, domain item types, actions, map layer and selections. It also builds
 * per-template attribute display groups during sync.
 */
class ServiceRequestConfigurations(
    private val configCache: ConfigCacheInterface,
    private val commonConfigSyncHelper: CommonConfigSyncInterface,
    private val credentialsService: CredentialsServiceInterface
) : ServiceRequestConfigurationsInterface, DbClient {
    /**
     * Resolved lazily through injectDB and used only by the map methods; the other insert methods
     * write to the ConfigDatabase they are given as a parameter.
     */
    private val configDatabase: ConfigDatabase by injectDB()

    /**
     * Fixed ids shared by all instances; most are var, so anything can reassign them, and
     * serviceRequestMapLayerSelectionBaseId is changed at runtime by insertHardcodedMapConfig.
     */
    companion object {
        // Primary key of the parent domain item type; the same string goes into the
        // Application_DomainItemType link row.
        var serviceRequestDomainTypeId = "-5013"
        // Primary key of the parent classification; configureMapLayerPrerequisites queries module
        // links by this fixed value rather than by the row it finds.
        var serviceRequestClassificationId = "-5000"
        // Shared by the parent form definition, its attribute definitions and display group, the
        // parent domain item type and its FormDefinitionDomainItemStatusType row, so these ids
        // must stay equal across all of them.
        var serviceRequestClassificationFormDefinitionId = "-5001"
        // Primary key of the child classification; it is passed into
        // insertServiceRequestChildDomainItemType as the type's classification.
        var serviceRequestChildClassificationId = "-5010"
        // Form definition id used by the child form, its two display groups, all six of its
        // attribute definitions and the child domain item type.
        var serviceRequestChildFormDefinitionId = "-5011"
        // Key of the child domain item type and of all four DomainItemType_Action rows inserted
        // for it.
        var serviceRequestChildDomainItemTypeId = "-5012"
        // Id of the edit Action row; it is referenced again by a DomainItemType_Action link and an
        // Action_Group link, so all three must agree.
        val assetEditActionId = "-5214"
        // Id of the create-related action; like the edit action it appears in the Action row, a
        // type-action link and an action-group link.
        val assetCreateRelatedServiceRequestActionId = "-5213"
        // Used both as the DomainItemStatus primary key and in the DomainItemStatus_Group row that
        // links it to a status group.
        val assetCreateRelatedServiceRequestStatusId = "5203"
        // The map layer row stores this id as its map service, so the two inserts in
        // insertHardcodedMapConfig are linked through it.
        var serviceRequestMapServiceId = "300"
        // Both form definitions store this layer id, and insertHardcodedMapConfig checks for a
        // layer with this id before inserting anything.
        var serviceRequestMapLayerId = "301"
        // Next map layer selection id, as an Int that is turned into a string for each row; after
        // an insert it goes up by one, so two modules without a selection get "302" and then
        // "303".
        var serviceRequestMapLayerSelectionBaseId = 302
        // Set by configureMapLayerPrerequisites to the application ids linked to the
        // classification with id serviceRequestClassificationId.
        var classificationModules = listOf<String>()

        val startStatusId = "101"
    }

    /**
     * Runs only when no classification with the CWSR short code exists. Everything after the guard
     * happens inside one outer transaction, so if any insert throws, all of it rolls back and the
     * next call tries again.
     */
    override fun insertServiceRequestDomainItemClassification(database: ConfigDatabase) {
        // If no module application matches the app short code, applicationId falls back to "-1",
        // and the module and application link rows are still written with that value.
        val pelnetixApplication: Application? = DatabaseUtil.safeExecuteAsOneOrNull(
            database.applicationQueries.findModuleApplication(PELNETIX_APP_SHORT_CODE)
        )
        val applicationId = pelnetixApplication?.id ?: "-1"

        val serviceRequestClassification: DomainItemClassification? =
            DatabaseUtil.safeExecuteAsOneOrNull(
                database.domainItemClassificationQueries.findByShortCode(
                    ShortCodes.CWSR.shortCode
                )
            )

        // The CWSR classification row serves as the marker that all rows below already exist, so a
        // second call writes nothing.
        if (serviceRequestClassification != null) return

        info("Inserting Pelnetix serviceRequest classification and related config")
        database.transaction {
            // Writes the parent form definition, its General group and its attribute definitions
            // before the classification that refers to that form definition id.
            insertFormAndAttributeDefinitionForServiceRequestDomainItemType(database)

            // The parent takes the CWSR short code, which the guard above and both map methods
            // look up.
            val serviceRequestClassification = DomainItemClassification(
                PelnetixClassifications.SERVICE_REQUEST.value,
                serviceRequestClassificationFormDefinitionId,
                null,
                serviceRequestClassificationId,
                true,
                null,
                ShortCodes.CWSR.shortCode,
                null,
                "CATEGORY_TYPE - SOFT",
                DisplayCode.SERVICE_REQUEST.displayCode(),
                QuickActionsDomainItemConfig.config,
                false
            )

            // The child puts the literal "WOC" in the two places where the parent has its short
            // code and display code.
            val serviceRequestChildClassification = DomainItemClassification(
                PelnetixClassifications.SERVICE_REQUEST_CHILD.value,
                serviceRequestChildFormDefinitionId,
                null,
                serviceRequestChildClassificationId,
                false,
                null,
                "WOC",
                null,
                null,
                "WOC",
                QuickActionsChildDomainItemConfig.config,
                false
            )
            // Writes the child domain item type along with its status, actions, type-action links
            // and group links, and returns the type object.
            val serviceRequestChildDomainItemType =
                insertServiceRequestChildDomainItemType(database, serviceRequestChildClassification.id)

            // Links the module application, or "-1" if none was found, to the parent
            // classification.
            val applicationClassification = Module_DomainItemClassification(
                applicationId,
                serviceRequestClassification.id,
                4L
            )

            // Initial status and application are both "-1". The form definition and classification
            // ids tie this type to the rows written above.
            val serviceRequestDomainItemType = createDomainItemType(
                _id = serviceRequestDomainTypeId,
                description = "Pelnetix serviceRequest type",
                initialstatus_id = "-1",
                application_id = "-1",
                formdefinition = serviceRequestClassificationFormDefinitionId,
                domain_item_classification_id = serviceRequestClassificationId
            )

            // The link row records the current user id from the credentials service.
            val applicationDomainItemType = Application_DomainItemType(
                applicationId,
                serviceRequestDomainTypeId,
                credentialsService.getUserId(),
                true
            )

            // A nested transaction on the classification queries, inside the outer one, that
            // inserts the parent and child classifications together.
            database.domainItemClassificationQueries.transaction {
                database.domainItemClassificationQueries.insertInto(serviceRequestClassification)
                database.domainItemClassificationQueries.insertInto(serviceRequestChildClassification)
            }

            // Writes the child form definition, its General and Attachments groups, and their
            // attribute definitions.
            insertFormAndAttributeDefinitionForChildDomainItemType(database)

            database.module_DomainItemClassificationQueries.insertInto(
                applicationClassification
            )

            database.domainItemTypeQueries.transaction {
                database.domainItemTypeQueries.insertInto(serviceRequestChildDomainItemType)
                database.domainItemTypeQueries.insertInto(serviceRequestDomainItemType)

                // Deleting the type/form pair before inserting it leaves exactly one
                // FormDefinitionDomainItemStatusType row for it, even if one was already there.
                database.formDefinitionDomainItemStatusTypeQueries.deleteByDomainItemTypeAndFormDefinitionId(
                    serviceRequestDomainItemType._id,
                    serviceRequestDomainItemType.formdefinition!!
                )

                database.formDefinitionDomainItemStatusTypeQueries.insertInto(
                    FormDefinitionDomainItemStatusType(
                        serviceRequestDomainItemType.formdefinition!!,
                        null,
                        serviceRequestDomainItemType._id,
                        true
                    )
                )
            }

            // The application-to-type link is written last, through the ConfigDatabaseUtil
            // extension, which takes a list.
            database.insertApplicationDomainItemType(
                listOf(applicationDomainItemType)
            )
        }
    }

    /**
     * Builds the parent form definition with its card, sort and filter configs. The sort config is
     * wrapped in SortConfig and JSON-encoded with configJson; the card and filter configs are
     * passed as they are.
     */
    private fun insertFormAndAttributeDefinitionForServiceRequestDomainItemType(
        configDatabase: ConfigDatabase
    ) {
        val formDefinition = FormDefinition(
            serviceRequestClassificationFormDefinitionId,
            "CserviceRequest Form",
            serviceRequestMapLayerId,
            null,
            null,
            false.toLong(),
            null,
            "CserviceRequest Form",
            false.toLong(),
            null,
            null,
            ServiceRequestCardConfig.config,
            configJson.encodeToString(
                SortConfig.serializer(),
                SortConfig(
                    ServiceRequestSortConfig.config.sortableAttributes
                )
            ),
            ServiceRequestFilterConfig.config,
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
        // The form row is written before its display group and attribute definitions that point at
        // it.
        configDatabase.formDefinitionQueries.insertInto(formDefinition)

        // The group id comes from Sequence.nextValStr, and each attribute below stores that id,
        // which places all eight of them in this one group.
        val generalAttributeDisplayGroup = newAttributeDisplayGroup(
            _id = Sequence.nextValStr,
            description = "General",
            sortorder = 0L,
            formdefinition = serviceRequestClassificationFormDefinitionId
        )
        // The column name comes from DomainItemUtil.Property.workOrderStatus, and the value "-1"
        // sits in the same slot where the date attribute below has "now".
        val statusAttribute = newAttributeDefinition(
            text(SharedRes.strings.status), false, generalAttributeDisplayGroup._id, false,
            DomainItemUtil.Property.workOrderStatus.columnName(), null, "-1", null,
            DomainItemUtil.Property.workOrderStatus.columnName(), true, true,
            serviceRequestClassificationFormDefinitionId, Sequence.nextValStr, 10L, false, null, null, null,
            "city_works_service_request_status", false, 0L, true, "FieldTypeString", 0L, true, true, 0.0, null,
            false
        )
        // Status, priority and template are the only parent attributes that carry a lookup string
        // in this slot; the others pass null there.
        val priorityAttribute = newAttributeDefinition(
            text(SharedRes.strings.priority), false, generalAttributeDisplayGroup._id, false,
            "priority", null, null, null, "priority", true, true,
            serviceRequestClassificationFormDefinitionId, Sequence.nextValStr, 10L, false, null, null, null,
            "cw_ct_apriorit", false, 3L, true, "FieldTypeString", 0L, true, true, 0.0, null, false
        )
        // Labelled with the template string, stored under the column "workOrderType", and typed
        // FieldTypeInteger.
        val description = newAttributeDefinition(
            text(SharedRes.strings.template), false, generalAttributeDisplayGroup._id, false,
            "workOrderType", null, null, null, text(SharedRes.strings.template), true, true,
            serviceRequestClassificationFormDefinitionId, Sequence.nextValStr, 10L, false, null, null, null,
            "sr_work_order_type", false, 4L, true, "FieldTypeInteger", 0L, true, true, 0.0, null, false
        )
        // Stored under the column "requestId" and typed FieldTypeInteger.
        val serviceRequestNameAttribute = newAttributeDefinition(
            text(SharedRes.strings.service_request), false, generalAttributeDisplayGroup._id, false,
            "requestId", null, null, null, "requestId", true, true,
            serviceRequestClassificationFormDefinitionId, Sequence.nextValStr, 10L, false, null, null, null,
            null, false, 5L, true, "FieldTypeInteger", 0L, true, true, 0.0, null, false
        )
        // A FieldTypeDate attribute with "now" in the slot that holds "-1" for status.
        val prjCompletedDateAttribute = newAttributeDefinition(
            text(SharedRes.strings.projected_complete), false, generalAttributeDisplayGroup._id, false,
            "prjCompleteDate", null, "now", null, "prjCompleteDate", true, true,
            serviceRequestClassificationFormDefinitionId, Sequence.nextValStr, 10L, false, null, null, null,
            null, false, 2L, true, "FieldTypeDate", 0L, true, true, 0.0, null, false
        )

        val facilityIdAttribute = newAttributeDefinition(
            text(SharedRes.strings.facility_id), false, generalAttributeDisplayGroup._id, false,
            "facility_Id", null, null, null, "facility_Id", true, true,
            serviceRequestClassificationFormDefinitionId, Sequence.nextValStr, 10L, false, null, null, null,
            null, false, 0L, true, "FieldTypeString", 0L, true, true, 0.0, null, false
        )

        val levelIdAttribute = newAttributeDefinition(
            text(SharedRes.strings.level_id), false, generalAttributeDisplayGroup._id, false,
            "level_Id", null, null, null, "level_Id", true, true,
            serviceRequestClassificationFormDefinitionId, Sequence.nextValStr, 10L, false, null, null, null,
            null, false, 0L, true, "FieldTypeString", 0L, true, true, 0.0, null, false
        )

        // A FieldTypeDouble column named "__distance". Unlike its seven siblings, it passes false
        // in one of the flags after the type string.
        val distanceAttribute = newAttributeDefinition(
            text(SharedRes.strings.distance), false, generalAttributeDisplayGroup._id, false,
            "__distance", null, null, null, "__distance", true, true,
            serviceRequestClassificationFormDefinitionId, Sequence.nextValStr, 10L, false, null, null, null,
            null, false, 3L, true, "FieldTypeDouble", 0L, false, true, 0.0, null, false
        )

        // The list order is the insert order; it has nothing to do with the numbers passed to each
        // definition.
        val generalAttributes = listOf(
            statusAttribute, priorityAttribute, description,
            prjCompletedDateAttribute, serviceRequestNameAttribute,
            facilityIdAttribute, levelIdAttribute, distanceAttribute
        )

        // The group row goes in first. The definitions that reference it go in inside a nested
        // transaction within the caller's outer one.
        configDatabase.attributeDisplayGroupQueries.insertInto(generalAttributeDisplayGroup)
        configDatabase.transaction {
            generalAttributes.forEach {
                configDatabase.attributeDefinitionQueries.insertInto(it)
            }
        }
    }

    /**
     * Unlike the parent form, the child form gets two display groups: General, with five
     * attributes, and Attachments, with a photo list.
     */
    private fun insertFormAndAttributeDefinitionForChildDomainItemType(
        configDatabase: ConfigDatabase
    ) {
        // The child's sort config is passed as it stands, without the SortConfig wrapping used for
        // the parent, and the card config comes from GISChildDomainItemCardConfig.
        val formDefinition = FormDefinition(
            serviceRequestChildFormDefinitionId,
            "ServiceRequest Child Form",
            serviceRequestMapLayerId,
            null,
            null,
            false.toLong(),
            null,
            "ServiceRequest Child Form",
            false.toLong(),
            null,
            null,
            GISChildDomainItemCardConfig.config,
            ServiceRequestChildSortConfig.config,
            ServiceRequestChildFilterConfig.config,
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

        // sortorder 0 here and 1 for Attachments below gives the two groups of this form distinct
        // sort values.
        val generalAttributeDisplayGroup = newAttributeDisplayGroup(
            _id = Sequence.nextValStr,
            description = "General",
            sortorder = 0L,
            formdefinition = serviceRequestChildFormDefinitionId
        )

        // Geometry attribute typed FieldTypeGeometry; like every child attribute, it takes a fresh
        // Sequence id and the child form definition id.
        val geometryAttribute = newAttributeDefinition(
            "Geometry", false, generalAttributeDisplayGroup._id, false,
            "geometry", null, null, null, "geometry", true, true,
            serviceRequestChildFormDefinitionId, Sequence.nextValStr, 10L, false, null, null, null,
            null, false, 0L, true, "FieldTypeGeometry", 0L, false, true, 0.0, null, false
        )
        // The same status column as on the parent form, with its own lookup string. Two of the
        // flags after the column name are false here but true on the parent.
        val statusAttribute = newAttributeDefinition(
            text(SharedRes.strings.status), false, generalAttributeDisplayGroup._id, false,
            DomainItemUtil.Property.workOrderStatus.columnName(), null, "-1", null,
            DomainItemUtil.Property.workOrderStatus.columnName(), false, false,
            serviceRequestChildFormDefinitionId, Sequence.nextValStr, 10L, false, null, null, null,
            "city_works_child_service_request_status", false, 0L, true, "FieldTypeString", 0L, false, true, 0.0,
            null, false
        )
        val displayNameAttribute = newAttributeDefinition(
            "Display Name", false, generalAttributeDisplayGroup._id, false,
            "displayName", null, null, null, "displayName", true, false,
            serviceRequestChildFormDefinitionId, Sequence.nextValStr, 10L, false, null, null, null,
            null, false, 0L, true, "FieldTypeString", 0L, false, true, 0.0, null, false
        )
        val displayTypeAttribute = newAttributeDefinition(
            "Display Type", false, generalAttributeDisplayGroup._id, false,
            "displayType", null, null, null, "displayType", true, false,
            serviceRequestChildFormDefinitionId, Sequence.nextValStr, 10L, false, null, null, null,
            null, false, 0L, true, "FieldTypeString", 0L, false, true, 0.0, null, false
        )
        // Typed FieldTypeRelatedItemAttributes, under the column "relatedItemAttribute".
        val relatedItemAttribute = newAttributeDefinition(
            "RelatedItemAttribute", false, generalAttributeDisplayGroup._id, false,
            "relatedItemAttribute", null, null, null, "relatedItemAttribute", true, true,
            serviceRequestChildFormDefinitionId, Sequence.nextValStr, 10L, false, null, null, null,
            null, false, 0L, true, "FieldTypeRelatedItemAttributes", 0L, true, true, 0.0, null, false
        )
        // The description is the localized attachments string, so it changes with the resource
        // text.
        val attachmentsAttributeDisplayGroup = newAttributeDisplayGroup(
            _id = Sequence.nextValStr,
            description = text(SharedRes.strings.attachments),
            sortorder = 1L,
            formdefinition = serviceRequestChildFormDefinitionId
        )

        // The config slot holds a default AttributeDefinitionData.Config encoded with json. The
        // type is FieldTypePhotos, with "list" and 500L in their slots.
        val photoAttributeList = newAttributeDefinition(
            null, false, attachmentsAttributeDisplayGroup._id, false,
            "Photos",
            json.encodeToString(
                AttributeDefinitionData.Config.serializer(),
                AttributeDefinitionData.Config()
            ),
            null, null, "Photos", false, false,
            serviceRequestChildFormDefinitionId, Sequence.nextValStr, 0L, false, null, null, "list",
            null, false, 500L, true, "FieldTypePhotos", 0L, true, true, 0.0, null, false
        )

        val generalAttributes = listOf(
            geometryAttribute, displayNameAttribute, displayTypeAttribute,
            relatedItemAttribute, statusAttribute
        )

        configDatabase.attributeDisplayGroupQueries.insertInto(generalAttributeDisplayGroup)
        // The child form definition row is written here, after the General group row, whereas the
        // parent form is written before its group.
        configDatabase.formDefinitionQueries.insertInto(formDefinition)
        configDatabase.attributeDisplayGroupQueries.insertInto(
            generalAttributeDisplayGroup
        )
        // These definitions are inserted without their own transaction and depend on the caller's
        // outer transaction for atomicity.
        generalAttributes.forEach {
            configDatabase.attributeDefinitionQueries.insertInto(it)
        }
        configDatabase.attributeDisplayGroupQueries.insertInto(
            attachmentsAttributeDisplayGroup
        )
        // The photo attribute goes in after the Attachments group that it references.
        configDatabase.attributeDefinitionQueries.insertInto(photoAttributeList)
    }

    /**
     * Writes the child domain item type and the rows it needs: one status, two actions, four
     * type-action links, two action-group links and one status-group link. It returns the type to
     * the caller.
     */
    private fun insertServiceRequestChildDomainItemType(
        configDatabase: ConfigDatabase,
        serviceRequestChildClassificationId: String
    ): DomainItemType {
        val serviceRequestDomainItemType = createDomainItemType(
            _id = serviceRequestChildDomainItemTypeId,
            description = "ServiceRequestChildDomainItemType",
            initialstatus_id = "-1",
            application_id = "-1",
            formdefinition = serviceRequestChildFormDefinitionId,
            domain_item_classification_id = serviceRequestChildClassificationId
        )

        configDatabase.domainItemTypeQueries.insertInto(
            serviceRequestDomainItemType
        )

        // As for the parent type, a delete followed by an insert keeps one
        // FormDefinitionDomainItemStatusType row per type/form pair.
        configDatabase.formDefinitionDomainItemStatusTypeQueries.deleteByDomainItemTypeAndFormDefinitionId(
            serviceRequestDomainItemType._id,
            serviceRequestDomainItemType.formdefinition!!
        )

        configDatabase.formDefinitionDomainItemStatusTypeQueries.insertInto(
            FormDefinitionDomainItemStatusType(
                serviceRequestDomainItemType.formdefinition!!,
                null,
                serviceRequestDomainItemType._id,
                true
            )
        )

        // This status row is the one that the status group below refers to.
        val childWorkOrderStatusList = listOf(
            DomainItemStatus(
                assetCreateRelatedServiceRequestStatusId,
                text(SharedRes.strings.create_related_sr),
                true
            )
        )

        // Two Action rows, edit and create-related. They differ in label fields, in the 1L and 5L
        // values, and in the "RelatedDomainItemType" string that only the second has.
        val childAssetActionList = listOf(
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
                false
            ),
            Action(
                assetCreateRelatedServiceRequestActionId,
                text(SharedRes.strings.create_related_sr),
                null,
                false,
                null,
                null,
                5L,
                "RelatedDomainItemType",
                false,
                false,
                false,
                false
            )
        )

        // All four links use status "-1". Two of them point at action ids from
        // WorkOrderConfigurations and InspectionConfigurations, whose Action rows this method does
        // not insert.
        val serviceRequestTypeStatusActionList = listOf(
            DomainItemType_Action(
                serviceRequestChildDomainItemTypeId,
                "-1",
                assetEditActionId
            ),
            DomainItemType_Action(
                serviceRequestChildDomainItemTypeId,
                "-1",
                WorkOrderConfigurations.assetCreateRelatedWorkOrderActionId
            ),
            DomainItemType_Action(
                serviceRequestChildDomainItemTypeId,
                "-1",
                InspectionConfigurations.assetCreateRelatedInspectionActionId
            ),
            DomainItemType_Action(
                serviceRequestChildDomainItemTypeId,
                "-1",
                assetCreateRelatedServiceRequestActionId
            )
        )

        // Both actions inserted above are placed in group "2".
        val actionGroupList = listOf(
            Action_Group(
                assetCreateRelatedServiceRequestActionId,
                "2"
            ),
            Action_Group(
                assetEditActionId,
                "2"
            )
        )

        // Links the create-related status to the FIELD_RELEVANT status group.
        val serviceRequestStatusGroupList = listOf(
            DomainItemStatus_Group(
                assetCreateRelatedServiceRequestStatusId,
                DomainItemStatusGroupData.Name.FIELD_RELEVANT.id
            )
        )

        // Each row is inserted in its own nested transaction on its queries object, inside
        // whatever transaction the caller holds.
        childWorkOrderStatusList.forEach {
            configDatabase.domainItemStatusQueries.transaction {
                configDatabase.domainItemStatusQueries.insertInto(it)
            }
        }

        childAssetActionList.forEach {
            configDatabase.actionQueries.transaction {
                configDatabase.actionQueries.insertInto(it)
            }
        }

        serviceRequestTypeStatusActionList.forEach {
            configDatabase.domainItemType_ActionQueries.transaction {
                configDatabase.domainItemType_ActionQueries.insertInto(it)
            }
        }

        actionGroupList.forEach {
            configDatabase.action_GroupQueries.transaction {
                configDatabase.action_GroupQueries.insertInto(it)
            }
        }

        serviceRequestStatusGroupList.forEach {
            configDatabase.domainItemStatus_GroupQueries.transaction {
                configDatabase.domainItemStatus_GroupQueries.insertInto(it)
            }
        }

        // Returned so that insertServiceRequestDomainItemClassification can refer to the same
        // type's ids.
        return serviceRequestDomainItemType
    }

    /**
     * Writes the map service, the layer and the module selections only when no layer with
     * serviceRequestMapLayerId exists or that layer maps to no map service. Otherwise it does
     * nothing.
     */
    private fun insertHardcodedMapConfig() {
        val mapLayerList = configDatabase.mapLayerQueries.selectByIds(listOf(serviceRequestMapLayerId))
            .executeAsList()
        // Only the first matching layer is converted; an empty result gives null, and the block
        // below runs.
        val serviceRequestMapLayerDomainModel = mapLayerList.firstOrNull()?.toMapLayerDomainModel()

        if (serviceRequestMapLayerDomainModel?.mapService == null) {
            // Map service row with a fixed id, empty strings for its text fields and both trailing
            // flags off.
            val mapService = MapService(
                serviceRequestMapServiceId,
                0L,
                true,
                "Service Request Map Service",
                "",
                "",
                "",
                "",
                null,
                false.toLong(),
                false.toLong()
            )
            configDatabase.mapServiceQueries.insertInto(mapService)

            // The layer stores serviceRequestMapServiceId, which links it to the service inserted
            // just above.
            val mapLayer = MapLayer(
                serviceRequestMapLayerId,
                serviceRequestMapServiceId,
                "Service Request",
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
                null)
            configDatabase.mapLayerQueries.insertInto(mapLayer)

            // If the classification is missing, the filter below compares against null, so only
            // link rows with no classification id would match.
            val serviceRequestClassification: DomainItemClassification? =
                DatabaseUtil.safeExecuteAsOneOrNull(
                    configDatabase.domainItemClassificationQueries.findByShortCode(
                        ShortCodes.CWSR.shortCode
                    )
                )

            // update map layer selection
            val classificationModules = configDatabase.module_DomainItemClassificationQueries
                .selectAll().executeAsList().filter { it.domainitemclassification_id == serviceRequestClassification?.id }.map { it.application_id }

            // For each application id linked to the classification, a selection is added unless
            // that module already has one whose id equals the current counter value.
            classificationModules.forEach { moduleId ->
                val existingMapLayerSelectionModule =
                    configDatabase.mapLayerSelectionQueries.selectByModuleId(moduleId).executeAsList()
                        .filter { it.id == serviceRequestMapLayerSelectionBaseId.toString() }
                if (existingMapLayerSelectionModule.isEmpty()) {
                    val mapLayerSelectionWO = MapLayerSelection(
                        serviceRequestMapLayerSelectionBaseId.toString(),
                        true.toLong(),
                        0L,
                        text(SharedRes.strings.service_request),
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
                    // The counter goes up only after a real insert. If modules A and B both lack a
                    // selection, A gets "302", B gets "303", and the counter ends at 304.
                    serviceRequestMapLayerSelectionBaseId += 1
                    configDatabase.mapLayerSelectionQueries.insertInto(mapLayerSelectionWO)
                }
            }
        }
    }

    /**
     * The prerequisites step runs first and refreshes the companion classificationModules before
     * the map rows are checked.
     */
    override fun insertMapConfig() {
        configureMapLayerPrerequisites() // for map layers
        insertHardcodedMapConfig()
    }

    /**
     * Wraps the ConfigDatabaseUtil insert in one transaction, so the whole list of problem nodes
     * is written or none of it is.
     */
    override fun insertServiceRequestProblemNodes(
        configDatabase: ConfigDatabase,
        problemNodes: List<ProblemNode>
    ) {
        configDatabase.transaction {
            configDatabase.insertServiceRequestProblemNodes(
                problemNodes
            )
        }
    }

    /**
     * Updates the companion classificationModules only when the CWSR classification exists;
     * otherwise the previous value stays as it was.
     */
    private fun configureMapLayerPrerequisites() {
        val serviceRequestClassification: DomainItemClassification? =
            DatabaseUtil.safeExecuteAsOneOrNull(
                configDatabase.domainItemClassificationQueries.findByShortCode(ShortCodes.CWSR.shortCode)
            )

        if (serviceRequestClassification != null) {
            classificationModules =
                configDatabase.module_DomainItemClassificationQueries.findModuleDomainItemClassificationById(
                    serviceRequestClassificationId
                ).executeAsList().map { it.application_id }
        }
    }

    /**
     * Builds rows for every template first and writes nothing to them until the single transaction
     * at the end. The only earlier writes are the per-template deletions of extra attributes.
     */
    override fun insertDisplayGroupAndAttributes(
        database: ConfigDatabase,
        templateBases: List<CWServiceRequestTemplate>,
        crewEmployees: Map<Int, List<EmployeeBase>>,
        isEmptyAccountDomains: Boolean,
        universalCustomFieldList: List<CWFieldBase>,
        crewEquipments: Map<Int, List<EquipmentBase>>,
        costJobData: CostJobData?
    ) {
        val displayGroups = mutableListOf<AttributeDisplayGroup>()
        val attributeDefinitionList = mutableListOf<AttributeDefinitionData>()
        val relationships = mutableListOf<Relationship>()

        // Each template's domainItemTypeId is used as the form definition id for every lookup and
        // row below.
        templateBases.forEach { pelnetixTemplate ->
            val formDefId: String = pelnetixTemplate.domainItemTypeId
            // The cache check asks whether this form already has all ServiceRequestAllAttributes
            // names. If it does, the template takes the else branch and only crew relationships
            // are rebuilt.
            if (!configCache.isFormAttributeExists(formDefId, ServiceRequestAllAttributes.entries.map { it.name })) {
                // The template priority is passed in along with the form id; the result pairs each
                // display group with a map of attribute lists.
                val displayGroupsAndAttributes =
                    ServiceRequestAttributeDefinitions.createDisplayGroupsAndAttributes(
                        formDefId, pelnetixTemplate.priority
                    )
                // groupAttributes maps to lists, and flattening gives one list for the group; var
                // lets the Costs branch swap in a changed list.
                displayGroupsAndAttributes.forEach { (displayGroup, groupAttributes) ->
                    var attributeDefinitions = groupAttributes.values.flatten()

                    // The group is recognized by comparing its description with the localized
                    // costs string, so both sides must come from the same text resource.
                    if (displayGroup.description == text(SharedRes.strings.costs)) {
                        // associateBy keys the attributes by column name; if two attributes share
                        // a column name, the later one wins.
                        relationships.addAll(
                            commonConfigSyncHelper.createCrewRelationShip(
                                attributeDefinitions.associateBy(
                                    AttributeDefinitionData::columnName
                                ),
                                crewEmployees,
                                crewEquipments
                            )
                        )

                        // Runs only when costJobData is non-null and has dynamic cost enabled; a
                        // null costJobData skips it.
                        if (costJobData?.isDynamicCostEnabled == true) {
                            relationships.addAll(
                                commonConfigSyncHelper.createEmployeeCostCodeRelationShip(
                                    attributeDefinitions.associateBy(
                                        AttributeDefinitionData::columnName
                                    ),
                                    crewEmployees,
                                    costJobData
                                )
                            )
                        }
                        // When there are no account domains, the group's list is replaced by the
                        // one disableAccountAttribute returns before it is collected.
                        if (isEmptyAccountDomains) {
                            attributeDefinitions =
                                commonConfigSyncHelper.disableAccountAttribute(
                                    attributeDefinitions
                                )
                        }
                    }

                    if (displayGroup.description == text(SharedRes.strings.general)) {
                        // creating relationship between investigation and investigationDate attribute
                        val attribute = attributeDefinitions.filter {
                            it.columnName == "investigation" ||
                                it.columnName == "investigationDate"
                        }.associateBy(AttributeDefinitionData::columnName)
                        // Runs when at least one of the two columns is present; the ids are passed
                        // as strings.
                        if (attribute.isNotEmpty()) {
                            // creating relationships
                            val relationshipInvestigation =
                                attribute["investigation"]
                            val relationshipInvestigationDate =
                                attribute["investigationDate"]

                            relationships.add(
                                commonConfigSyncHelper.createInvestigationRelationShip(
                                    relationshipInvestigation?.id.toString(),
                                    relationshipInvestigationDate?.id.toString()
                                )
                            )
                        }
                    }

                    // Every group from the builder is collected, including ones that needed no
                    // relationships.
                    displayGroups.add(displayGroup)
                    attributeDefinitionList.addAll(attributeDefinitions)
                }
            } else {
                // attributes already exist: only create crew relationships from the cached attributes
                val attributeDefinitionsMap =
                    configCache.formDefinitionAttributeDefinitionsCache[formDefId] ?: emptyMap()
                // Without a cache entry for this form, the map is empty and the crew relationships
                // are built from nothing.
                relationships.addAll(
                    commonConfigSyncHelper.createCrewRelationShip(
                        attributeDefinitionsMap,
                        crewEmployees,
                        crewEquipments
                    )
                )
            }

            // Runs for every template on both branches. It deletes straight away, outside the
            // final transaction, and uses the cached attributes for the form.
            deleteLocalUniversalCustomFieldAttributes(database, formDefId)

            // Only universal custom fields whose tableName is "REQUEST" apply to service requests.
            val filteredUniversalCustomField: List<CWFieldBase> =
                universalCustomFieldList.filter { it.tableName == "REQUEST" }
            // The form's display groups are read back after the deletion above and handed to the
            // universal custom field builder.
            val displayGroupList = database.attributeDisplayGroupQueries
                .getByFormDefinition(formDefId).executeAsList()
            // The custom field groups get the UniversalCustomField sort position from the service
            // request display group order.
            val universalCustomFieldsDisplayGroupsAndAttributes =
                UniversalCustomFieldsConfig.createDisplayGroupAndAttributes(
                    filteredUniversalCustomField,
                    formDefId,
                    ServiceRequestAttributeDefinitions.ServiceRequestDisplayGroupSortOrder.UniversalCustomField.position,
                    displayGroupList
                )
            universalCustomFieldsDisplayGroupsAndAttributes.forEach { (displayGroup, groupAttributes) ->
                displayGroups.add(displayGroup)
                attributeDefinitionList.addAll(groupAttributes)
            }
        }

        // One transaction for all templates. Cost-related relationships matching the new list are
        // deleted first, then groups go in before the definitions that reference them, and
        // relationships go in last.
        database.transaction {
            database.deleteCostRelatedRelationships(relationships)
            database.insertAttributeDisplayGroup(displayGroups)
            database.insertAttributeDefinitions(attributeDefinitionList)
            database.insertRelationShip(relationships)
        }
    }

    /**
     * Deletes cached attribute definitions for this form, along with their relationships, when the
     * column name is not built in. For example, keys "ob_a" and "cf_b" are kept, while a key "x"
     * that is not a ServiceRequestAllAttributes name is deleted.
     */
    private fun deleteLocalUniversalCustomFieldAttributes(
        configDatabase: ConfigDatabase,
        formDefId: String
    ) {
        // A form missing from the cache gives an empty map, so the delete call gets an empty id
        // list.
        val attributeDefinitionsMap =
            configCache.formDefinitionAttributeDefinitionsCache[formDefId] ?: emptyMap()
        // The built-in column names are the enum entry names, the same list used for the cache
        // check in insertDisplayGroupAndAttributes.
        val generalAttributes = ServiceRequestAllAttributes.entries.map { it.name }
        // attributes that are neither object ("ob_") nor custom field ("cf_") attributes nor built-in ones
        val fieldEnabledAttributeIds = attributeDefinitionsMap
            .filterKeys { !it.startsWith("ob_") && !it.startsWith("cf_") && it !in generalAttributes }
            .values.map { it.id }

        // The ConfigDatabaseUtil extension removes both the attribute definitions and their
        // relationships, scoped to this form definition.
        configDatabase.deleteAttributeDefinitionAndRelationshipByIds(
            fieldEnabledAttributeIds,
            formDefId
        )
    }
}
