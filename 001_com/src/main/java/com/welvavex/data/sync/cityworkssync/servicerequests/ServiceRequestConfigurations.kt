/*
 * Seeds the config database with the fixed service request setup: a parent classification and its
 * form, a child classification with its own form, domain item types, actions and statuses, and a
 * fallback map service, layer and per-module layer selections. The parent insert path is guarded
 * by a lookup on the service request short code, so it writes only when that classification is
 * absent. It calls the form helpers and the child type helper, then writes the remaining rows
 * inside one database transaction. Map setup runs in two ordered steps: it first caches the module
 * ids linked to the classification, then adds map rows only when the service request layer has no
 * map service. Per-template attributes are built from the template list, merged with universal
 * custom fields and relationships, and written in one transaction after stale local custom field
 * attributes are deleted.
 */
package com.welvavex.data.sync.cityworkssync.servicerequests

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.ConfigDatabaseUtil
import com.welvavex.data.DatabaseUtil
import com.welvavex.data.Sequence
import com.welvavex.data.createDomainItemType
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.PelnetixClassifications
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.attributedefinition.newAttributeDefinition
import com.welvavex.data.repository.domainitem.DomainItemStatusGroupData
import com.welvavex.data.repository.map.toMapLayerDomainModel
import com.welvavex.data.repository.util.toLong
import com.welvavex.data.sync.cityworkssync.CommonConfigSyncInterface
import com.welvavex.data.sync.cityworkssync.DisplayCode
import com.welvavex.data.sync.cityworkssync.ServiceRequestAllAttributes
import com.welvavex.data.sync.cityworkssync.ShortCodes
import com.welvavex.data.sync.cityworkssync.UniversalCustomFieldsConfig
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
import com.welvavex.di.Computed
import com.welvavex.di.DbClient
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
import tables.forms.AttributeDefinition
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
 * Writes the fixed Pelnetix service request configuration into the config database. This covers
 * the classifications, form definitions, attributes, actions, map fallback rows and per-template
 * attributes.
 */
class ServiceRequestConfigurations(private val configCache: ConfigCacheInterface,
                                   private val commonConfigSyncHelper: CommonConfigSyncInterface,
                                   private val credentialsService: CredentialsServiceInterface,):
    ServiceRequestConfigurationsInterface, DbClient
{

    // Fixed ids used across the inserts below. The parent and child rows refer to each other
    // through these values, so changing one changes every insert that uses it. Most of them are
    // var and can be reassigned at runtime. The map layer selection base id is incremented by
    // insertHardcodedMapConfig each time it adds a selection.
    companion object {
        /**
         * Id of the fallback map layer. Both form definitions point at it through mapLayerId, and
         * insertHardcodedMapConfig looks it up to decide whether map rows must be written.
         */
        var serviceRequestMapLayerId = "301"
        /**
         * Id given to the fallback map service. The fallback layer's mapService_id uses the same
         * value, which links the two rows.
         */
        var serviceRequestMapServiceId = "300"
        /**
         * Next id for a map layer selection. It is kept as an Int so it can be incremented, and it
         * is converted to a string when compared and stored. Example: starting at 302, the first
         * module without a selection gets id "302" and the value becomes 303.
         */
        var serviceRequestMapLayerSelectionBaseId = 302

        val startStatusId = "101"

        /**
         * Application ids of the modules linked to the service request classification.
         * configureMapLayerPrerequisites fills it. It stays empty until that method runs and finds
         * the classification.
         */
        var classificationModules =  listOf<String>()
        /**
         * Id of the parent domain item type. It is also written into the
         * Application_DomainItemType row, which grants the module user access to this type.
         */
        var serviceRequestDomainTypeId = "-5013"
        /**
         * Parent classification id. configureMapLayerPrerequisites also uses it to find the
         * modules linked to the classification.
         */
        var serviceRequestClassificationId = "-5000"
        var serviceRequestClassificationFormDefinitionId = "-5001"
        /**
         * Child classification, form definition and domain item type ids. The child type created
         * in insertServiceRequestChildDomainItemType ties all three together.
         */
        var serviceRequestChildClassificationId = "-5010"
        var serviceRequestChildFormDefinitionId = "-5011"
        var serviceRequestChildDomainItemTypeId = "-5012"
        /**
         * Status and action ids for the child type's create-related-service-request and edit
         * actions. insertServiceRequestChildDomainItemType inserts these rows and links them to
         * the child type.
         */
        val assetCreateRelatedServiceRequestStatusId = "5203"
        val assetCreateRelatedServiceRequestActionId = "-5213"
        val assetEditActionId = "-5214"

    }

    // resolved lazily from the session scope
    private val configDatabase: ConfigDatabase by Computed {
        // Resolved from the session scope when first accessed, so the map methods that read this
        // property need that scope to exist. The other public methods take the database as a
        // parameter instead.
        koin.getScope("SESSION_SCOPE").get<ConfigDatabase>()
    }

    /**
     * insert service request config in DB if it does not exist yet
     * @param database refers to instance of configDatabase
     */
    override fun insertServiceRequestDomainItemClassification(database: ConfigDatabase) {
        // Looks up the module application by its code. When none is found, the id falls back to
        // "-1", so the link and access rows below are still written, with "-1" as the application
        // id.
        val cwModule = DatabaseUtil.safeExecuteAsOneOrNull(database.applicationQueries.findModuleApplication("CWM"))
        val moduleApplication = cwModule as Application?
        val moduleApplicationId = moduleApplication?.id ?: "-1"
        // This lookup is the existence check for the whole method. If a classification with the
        // service request short code is already present, nothing below runs, so repeat calls do
        // not insert the rows again.
        val serviceRequest = DatabaseUtil.safeExecuteAsOneOrNull(database.domainItemClassificationQueries.findByShortCodeFromUnityServer(ShortCodes.CWSR.shortCode))
        val localServiceRequest = serviceRequest as DomainItemClassification?

        if (localServiceRequest == null) {
            info("Inserting Pelnetix serviceRequest classification and related config")
            // The parent form, display group and attributes are written first and outside the
            // transaction below, so they remain even if a later step throws.
            insertFormAndAttributeDefinitionForServiceRequestDomainItemType(database)
            // Parent classification row. It has documents enabled, uses the parent form definition
            // and the quick action config for parent items, and its carousel name comes from the
            // service request display code.
            val domainItemClassification = DomainItemClassification(
                PelnetixClassifications.SERVICE_REQUEST.value,
                formDefinitionId = serviceRequestClassificationFormDefinitionId ,
                title = null,
                id = serviceRequestClassificationId,
                _hasDocuments = true,
                spatialFilter = null,
                shortCode = ShortCodes.CWSR.shortCode,
                arcgisSymbol = null,
                idType = "CATEGORY_TYPE - SOFT",
                carouselDisplayName = DisplayCode.SERVICE_REQUEST.displayCode(),
                quickActionDisplayConfig = QuickActionsDomainItemConfig.config,
                hasRelationshipAssociation = false
            )

            // Child classification row. It is built now but inserted together with the parent
            // inside the transaction. Its shortCode and carousel name are both "WOC", and it has
            // documents disabled.
            val serviceRequestChildDomainItemClassification = DomainItemClassification(
                PelnetixClassifications.SERVICE_REQUEST_CHILD.value,
                formDefinitionId = serviceRequestChildFormDefinitionId ,
                title = null,
                id = serviceRequestChildClassificationId,
                _hasDocuments = false,
                spatialFilter = null,
                shortCode = "WOC",
                arcgisSymbol = null,
                carouselDisplayName = "WOC",
                idType = null,
                quickActionDisplayConfig = QuickActionsChildDomainItemConfig.config,
                hasRelationshipAssociation = false
            )

            // Writes the child domain item type, its form status link, status, actions, action
            // links and groups right away, before the transaction starts. It returns the type row,
            // which the transaction below uses again.
            val serviceRequestChildDomainItemType = insertServiceRequestChildDomainItemType(database, serviceRequestChildDomainItemClassification.id)

            // Links the parent classification to the module application. When no module was found,
            // this link points at application "-1".
            val module_domainItem_classification = Module_DomainItemClassification(
                application_id = moduleApplicationId,
                domainitemclassification_id = domainItemClassification.id,
                _localCommand = 4,
            )

            // Parent domain item type tied to the parent form and classification. Its
            // formdefinition is set here, so the non-null assertion at the form status insert
            // below holds.
            val serviceRequestDomainItemType =  createDomainItemType(
                serviceRequestDomainTypeId,
                "Pelnetix serviceRequest type",
                "-1",
                "-1",
                formdefinition = serviceRequestClassificationFormDefinitionId,
                classification = serviceRequestClassificationId,
            )
            // Grants the current user access to the parent type within the module. The userId is
            // read from the credentials service when this method runs.
            val applicationDomainItemType = Application_DomainItemType(
                application = moduleApplicationId,
                domainitemtype = serviceRequestDomainTypeId,
                _mobileUserId = credentialsService.userId,
                _accessAllowed = true
            )
            // Groups the classification, child form, module link, type and form status inserts so
            // they commit together. The nested transaction blocks run inside this outer one.
            database.transaction {
                database.domainItemClassificationQueries.transaction {
                    database.domainItemClassificationQueries.insertInto(domainItemClassification)
                    database.domainItemClassificationQueries.insertInto(serviceRequestChildDomainItemClassification)
                    }
                    // The child form definition and its attributes are written after the child
                    // classification row, inside the same outer transaction.
                    insertFormAndAttributeDefinitionForChildDomainItemType(database)
                    database.module_DomainItemClassificationQueries.insertInto(module_domainItem_classification)
                    database.domainItemTypeQueries.transaction {
                        database.domainItemTypeQueries.insertInto(serviceRequestChildDomainItemType)
                        database.domainItemTypeQueries.insertInto(serviceRequestDomainItemType)
                        // Links the parent form definition to the parent type with a null status
                        // value. Its id is read from the type row built above.
                        database.formDefinitionDomainItemStatusTypeQueries.insertInto(
                            FormDefinitionDomainItemStatusType(
                                serviceRequestDomainItemType.formdefinition!!,
                                null,
                                serviceRequestDomainItemType._id,
                                true
                            )
                        )
                    }
                // The access row is inserted last, after the parent type it refers to.
                ConfigDatabaseUtil.insertApplicationDomainItemType(database, listOf(applicationDomainItemType))
            }
        }
    }

    /**
     * insert formDefinition and attributeDefinition for serviceRequest domainItem type in DB
     * @param configDatabase refers to instance of configDatabase
     */
    private fun insertFormAndAttributeDefinitionForServiceRequestDomainItemType(configDatabase: ConfigDatabase) {
        // Parent form with the map disabled, no status or identifier attribute, and its card, sort
        // and filter views taken from the service request configs. It points at the fallback map
        // layer id.
        val formDefinition = FormDefinition(
            id = serviceRequestClassificationFormDefinitionId,
            name = "CserviceRequest Form",
            mapLayerId = serviceRequestMapLayerId,
            preferredDocumentSource = null,
            taskType = null,
            isTaskUpdate = toLong(false),
            defaultFormLevel = null,
            defaultAppFormTranslationKey = "CserviceRequest Form",
            mapEnabled = toLong(false),
            statusAttributeDefinitionId = null,
            identifierAttributeDefinitionId = null,
            formCardViewConfig = ServiceRequestCardConfig.config,
            formSortViewConfig = ServiceRequestSortConfig.config,
            formFilterViewConfig =  ServiceRequestFilterConfig.config,
            relatedItemSubtitleAttributeDefinitionId = null,
            isPriorityEnabled = toLong(false),
            workflowFormModeDefinitionId = null,
            formTemplateId = null,
            priorityAttributeDefinitionId = null,
            timerEnabled = toLong(false),
            userModified = null,
            __mobileUserId = 0L
        )
       // The form is written before its display group and attributes, because those rows refer to
       // it by id.
       configDatabase.formDefinitionQueries.insertInto(formDefinition)
        // A single "General" group holds every parent attribute. All five definitions below set
        // their attributeDisplayGroup_id to this group's _id.
        val generalDisplayGroup = AttributeDisplayGroup(
            _id = Sequence.nextValStr,
            description = "General",
            sort_order = 0,
            formDefinition_id = serviceRequestClassificationFormDefinitionId)
        // Status attribute. It is required, is filled from the service request status lookup
        // table, and has sort_order 0, the lowest value in this group.
        val statusDefinition = AttributeDefinition(
            hasDomain = true,
            label = text(SharedRes.strings.status),
            isReadOnly = false,
            attributeDisplayGroup_id = generalDisplayGroup._id,
            hideLabel = false,
            columnName = "status",
            displayMask = null,
            domainOptionsType = "-1",
            tableName = null,
            displayName = "status",
            hasColumnDataChanged = true,
            isRequired = true,
            formDefinition_id = serviceRequestClassificationFormDefinitionId,
            _id = Sequence.nextValStr,
            maxLength = 10,
            readOnlyWhenRelated = false,
            relatedItemAttributeDefinitionId = null,
            domainOptions = null,
            displayFormat = null,
            domainLookupTableName = "city_works_service_request_status",
            interDependent = false,
            sort_order = 0,
            showDomainDesc = true,
            spatialType = "FieldTypeString",
            version = 0,
            visibility = true,
            minValue = 0.0,
            workFlowFormModeDefinitionId = null,
            isUpdateAvailable = false
        )
        // Priority attribute. It is required, is filled from its own lookup table, and has
        // sort_order 3.
        val priorityDefinition = AttributeDefinition(
            hasDomain = true,
            label = text(SharedRes.strings.priority),
            isReadOnly = false,
            attributeDisplayGroup_id = generalDisplayGroup._id,
            hideLabel = false,
            columnName = "priority",
            displayMask = null,
            domainOptionsType = null,
            tableName = null,
            displayName = "priority",
            hasColumnDataChanged = true,
            isRequired = true,
            formDefinition_id = serviceRequestClassificationFormDefinitionId,
            _id = Sequence.nextValStr,
            maxLength = 10,
            readOnlyWhenRelated = false,
            relatedItemAttributeDefinitionId = null,
            domainOptions = null,
            displayFormat = null,
            domainLookupTableName = "cw_ct_apriorit",
            interDependent = false,
            sort_order = 3,
            showDomainDesc = true,
            spatialType = "FieldTypeString",
            version = 0,
            visibility = true,
            minValue = 0.0,
            workFlowFormModeDefinitionId = null,
            isUpdateAvailable = false
        )
        // Work order type attribute, stored as an integer and filled from the work order type
        // lookup table. Its label reuses the description string, and its sort_order is 4.
        val workOrderTypeDefinition = AttributeDefinition(
            hasDomain = true,
            label = text(SharedRes.strings.description),
            isReadOnly = false,
            attributeDisplayGroup_id = generalDisplayGroup._id,
            hideLabel = false,
            columnName = "workOrderType",
            displayMask = null,
            domainOptionsType = null,
            tableName = null,
            displayName = "workOrderType",
            hasColumnDataChanged = true,
            isRequired = true,
            formDefinition_id = serviceRequestClassificationFormDefinitionId,
            _id = Sequence.nextValStr,
            maxLength = 10,
            readOnlyWhenRelated = false,
            relatedItemAttributeDefinitionId = null,
            domainOptions = null,
            displayFormat = null,
            domainLookupTableName = "sr_work_order_type",
            interDependent = false,
            sort_order = 4,
            showDomainDesc = true,
            spatialType = "FieldTypeInteger",
            version = 0,
            visibility = true,
            minValue = 0.0,
            workFlowFormModeDefinitionId = null,
            isUpdateAvailable = false
        )
        // Request id attribute. It is flagged as having a domain but names no lookup table, and
        // its sort_order is 5.
        val requestIdDefinition = AttributeDefinition(
            hasDomain = true,
            label = text(SharedRes.strings.service_request),
            isReadOnly = false,
            attributeDisplayGroup_id = generalDisplayGroup._id,
            hideLabel = false,
            columnName = "requestId",
            displayMask = null,
            domainOptionsType = null,
            tableName = null,
            displayName = "requestId",
            hasColumnDataChanged = true,
            isRequired = true,
            formDefinition_id = serviceRequestClassificationFormDefinitionId,
            _id = Sequence.nextValStr,
            maxLength = 10,
            readOnlyWhenRelated = false,
            relatedItemAttributeDefinitionId = null,
            domainOptions = null,
            displayFormat = null,
            domainLookupTableName = null,
            interDependent = false,
            sort_order = 5,
            showDomainDesc = true,
            spatialType = "FieldTypeInteger",
            version = 0,
            visibility = true,
            minValue = 0.0,
            workFlowFormModeDefinitionId = null,
            isUpdateAvailable = false
        )
        // Projected completion date attribute, typed as a date, with domainOptionsType "now" and
        // sort_order 2.
        val prjCompleteDateDefinition = AttributeDefinition(
            hasDomain = true,
            label = text(SharedRes.strings.projected_complete),
            isReadOnly = false,
            attributeDisplayGroup_id = generalDisplayGroup._id,
            hideLabel = false,
            columnName = "prjCompleteDate",
            displayMask = null,
            domainOptionsType = "now",
            tableName = null,
            displayName = "prjCompleteDate",
            hasColumnDataChanged = true,
            isRequired = true,
            formDefinition_id = serviceRequestClassificationFormDefinitionId,
            _id = Sequence.nextValStr,
            maxLength = 10,
            readOnlyWhenRelated = false,
            relatedItemAttributeDefinitionId = null,
            domainOptions = null,
            displayFormat = null,
            domainLookupTableName = null,
            interDependent = false,
            sort_order = 2,
            showDomainDesc = true,
            spatialType = "FieldTypeDate",
            version = 0,
            visibility = true,
            minValue = 0.0,
            workFlowFormModeDefinitionId = null,
            isUpdateAvailable = false
        )
        // List order only decides insertion order. The sort_order values in this list are 0, 3, 4,
        // 2 and 5, so it does not follow the sort order.
        val generalDisplayGroupAttributes = listOf(
            statusDefinition,
            priorityDefinition,
            workOrderTypeDefinition,
            prjCompleteDateDefinition,
            requestIdDefinition
        )
        // The group is inserted before the attributes that reference it. Only the attribute
        // inserts share the transaction.
        configDatabase.attributeDisplayGroupQueries.insertInto(generalDisplayGroup)
        configDatabase.transaction{
            generalDisplayGroupAttributes.forEach {
                configDatabase.attributeDefinitionQueries.insertInto(it)
            }
        }
    }

    /**
     * insert formDefinition and attributeDefinition for child domainItem type in DB
     * @param configDatabase refers to instance of configDatabase
     */
    private fun insertFormAndAttributeDefinitionForChildDomainItemType(configDatabase: ConfigDatabase) {
        // Child form. It uses the same map layer id as the parent form, but the child card, sort
        // and filter configs.
        val formDefinition = FormDefinition(
            id = serviceRequestChildFormDefinitionId,
            name = "ServiceRequest Child Form",
            mapLayerId = serviceRequestMapLayerId,
            preferredDocumentSource = null,
            taskType = null,
            isTaskUpdate = toLong(false),
            defaultFormLevel = null,
            defaultAppFormTranslationKey = "ServiceRequest Child Form",
            mapEnabled = toLong(false),
            statusAttributeDefinitionId = null,
            identifierAttributeDefinitionId = null,
            formCardViewConfig = GISChildDomainItemCardConfig.config,
            formSortViewConfig = ServiceRequestChildSortConfig.config,
            formFilterViewConfig =  ServiceRequestChildFilterConfig.config,
            relatedItemSubtitleAttributeDefinitionId = null,
            isPriorityEnabled = toLong(false),
            workflowFormModeDefinitionId = null,
            formTemplateId = null,
            priorityAttributeDefinitionId = null,
            timerEnabled = toLong(false),
            userModified = null,
            __mobileUserId = 0L
        )
        // General group for the child form. The five general child attributes reference its _id.
        val generalDisplayGroup = AttributeDisplayGroup(
            _id = Sequence.nextValStr,
            description = "General",
            sort_order = 0,
            formDefinition_id = serviceRequestChildFormDefinitionId)
        // Required geometry attribute. It is built with the newAttributeDefinition helper rather
        // than the AttributeDefinition constructor.
        val geometryDefinition = newAttributeDefinition(
            id = Sequence.nextValStr,
            formDefinition_id = serviceRequestChildFormDefinitionId,
            attributeDisplayGroup_id = generalDisplayGroup._id ,
            label = "Geometry",
            isRequired = true,
            hasDomain = false,
            columnName = "geometry",
            sort_order = 0,
            interDependent = false,
            isReadOnly = false,
            showDomainDesc = true,
            readOnlyWhenRelated = false,
            visibility = true,
            hideLabel = false,
            displayName = "geometry",
            maxLength = 10,
            spatialType = "FieldTypeGeometry",
            isUpdateAvailable = false,
            hasColumnDataChanged = true,
            version = 0,
            minValue = 0.0)

        // Child status attribute. It is hidden (visibility false), optional, and filled from the
        // child status lookup table. Its column is work_order_status, while its display name is
        // status.
        val statusDefinition = AttributeDefinition(
            hasDomain = true,
            label = text(SharedRes.strings.status),
            isReadOnly = false,
            attributeDisplayGroup_id = generalDisplayGroup._id,
            hideLabel = false,
            columnName = "work_order_status",
            displayMask = null,
            domainOptionsType = "-1",
            tableName = null,
            displayName = "status",
            hasColumnDataChanged = false,
            isRequired = false,
            formDefinition_id = serviceRequestChildFormDefinitionId,
            _id = Sequence.nextValStr,
            maxLength = 10,
            readOnlyWhenRelated = false,
            relatedItemAttributeDefinitionId = null,
            domainOptions = null,
            displayFormat = null,
            domainLookupTableName = "city_works_child_service_request_status",
            interDependent = false,
            sort_order = 0,
            showDomainDesc = true,
            spatialType = "FieldTypeString",
            version = 0,
            visibility = false,
            minValue = 0.0,
            workFlowFormModeDefinitionId = null,
            isUpdateAvailable = false
        )

        // Display name and display type are optional string attributes with no domain.
        val displayNameDefinition = newAttributeDefinition(
            id = Sequence.nextValStr,
            formDefinition_id = serviceRequestChildFormDefinitionId,
            attributeDisplayGroup_id = generalDisplayGroup._id ,
            label = "Display Name",
            isRequired = false,
            hasDomain = false,
            columnName = "displayName",
            sort_order = 0,
            interDependent = false,
            isReadOnly = false,
            showDomainDesc = true,
            readOnlyWhenRelated = false,
            visibility = true,
            hideLabel = false,
            displayName = "displayName",
            maxLength = 10,
            spatialType = "FieldTypeString",
            isUpdateAvailable = false,
            hasColumnDataChanged = true,
            version = 0,
            minValue = 0.0)
        val displayTypeDefinition = newAttributeDefinition(
            id = Sequence.nextValStr,
            formDefinition_id = serviceRequestChildFormDefinitionId,
            attributeDisplayGroup_id = generalDisplayGroup._id ,
            label = "Display Type",
            isRequired = false,
            hasDomain = false,
            columnName = "displayType",
            sort_order = 0,
            interDependent = false,
            isReadOnly = false,
            showDomainDesc = true,
            readOnlyWhenRelated = false,
            visibility = true,
            hideLabel = false,
            displayName = "displayType",
            maxLength = 10,
            spatialType = "FieldTypeString",
            isUpdateAvailable = false,
            hasColumnDataChanged = true,
            version = 0,
            minValue = 0.0)

        // Required related item attribute. It is the only child attribute here with
        // isUpdateAvailable set to true.
        val relatedItemDefinition = newAttributeDefinition(
            id = Sequence.nextValStr,
            formDefinition_id = serviceRequestChildFormDefinitionId,
            attributeDisplayGroup_id = generalDisplayGroup._id ,
            label = "RelatedItemAttribute",
            isRequired = true,
            hasDomain = false,
            columnName = "relatedItemAttribute",
            sort_order = 0,
            interDependent = false,
            isReadOnly = false,
            showDomainDesc = true,
            readOnlyWhenRelated = false,
            visibility = true,
            hideLabel = false,
            displayName = "relatedItemAttribute",
            maxLength = 10,
            spatialType = "FieldTypeRelatedItemAttributes",
            isUpdateAvailable = true,
            hasColumnDataChanged = true,
            version = 0,
            minValue = 0.0)

        // All five general attributes share sort_order 0 within the group.
        val generalDisplayGroupAttributes = listOf(
            geometryDefinition,
            displayNameDefinition,
            displayTypeDefinition,
            relatedItemDefinition,
            statusDefinition
        )

        // Second group, for attachments. Its sort_order is 1, one above the general group's 0.
        val attachmentDisplayGroup = AttributeDisplayGroup(
            _id = Sequence.nextValStr,
            description = text(SharedRes.strings.attachments),
            sort_order = 1,
            formDefinition_id = serviceRequestChildFormDefinitionId)
        // Photos attribute in the attachments group. It uses the "list" display format, maxLength
        // 0 and sort_order 500.
        val photosDefinition = AttributeDefinition(
            hasDomain = true,
            label = null,
            isReadOnly = false,
            attributeDisplayGroup_id = attachmentDisplayGroup._id,
            hideLabel = false,
            columnName = "Photos",
            displayMask = null,
            domainOptionsType = null,
            tableName = null,
            displayName = "Photos",
            hasColumnDataChanged = false,
            isRequired = false,
            formDefinition_id = serviceRequestChildFormDefinitionId,
            _id = Sequence.nextValStr,
            maxLength = 0,
            readOnlyWhenRelated = false,
            relatedItemAttributeDefinitionId = null,
            domainOptions = null,
            displayFormat = "list",
            domainLookupTableName = null,
            interDependent = false,
            sort_order = 500,
            showDomainDesc = true,
            spatialType = "FieldTypePhotos",
            version = 0,
            visibility = true,
            minValue = 0.0,
            workFlowFormModeDefinitionId = null,
            isUpdateAvailable = false
        )

        configDatabase.attributeDisplayGroupQueries.insertInto(generalDisplayGroup)
        // Unlike the parent helper, these inserts have no transaction of their own. When
        // insertServiceRequestDomainItemClassification calls this method, they run inside that
        // method's outer transaction.
        configDatabase.formDefinitionQueries.insertInto(formDefinition)
        configDatabase.attributeDisplayGroupQueries.insertInto(generalDisplayGroup)
        generalDisplayGroupAttributes.forEach {
            configDatabase.attributeDefinitionQueries.insertInto(it)
        }
        // The attachment group is written before the photos attribute that references it.
        configDatabase.attributeDisplayGroupQueries.insertInto(attachmentDisplayGroup)
        configDatabase.attributeDefinitionQueries.insertInto(photosDefinition)
    }

    // Builds and writes the child domain item type, then its form status link, status, actions,
    // action-to-type links, action groups and status group, and returns the type. Each row is
    // written in its own small transaction. A failure partway through therefore leaves the rows
    // already written in place.
    private fun insertServiceRequestChildDomainItemType(configDatabase: ConfigDatabase, classificationId: String) : DomainItemType {
        // classificationId is the child classification id supplied by the caller. The form
        // definition and type ids come from the companion object.
        val serviceRequestChildDomainItemType =  createDomainItemType(
            serviceRequestChildDomainItemTypeId,
            "ServiceRequestChildDomainItemType",
            "-1",
            "-1",
            formdefinition = serviceRequestChildFormDefinitionId,
            classification = classificationId,
        )
        configDatabase.domainItemTypeQueries.insertInto(serviceRequestChildDomainItemType)
        // Links the child form definition to the child type, reading both ids from the type row
        // just built.
        configDatabase.formDefinitionDomainItemStatusTypeQueries.insertInto(FormDefinitionDomainItemStatusType(
            serviceRequestChildDomainItemType.formdefinition!!,
            null,
            serviceRequestChildDomainItemType._id,
            true
        ))

        // Single status used by the child's create-related-service-request flow. Its description
        // is the localized create_related_sr string.
        val domainItemStatus = listOf(
            DomainItemStatus(
                id = assetCreateRelatedServiceRequestStatusId,
                description = text(SharedRes.strings.create_related_sr)))

        // Two actions, edit and create related service request. Only the second names
        // "RelatedDomainItemType", and it has no second label.
        val childActions = listOf(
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
                false
            ))
        // Attaches four actions to the child type. Two are this class's edit and
        // create-related-service-request actions. The other two are the create-related actions
        // whose ids come from the work order and inspection configurations, and this method does
        // not write the action rows for those two ids.
        val domainItemTypeAction = listOf(DomainItemType_Action(serviceRequestChildDomainItemTypeId, "-1", assetEditActionId),
            DomainItemType_Action(serviceRequestChildDomainItemTypeId, "-1", WorkOrderConfigurations.assetCreateRelatedWorkOrderActionId),
            DomainItemType_Action(serviceRequestChildDomainItemTypeId, "-1", InspectionConfigurations.assetCreateRelatedInspectionActionId),
            DomainItemType_Action(serviceRequestChildDomainItemTypeId, "-1", assetCreateRelatedServiceRequestActionId)
        )
        // Both new actions are placed in action group "2".
        val actionGroups = listOf(Action_Group(assetCreateRelatedServiceRequestActionId, "2"),
                Action_Group(assetEditActionId, "2"))
        // Puts the new status into the field-relevant status group.
        val workOrderStatusGroups = listOf(
        DomainItemStatus_Group(
            assetCreateRelatedServiceRequestStatusId,
            DomainItemStatusGroupData.Name.FIELD_RELEVANT.id
            )
        )
        // Each status row is inserted in its own transaction. The same one-row-per-transaction
        // pattern repeats for actions, links, groups and status groups.
        domainItemStatus.forEach {
            configDatabase.domainItemStatusQueries.transaction {
                configDatabase.domainItemStatusQueries.insertInto(it)
            }
        }
        childActions.forEach {
            configDatabase.actionQueries.transaction {
                configDatabase.actionQueries.insertInto(
                    it
                )
            }
        }
        domainItemTypeAction.forEach {
            configDatabase.domainItemType_ActionQueries.transaction {
                configDatabase.domainItemType_ActionQueries.insertInto(
                    it
                )
            }
        }
        actionGroups.forEach {
            configDatabase.action_GroupQueries.transaction {
                configDatabase.action_GroupQueries.insertInto(
                    it
                )
            }
        }
        workOrderStatusGroups.forEach {
            configDatabase.domainItemStatus_GroupQueries.transaction {
                configDatabase.domainItemStatus_GroupQueries.insertInto(
                    it
                )
            }
        }

        // The returned row lets the caller reuse the type's id and form definition.
        return serviceRequestChildDomainItemType
    }

    /**
     * insert hardcoded mapLayer and configs in DB when the map service is missing
     */
    private fun insertHardcodedMapConfig() {
        // Reads the fallback layer by id and maps the first match to the domain model so its map
        // service can be checked.
        val clientMapLayer = configDatabase.mapLayerQueries.selectByIds(
            listOf(serviceRequestMapLayerId)
        )
            .executeAsList()
            .firstOrNull()
            ?.toMapLayerDomainModel()
        // Runs when the layer is absent or has no map service. If both exist, nothing is written,
        // so a repeat call after a successful insert adds no rows.
        if (clientMapLayer?.mapService == null) {
            // Fallback map service with empty URLs, no token and offline disabled.
            val mapService = MapService(
                id = serviceRequestMapServiceId,
                _mobileUserId = 0L,
                _syncEnabled = true,
                title = "Service Request Map Service",
                url = "",
                inspectionsUrl = "",
                workordersUrl = "",
                layerId = "",
                token = null,
                isOfflineEnabled = toLong(false),
                isOfflineInspectionsEnabled = toLong(false)
            )
            configDatabase.mapServiceQueries.insertInto(mapService)
            // Fallback layer linked to the service above by id. It is visible and queryable and
            // uses "objectid" as its object id field.
            val mapLayer = MapLayer(
                id = serviceRequestMapLayerId,
                mapService_id = serviceRequestMapServiceId,
                layerTitle = "Service Request",
                queryableUrl = "WorkOrderDetail",
                zIndex = 0,
                layerType = "Overlay",
                visible = toLong(true),
                _warehouseVersion = "",
                isQueryable = toLong(true),
                objectIdName = "objectid",
                geometryType = 4L,
                where_clause = "",
                opacity = 1.0,
                keywords = "",
                spatialFilter_ = null,
                metadataOnly = toLong(false),
                legendItemsJSON = null,
                arcgisMapLayerId = null,
                jsonResponse = null
            )
            configDatabase.mapLayerQueries.insertInto(mapLayer)

            // Finds the service request classification so that only modules linked to it receive a
            // layer selection.
            val pelnetixClassification = DatabaseUtil.safeExecuteAsOneOrNull(configDatabase.domainItemClassificationQueries
                .findByShortCode(ShortCodes.CWSR.shortCode))
            // Loads every module-classification link; filtering then happens in memory.
            val classificationApplications: List<Module_DomainItemClassification> =
                configDatabase.module_DomainItemClassificationQueries
                    .selectAll()
                    .executeAsList()
            // Keeps the application ids of links whose classification id equals the service
            // request classification's id.
            val applicationModuleIds = classificationApplications
                .filter { classificationApplication ->
                    classificationApplication.domainitemclassification_id ==
                            (pelnetixClassification as DomainItemClassification?)?.id
                }
                .map { classificationApplication ->
                    classificationApplication.application_id
                }

            // For each linked module, checks for an existing selection whose id equals the current
            // base id before inserting a new one.
            applicationModuleIds.forEach { moduleId ->
                val existingMapLayers =
                    configDatabase.mapLayerSelectionQueries.selectByModuleId(moduleId)
                        .executeAsList().filter { mapLayer ->
                            mapLayer.id == serviceRequestMapLayerSelectionBaseId.toString()
                        }
                // Inserts only when no matching selection exists. A module that already has one
                // leaves the counter unchanged.
                if(existingMapLayers.isEmpty()){
                    val mapLayerSelection = MapLayerSelection(
                        id = serviceRequestMapLayerSelectionBaseId++.toString(),
                        visible = toLong(true),
                        _mobileUserId = 0L,
                        title = text(SharedRes.strings.service_request),
                        parentModuleId = moduleId,
                        mapLayer_id = mapLayer.id,
                        isFollowMeMapLayer = toLong(true),
                        isSearchableLayer = toLong(true),
                        displayInLayerRegistry = toLong(false),
                        filterExpression = "",
                        baseResourceId = 0L,
                        driverChangesMapLayerId = toLong(false),
                        commandButtonName = "",
                        opacity = 1.0,
                        keywordList = null,
                        defaultText = ""
                    )
                    configDatabase.mapLayerSelectionQueries.insertInto(mapLayerSelection)
                }
            }
        }
    }
    /**
     * Insert map configurations in DB
     */
    override fun insertMapConfig() {
        // Order matters here: the module ids are refreshed first, and the map rows are inserted
        // second.
        configureMapLayerPrerequisites()
        insertHardcodedMapConfig()
    }
    /**
     * Insert problem nodes related to service request in DB
     */
    override fun insertServiceRequestProblemNodes(configDatabase: ConfigDatabase, problemNodes : List<ProblemNode>) {
        // Wraps the shared problem node insert in one transaction so the whole list is written
        // together.
        configDatabase.transaction {
            ConfigDatabaseUtil.insertServiceRequestProblemNodes(configDatabase, problemNodes)
        }
    }

    private fun configureMapLayerPrerequisites() {
        // Runs only when the classification exists. Otherwise classificationModules keeps its
        // previous value.
        DatabaseUtil.safeExecuteAsOneOrNull(configDatabase.domainItemClassificationQueries.findByShortCode(ShortCodes.CWSR.shortCode))?.let {
            val  workOrderModules = configDatabase.module_DomainItemClassificationQueries
                .findModuleDomainItemClassificationById(
               classificationId =  serviceRequestClassificationId
            ).executeAsList()
            // Replaces the cached module id list rather than appending to it.
            classificationModules =  workOrderModules.map { workOrderModule -> workOrderModule.application_id}
        }
    }

    /**
     * Insert/Update display group and attributes for service request in DB
     */
    override fun insertDisplayGroupAndAttributes(
        database: ConfigDatabase,
        templateBases: List<CWServiceRequestTemplate>,
        crewEmployees: Map<Int, List<EmployeeBase>>,
        isEmptyAccountDomains: Boolean,
        universalCustomFieldList: List<CWFieldBase>,
        crewEquipments: Map<Int, List<EquipmentBase>>
    ) {
        // These three lists accumulate across all templates and are written in a single
        // transaction at the end.
        val displayGroups = mutableListOf<AttributeDisplayGroup>()
        val attributeDefinitions = mutableListOf<AttributeDefinitionData>()
        val relationShips = mutableListOf<Relationship>()
        templateBases.forEach { serviceRequestBase ->
            val  serviceRequestTemplateId = serviceRequestBase.domainItemTypeId
            // Decides per template. When any expected attribute is missing from the cache, the
            // full attribute set is built. When all are present, the cached attributes are reused
            // to rebuild the crew relationships.
            val isAttributeExists = isFormAttributeExists(serviceRequestTemplateId)
            if (!isAttributeExists) {
                // Returns display groups mapped to nested attribute collections. The inner values
                // are flattened into one list per group.
                val displayGroupAndAttributes =
                    ServiceRequestAttributeDefinitions.createDisplayGroupsAndAttributes(
                        serviceRequestTemplateId,  serviceRequestBase.priority
                    )
                displayGroupAndAttributes.forEach {
                    val displayGroup = it.key
                    var attributes = it.value.values.flatten()
                    // Costs group: builds crew relationships from its attributes keyed by column
                    // name. When account domains are empty, the attribute list is replaced with
                    // the helper's result, which disables the account attribute.
                    if (displayGroup.description == text(SharedRes.strings.costs)) {
                        // associateBy keeps the last attribute for a repeated column name.
                        val customFieldMap = attributes.associateBy { createdAttribute -> createdAttribute.columnName }
                        val newRelationShips = commonConfigSyncHelper.createCrewRelationShip(customFieldMap, crewEmployees = crewEmployees, crewVehicle = crewEquipments)
                        relationShips.addAll(newRelationShips)
                        if(isEmptyAccountDomains){
                            attributes =
                                commonConfigSyncHelper.disableAccountAttribute(attributeDefinition = attributes)
                        }
                    }
                    // General group: when investigation or investigationDate is present, a
                    // relationship between the two attributes is created.
                    if (displayGroup.description == text(SharedRes.strings.general)) {
                        val attributeNames = listOf("investigation", "investigationDate")

                        val attributesMap = attributes.filter { attributeNames.any { name -> name == it.columnName } }
                            .associateBy { workOrder ->
                                workOrder.columnName
                            }
                        if (attributesMap.isNotEmpty()) {
                            val relatedItemAttributeDefinition = attributesMap["investigation"]
                            val targetAttributeDefinition = attributesMap["investigationDate"]

                            val relationships = commonConfigSyncHelper.createInvestigationRelationShip(
                                targetAttributeDefinitionId = relatedItemAttributeDefinition?.id.toString(),
                                relatedItemAttributeDefinitionId = targetAttributeDefinition?.id.toString())

                            relationShips.add(relationships)
                        }
                    }
                    // The group and its attributes are queued whether or not a relationship was
                    // created.
                    displayGroups.add(displayGroup)
                    attributeDefinitions.addAll(attributes)
                }
            }else{
                // Existing forms: crew relationships are rebuilt from the cached attribute map,
                // and no groups or attributes are queued for the template's own fields. A missing
                // cache entry yields an empty map.
                val formDefinitionAttributes = configCache.formDefinitionAttributeDefinitionsCache[serviceRequestTemplateId] ?: emptyMap()
                val newRelationShips = commonConfigSyncHelper.createCrewRelationShip(customFieldMap = formDefinitionAttributes, crewEmployees = crewEmployees,
                    crewVehicle = crewEquipments)
                relationShips.addAll(newRelationShips)
            }
            // Runs for every template, new or existing. It clears local custom field attributes
            // before the universal custom field groups are rebuilt and queued.
            deleteLocalUniversalCustomFieldAttributes(database, serviceRequestTemplateId)
            // Only universal fields whose table is REQUEST belong to service requests. This filter
            // is recomputed for each template.
            val serviceRequestUniversalCustomFieldList = universalCustomFieldList.filter { it.tableName == "REQUEST" }
            // Builds the universal custom field groups for this form, passing the
            // universal-custom-field group position from the service request sort order.
            val universalCustomFieldsGroupsAndAttributes = UniversalCustomFieldsConfig.createDisplayGroupAndAttributes(
                fieldlist = serviceRequestUniversalCustomFieldList, formDefinitionId = serviceRequestTemplateId,
                serviceRequestId = ServiceRequestAttributeDefinitions.ServiceRequestDisplayGroupSortOrder.UniversalCustomField.position
            )
            universalCustomFieldsGroupsAndAttributes.forEach {
                displayGroups.add(it.key)
                attributeDefinitions.addAll(it.value)
            }
        }

        // Deletes relationships first, then inserts groups, attributes and the new relationships.
        // This keeps the attribute rows in place before the relationships that point at them are
        // inserted.
        database.transaction {
            ConfigDatabaseUtil.deleteCostRelatedRelationships(database, relationShips)
            ConfigDatabaseUtil.insertAttributeDisplayGroup(database, displayGroups)
            ConfigDatabaseUtil.insertAttributeDefinitions(database, attributeDefinitions)
            ConfigDatabaseUtil.insertRelationShip(database, relationShips)
        }
    }

    /**
     * check whether all service request attributes of the form already exist in the cache - takes the form id
     */
    private fun isFormAttributeExists(formDefinitionId: String): Boolean {
        val formDefinitionAttributes = configCache.formDefinitionAttributeDefinitionsCache[formDefinitionId] ?: emptyMap()
        // True only when every ServiceRequestAllAttributes name is a key in the cached map. A form
        // absent from the cache yields an empty map and false.
        return formDefinitionAttributes.keys.containsAll(ServiceRequestAllAttributes.values().map { it.name })
    }

    /**
     * Delete the local universal custom field attributes of the form
     * (all cached attributes that are neither "ob_" prefixed nor general service request attributes)
     * formDefinitionId refers to the formDefinitionId
     */
    private fun deleteLocalUniversalCustomFieldAttributes(database: ConfigDatabase, formDefinitionId: String) {
        val formDefinitionAttributes = configCache.formDefinitionAttributeDefinitionsCache[formDefinitionId] ?: emptyMap()
        val generalWorkOrderAttributes = ServiceRequestAllAttributes.values().map { it.name }
        // Example: given cache keys ob_a, status and extra, where status is an enum name, only
        // extra is selected.
        val localUfcAttributes = formDefinitionAttributes.filter { (fieldName, _) ->
            !fieldName.startsWith("ob_") && fieldName !in generalWorkOrderAttributes
        }
        // The map keys are column names. The deletion needs the definition ids held in the map
        // values.
        val localUfcAttributesIds= localUfcAttributes.values.map { it.id }
        // Deletes those attribute definitions and their relationships for this form only.
        ConfigDatabaseUtil.deleteAttributeDefinitionAndRelationshipByIds(database, attributeDefinitionIds = localUfcAttributesIds, formDefinitionId = formDefinitionId)
    }
}
