/*
 * Builds the work order form metadata, meaning the display groups and the attribute definitions
 * inside them, and writes it into the config database. createAttributeAndDisplayGroups is the
 * entry point. It creates each display group with an id from Sequence, calls one private builder
 * per group to make that group's definitions, and collects the results in an insertion-ordered map
 * keyed by group. A helper then adds the related inspection, work order and service request groups
 * to that same map. Only after every builder has run are the groups and the flattened definitions
 * inserted in one configDatabase transaction.
 */
package com.welvavex.data.sync.cityworkssync.workorders

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.ConfigDatabaseUtil
import com.welvavex.data.Sequence
import com.welvavex.data.UserPrefUtils
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.domainitem.FieldType
import com.welvavex.data.sync.cityworkssync.PelnetixConfig
import com.welvavex.data.sync.cityworkssync.PelnetixDomainItemSource
import com.welvavex.data.repository.attributedefinition.ChildAttributeStatus
import com.welvavex.data.sync.cityworkssync.attributedefinitions.CostsJsonAttributeDefinitions
import com.welvavex.data.sync.cityworkssync.attributedefinitions.EquipmentCostAttributeDefinitions
import com.welvavex.data.sync.cityworkssync.attributedefinitions.LaborCostAttributeDefinitions
import com.welvavex.data.sync.cityworkssync.attributedefinitions.MaterialCostAttributeDefinitions
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestAttributeDefinitions
import com.welvavex.kmp.pelnetix.api.models.CodeDesc
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text

import kotlinx.serialization.json.Json

import tables.domain.Relationship
import tables.forms.AttributeDisplayGroup

/**
 *  This class creates the work order attribute definitions and display groups and stores them in the config database
 */
class WorkOrderAttributeDefinitions(private val configCache: ConfigCacheInterface, val credentialsServiceInterface: CredentialsServiceInterface) :
    WorkOrderAttributeDefinitionsInterface {
    /**
     * Read by getWorkOrderDisplayGroups, which turns to the config cache whenever this list is
     * empty. createAttributeAndDisplayGroups sets it back to empty after each write.
     */
    private var workOrderDisplayGroups: List<AttributeDisplayGroup> = emptyList()
    /**
     * Reads the start status saved as JSON in user preferences under
     * "pk_pelnetix_wo_start_status". A missing or blank preference gives null, so the status
     * attribute gets no default. Any other text is decoded as a CodeDesc, and text that is not
     * valid CodeDesc JSON makes Json.decodeFromString throw rather than return null.
     */
    fun getWorkOrderStartStatus(): CodeDesc? {
        val startStatusStr =
            UserPrefUtils.getStringPref("pk_pelnetix_wo_start_status", "")
        return if (startStatusStr.isBlank()) {
            null
        } else {
            Json.decodeFromString(CodeDesc.serializer(), startStatusStr)
        }
    }

    /**
     * Ordinals become each display group's sortOrder: General is 0, Location 2, Costs 5, Tasks 6,
     * RelatedInspections 7 and RelatedWorkOrders 8. Inserting or moving a constant renumbers every
     * group after it in newly built forms.
     */
    enum class WorkOrderDisplayGroupSortOrder {
        General,
        CustomField,
        Location,
        AssociatedAssets,
        Attachments,
        Costs,
        Tasks,
        RelatedInspections,
        RelatedWorkOrders,
        RelatedServiceRequest,
        UniversalCustomField
    }

    // Falls back to the cached display groups of the work order classification form
    private fun getWorkOrderDisplayGroups(): List<AttributeDisplayGroup> {
        // ifEmpty evaluates the cache lookup only when the field is empty. A missing cache entry
        // yields an empty list instead of null.
        return workOrderDisplayGroups.ifEmpty {
            // The cache key is the classification form definition id from WorkOrderConfigurations,
            // not a formDefinitionId passed in.
            configCache.attributeDisplayGroupsByFormDefinitionCache.get(
                WorkOrderConfigurations.workorderClassificationFormDefinitionId
            )?.toList() ?: emptyList()
        }
    }

    /**
     * Builds every work order display group and definition for formDefinitionId and stores them.
     * Each group is created first so that its _id can be handed to its builder as displayGroupId.
     * Each builder's list is then grouped by columnName into the map value. The inserts come last,
     * so if a builder throws, this call has inserted nothing into configDatabase.
     */
    override fun createAttributeAndDisplayGroups(
        configDatabase: ConfigDatabase,
        formDefinitionId: String,
        relationships: List<Relationship>?
    ) {
        // The linked map keeps insertion order, so groups reach insertAttributeDisplayGroup in the
        // order they are added here: General first and the three related-activity groups last.
        // Each value maps a column name to its definitions, the same shape
        // createRelatedActivityAttributes writes.
        val displayGroups = linkedMapOf<AttributeDisplayGroup, Map<String, List<AttributeDefinitionData>>>()

        // apply lets the new group be used as its own map key while its _id is passed to the
        // builder.
        AttributeDisplayGroup(
            _id = Sequence.getNextValStr(),
            text(SharedRes.strings.general),
            sortOrder = WorkOrderDisplayGroupSortOrder.General.ordinal,
            formDefinitionId = formDefinitionId
        ).apply {
            // groupBy keeps every definition, even when two share a column name, in a list under
            // that name. Keys follow first appearance, so flattening later places same-named
            // definitions together. The general group's 23 definitions all have distinct names,
            // giving 23 one-element lists.
            displayGroups[this] = createGeneralAttributes(this, formDefinitionId).groupBy { it.columnName }
        }
        // The custom fields group is stored with no definitions of its own. Its empty map flattens
        // to nothing, so only the group row is inserted.
        displayGroups[AttributeDisplayGroup(
            _id = Sequence.getNextValStr(),
            text(SharedRes.strings.custom_fields),
            sortOrder = WorkOrderDisplayGroupSortOrder.CustomField.ordinal,
            formDefinitionId = formDefinitionId
        )] = emptyMap()
        AttributeDisplayGroup(
            _id = Sequence.getNextValStr(),
            text(SharedRes.strings.location),
            sortOrder = WorkOrderDisplayGroupSortOrder.Location.ordinal,
            formDefinitionId = formDefinitionId
        ).apply {
            displayGroups[this] = createLocationAttributes(this, formDefinitionId).groupBy { it.columnName }
        }
        AttributeDisplayGroup(
            _id = Sequence.getNextValStr(),
            text(SharedRes.strings.associated_assets),
            sortOrder = WorkOrderDisplayGroupSortOrder.AssociatedAssets.ordinal,
            formDefinitionId = formDefinitionId
        ).apply {
            displayGroups[this] = createAssetAttributes(this, formDefinitionId).groupBy { it.columnName }
        }
        // The attachments group holds the single photos definition, whose idx of 500 does not
        // depend on any counter.
        AttributeDisplayGroup(
            _id = Sequence.getNextValStr(),
            text(SharedRes.strings.attachments),
            sortOrder = WorkOrderDisplayGroupSortOrder.Attachments.ordinal,
            formDefinitionId = formDefinitionId
        ).apply {
            displayGroups[this] = createAttachmentAttributes(this, formDefinitionId).groupBy { it.columnName }
        }
        AttributeDisplayGroup(
            _id = Sequence.getNextValStr(),
            text(SharedRes.strings.costs),
            sortOrder = WorkOrderDisplayGroupSortOrder.Costs.ordinal,
            formDefinitionId = formDefinitionId
        ).apply {
            // The storeroom licence is looked up for the signed-in user's id at build time. It is
            // passed through to the material definition builders.
            displayGroups[this] = createCostAttributes(this,formDefinitionId, ConfigDatabaseUtil.isStoreroomLicensed(credentialsServiceInterface.userId)).groupBy { it.columnName }
        }
        AttributeDisplayGroup(
            _id = Sequence.getNextValStr(),
            text(SharedRes.strings.tasks),
            sortOrder = WorkOrderDisplayGroupSortOrder.Tasks.ordinal,
            formDefinitionId = formDefinitionId
        ).apply {
            displayGroups[this] = createTasksAttributes(this, formDefinitionId).groupBy { it.columnName }
        }
        // Must run before the transaction, because it adds three more groups to displayGroups.
        // Groups added after the inserts would not be stored.
        createRelatedActivityAttributes(displayGroups, formDefinitionId)

        // Both inserts run inside one transaction block: groups first, then definitions.
        configDatabase.transaction {
            ConfigDatabaseUtil.insertAttributeDisplayGroup(configDatabase, displayGroups.keys)
            // Each value is a map of lists, and flatten turns it into one list per group. The
            // outer flatten below joins all groups into a single list for one insert call.
            val attrs = displayGroups.values.map {
                it.values.flatten()
            }
            ConfigDatabaseUtil.insertAttributeDefinitions(configDatabase, attrs.flatten())
        }
        workOrderDisplayGroups = emptyList()
    }

    /**
     * Builds the general section: 23 definitions whose idx values come from one counter that is
     * incremented after each use. Description gets 0, status 2, projStartDate 6 and
     * customFieldCategoryId 21. The comment array's two child columns use the same counter and
     * take 12 and 13. The returned list does not follow idx order: workOrderId is 15th in the list
     * but has idx 22.
     */
    private fun createGeneralAttributes(generalDisplayGroup: AttributeDisplayGroup, formDefinitionId: String): List<AttributeDefinitionData> {
        var sortOrder = 0
        // The "workOrderType" column is labelled Description and typed as an integer.
        val descriptionAttribute = PelnetixConfig.createAttributeDefinition(
            _id = Sequence.getNextValStr(),
            columnName = "workOrderType",
            displayName = text(SharedRes.strings.description),
            idx = sortOrder++,
            alias = text(SharedRes.strings.description),
            cdmsAttributeId = "work_order_type",
            fieldType = "FieldTypeInteger",
            formDefinitionId = formDefinitionId,
            displayGroupId = generalDisplayGroup._id
        )

        // Has no cdmsAttributeId. Its displayName and alias are fixed English text rather than
        // text() lookups.
        val applyToEntityTypeAttr = PelnetixConfig.createAttributeDefinition(
            _id = Sequence.getNextValStr(),
            columnName = "applyToEntity",
            displayName = "Entity Type",
            idx = sortOrder++,
            alias = "Entity Type",
            fieldLength = 100,
            isBindingField = true,
            fieldType = "FieldTypeString",
            formDefinitionId = formDefinitionId,
            displayGroupId = generalDisplayGroup._id
        )
        // defaultValue is the code of the stored start status, read once while building. With no
        // stored preference it is null, and the definition keeps that until it is rebuilt.
        val statusAttribute = PelnetixConfig.createAttributeDefinition(
            _id = Sequence.getNextValStr(),
            columnName = "status",
            displayName = text(SharedRes.strings.status),
            idx = sortOrder++,
            alias = text(SharedRes.strings.status),
            defaultValue = getWorkOrderStartStatus()?.code,
            cdmsAttributeId = "city_works_workorder_status",
            fieldLength = 50,
            canSearch = true,
            canFilter = true,
            fieldType = "FieldTypeString",
            formDefinitionId = formDefinitionId,
            displayGroupId = generalDisplayGroup._id
        )

        // Same length, search and filter settings as status, but with no default value.
        val priorityAttribute = PelnetixConfig.createAttributeDefinition(
            _id = Sequence.getNextValStr(),
            columnName = "priority",
            displayName = text(SharedRes.strings.priority),
            idx = sortOrder++,
            alias = text(SharedRes.strings.priority),
            cdmsAttributeId = "city_works_workorder_priority",
            fieldLength = 50,
            canSearch = true,
            canFilter = true,
            fieldType = "FieldTypeString",
            formDefinitionId = formDefinitionId,
            displayGroupId = generalDisplayGroup._id
        )

        // The default is the signed-in user's Pelnetix employee sid, converted to a string.
        val submitToAttribute = PelnetixConfig.createAttributeDefinition(
            _id = Sequence.getNextValStr(),
            columnName = "submitToSid",
            displayName = text(SharedRes.strings.submit_to),
            idx = sortOrder++,
            alias = text(SharedRes.strings.submit_to),
            defaultValue = credentialsServiceInterface.getPelnetixEmployeeSid().toString(),
            cdmsAttributeId = "cw_employee_workorder_submit_to",
            canSearch = true,
            canFilter = true,
            fieldType = "FieldTypeString",
            formDefinitionId = formDefinitionId,
            displayGroupId = generalDisplayGroup._id
        )

        // Same settings as submitToSid, but with no default value.
        val supervisorAttribute = PelnetixConfig.createAttributeDefinition(
            _id = Sequence.getNextValStr(),
            columnName = "supervisorSid",
            displayName = text(SharedRes.strings.supervisor),
            idx = sortOrder++,
            alias = text(SharedRes.strings.supervisor),
            cdmsAttributeId = "cw_employee_workorder_supervisor",
            canSearch = true,
            canFilter = true,
            fieldType = "FieldTypeString",
            formDefinitionId = formDefinitionId,
            displayGroupId = generalDisplayGroup._id
        )

        // The default "now" is stored as literal text in the definition. Turning it into a date is
        // left to whatever reads defaultValue.
        val projStartDateAttribute = PelnetixConfig.createAttributeDefinition(
            _id = Sequence.getNextValStr(),
            columnName = "projStartDate",
            displayName = text(SharedRes.strings.projected_start),
            idx = sortOrder++,
            alias = text(SharedRes.strings.projected_start),
            canSearch = true,
            canFilter = true,
            defaultValue = "now",
            fieldLength = 30,
            fieldType = FieldType.FieldTypeDate.name,
            formDefinitionId = formDefinitionId,
            displayGroupId = generalDisplayGroup._id
        )
        // requiredDateTimeRangeStartAttribute names projStartDate by its column name. Renaming
        // that column also requires changing this string.
        val projFinishDateAttribute = PelnetixConfig.createAttributeDefinition(
            _id = Sequence.getNextValStr(),
            columnName = "projFinishDate",
            displayName = text(SharedRes.strings.projected_finish),
            idx = sortOrder++,
            alias = text(SharedRes.strings.projected_finish),
            canSearch = true,
            canFilter = true,
            fieldLength = 30,
            fieldType = FieldType.FieldTypeDate.name,
            formDefinitionId = formDefinitionId,
            displayGroupId = generalDisplayGroup._id,
            config = AttributeDefinitionData.Config(requiredDateTimeRangeStartAttribute = "projStartDate")
        )
        // Has no default, unlike projStartDate.
        val actualStartDateAttribute = PelnetixConfig.createAttributeDefinition(
            _id = Sequence.getNextValStr(),
            columnName = "actualStartDate",
            displayName = text(SharedRes.strings.actual_start),
            idx = sortOrder++,
            alias = text(SharedRes.strings.actual_start),
            canSearch = true,
            canFilter = true,
            fieldLength = 30,
            fieldType = FieldType.FieldTypeDate.name,
            formDefinitionId = formDefinitionId,
            displayGroupId = generalDisplayGroup._id
        )
        // Paired with actualStartDate by column name, the same way projFinishDate is paired with
        // projStartDate.
        val actualFinishDateAttribute = PelnetixConfig.createAttributeDefinition(
            _id = Sequence.getNextValStr(),
            columnName = "actualFinishDate",
            displayName = text(SharedRes.strings.actual_finish),
            idx = sortOrder++,
            alias = text(SharedRes.strings.actual_finish),
            canSearch = true,
            canFilter = true,
            fieldLength = 30,
            fieldType = FieldType.FieldTypeDate.name,
            formDefinitionId = formDefinitionId,
            displayGroupId = generalDisplayGroup._id,
            config = AttributeDefinitionData.Config(requiredDateTimeRangeStartAttribute = "actualStartDate")
        )

        // Its fieldLength of 5000 is the largest fixed length in this group other than the
        // Int.MAX_VALUE comment text.
        val instructionAttribute = PelnetixConfig.createAttributeDefinition(
            _id = Sequence.getNextValStr(),
            columnName = "instruction",
            displayName = text(SharedRes.strings.predefined_instructions),
            idx = sortOrder++,
            alias = text(SharedRes.strings.predefined_instructions),
            fieldLength = 5000,
            isNotesInfo = true,
            fieldType = FieldType.FieldTypeString.toString(),
            formDefinitionId = formDefinitionId,
            displayGroupId = generalDisplayGroup._id
        )
        // Parent of the comments array. The config set in apply replaces whatever config
        // createAttributeDefinition produced, marking this as an array field.
        val commentAttribute = PelnetixConfig.createAttributeDefinition(
            _id = Sequence.getNextValStr(),
            columnName = "cw_comments_json",
            displayName = text(SharedRes.strings.comments),
            idx = sortOrder++,
            alias = text(SharedRes.strings.comments),
            canSearch = true,
            canFilter = true,
            fieldType = FieldType.FieldTypeJson.toString(),
            formDefinitionId = formDefinitionId,
            displayGroupId = generalDisplayGroup._id
        ).apply {
            // arrayFieldParams holds the columnName of the child defined below, so the two strings
            // must be changed together.
            config = AttributeDefinitionData.Config(isArrayField = true, arrayFieldParams = listOf("comments_comment"))
        }
        // Child column of the comments array. No displayGroupId is passed; its tie to the array is
        // parentArrayAttributeId, set to the comment array's id. Int.MAX_VALUE is the largest Int,
        // so no smaller length bound is set.
        val commentColumnAttribute = PelnetixConfig.createAttributeDefinition(
            _id = Sequence.getNextValStr(),
            columnName = "comments_comment",
            displayName = text(SharedRes.strings.comments),
            idx = sortOrder++,
            alias = text(SharedRes.strings.comments),
            canSearch = true,
            canFilter = true,
            fieldLength = Int.MAX_VALUE,
            isBindingField = true,
            isMultiline = true,
            hasAllowKeyboardForLongText = false,
            fieldType = "FieldTypeString",
            formDefinitionId = formDefinitionId,
            parentArrayAttributeId = commentAttribute.id
        )
        // Per-entry status column of the same array. Its default is the text form of
        // ChildAttributeStatus.ADDED, and like the comment text it takes its parent's id instead
        // of a display group.
        val commentStatusColumnAttribute = PelnetixConfig.createAttributeDefinition(
            _id = Sequence.getNextValStr(),
            columnName = "_status",
            displayName = text(SharedRes.strings.status),
            idx = sortOrder++,
            alias = text(SharedRes.strings.status),
            defaultValue = ChildAttributeStatus.ADDED.toString(),
            fieldLength = 30,
            canSearch = true,
            canFilter = true,
            isBindingField = true,
            fieldType = "FieldTypeString",
            formDefinitionId = formDefinitionId,
            parentArrayAttributeId = commentAttribute.id
        )
        // Double-typed quantity with a fieldLength of 100.
        val unityAccomplishedAttribute = PelnetixConfig.createAttributeDefinition(
            _id = Sequence.getNextValStr(),
            columnName = "unitsAccomplished",
            displayName = text(SharedRes.strings.units_accomplished),
            idx = sortOrder++,
            alias = text(SharedRes.strings.units_accomplished),
            fieldLength = 100,
            canSearch = true,
            canFilter = true,
            fieldType = FieldType.FieldTypeDouble.toString(),
            formDefinitionId = formDefinitionId,
            displayGroupId = generalDisplayGroup._id
        )
        // Text describing unitsAccomplished, up to 1000 characters.
        val unityAccomplishedDescAttribute = PelnetixConfig.createAttributeDefinition(
            _id = Sequence.getNextValStr(),
            columnName = "unitsAccompDesc",
            displayName =  text(SharedRes.strings.units_accomplished_description),
            idx = sortOrder++,
            alias =  text(SharedRes.strings.units_accomplished_description),
            cdmsAttributeId = "pelnetix_units_accomplished_desc",
            fieldLength = 1000,
            canSearch = true,
            canFilter = true,
            fieldType = "FieldTypeString",
            formDefinitionId = formDefinitionId,
            displayGroupId = generalDisplayGroup._id
        )
        // Project reference stored as a string sid with no length limit passed.
        val projectAttribute = PelnetixConfig.createAttributeDefinition(
            _id = Sequence.getNextValStr(),
            columnName = "projectSid",
            displayName = text(SharedRes.strings.project),
            idx = sortOrder++,
            alias = text(SharedRes.strings.project),
            cdmsAttributeId = "pelnetix_project",
            canSearch = true,
            canFilter = true,
            fieldType = "FieldTypeString",
            formDefinitionId = formDefinitionId,
            displayGroupId = generalDisplayGroup._id
        )
        val resolutionAttribute = PelnetixConfig.createAttributeDefinition(
            _id = Sequence.getNextValStr(),
            columnName = "resolution",
            displayName = text(SharedRes.strings.resolution),
            idx = sortOrder++,
            alias = text(SharedRes.strings.resolution),
            cdmsAttributeId = "cw_ct_woreso",
            canSearch = true,
            canFilter = true,
            fieldType = "FieldTypeString",
            formDefinitionId = formDefinitionId,
            displayGroupId = generalDisplayGroup._id
        )
        // Contract id with a fieldLength of 50; it appears in the returned list after
        // customFieldCategoryId even though its idx is lower.
        val woContract = PelnetixConfig.createAttributeDefinition(
            _id = Sequence.getNextValStr(),
            columnName = "primaryContractId",
            displayName = text(SharedRes.strings.wo_contract),
            idx = sortOrder++,
            alias = text(SharedRes.strings.wo_contract),
            cdmsAttributeId = "city_works_workorder_contract",
            fieldLength = 50,
            canSearch = true,
            canFilter = true,
            fieldType = "FieldTypeString",
            formDefinitionId = formDefinitionId,
            displayGroupId = generalDisplayGroup._id
        )

        // The boolean's default is given as the text "false", because defaultValue is passed as a
        // string.
        val contractorBillable = PelnetixConfig.createAttributeDefinition(
            _id = Sequence.getNextValStr(),
            columnName = "contrBillable",
            displayName = text(SharedRes.strings.contractor_billable),
            idx = sortOrder++,
            alias = text(SharedRes.strings.contractor_billable),
            defaultValue = "false",
            canSearch = true,
            canFilter = true,
            fieldType = FieldType.FieldTypeBoolean.name,
            formDefinitionId = formDefinitionId,
            displayGroupId = generalDisplayGroup._id
        )
        // contractorSid is typed as an integer even though its fieldLength of 50 matches the
        // string fields above.
        val contractor = PelnetixConfig.createAttributeDefinition(
            _id = Sequence.getNextValStr(),
            columnName = "contractorSid",
            displayName = text(SharedRes.strings.contractor),
            idx = sortOrder++,
            alias = text(SharedRes.strings.contractor),
            cdmsAttributeId = "city_works_contractor",
            fieldLength = 50,
            canSearch = true,
            canFilter = true,
            fieldType = FieldType.FieldTypeInteger.name,
            formDefinitionId = formDefinitionId,
            displayGroupId = generalDisplayGroup._id
        )
        // The display name and alias are the raw column name.
        val customFieldCategoryId = PelnetixConfig.createAttributeDefinition(
            _id = Sequence.getNextValStr(),
            columnName = "woCustFieldCatId",
            displayName = "woCustFieldCatId",
            idx = sortOrder++,
            alias = "woCustFieldCatId",
            canSearch = true,
            canFilter = true,
            fieldType = FieldType.FieldTypeInteger.name,
            formDefinitionId = formDefinitionId,
            displayGroupId = generalDisplayGroup._id
        )
        // Uses sortOrder without incrementing it, so it takes the final value, 22. A definition
        // added after this one would share idx 22 unless the counter is incremented here.
        val workOrderNameAttribute = PelnetixConfig.createAttributeDefinition(
            _id = Sequence.getNextValStr(),
            columnName = "workOrderId",
            displayName = "WorkOrder Name",
            idx = sortOrder,
            alias = "WorkOrder Name",
            fieldType = FieldType.FieldTypeInteger.toString(),
            formDefinitionId = formDefinitionId,
            displayGroupId = generalDisplayGroup._id
        )
        // This order is what groupBy sees. It decides the key order of the general group's map and
        // the insertion order of these definitions.
        return listOf(
            descriptionAttribute, applyToEntityTypeAttr, statusAttribute, priorityAttribute,
            submitToAttribute, supervisorAttribute,
            projStartDateAttribute, projFinishDateAttribute,
            actualStartDateAttribute, actualFinishDateAttribute,
            instructionAttribute, commentAttribute, commentColumnAttribute,
            commentStatusColumnAttribute, workOrderNameAttribute, unityAccomplishedAttribute,
            unityAccomplishedDescAttribute, projectAttribute, resolutionAttribute, customFieldCategoryId,
            woContract, contractorBillable, contractor
        )
    }

    /**
     * Location section: five definitions with idx 0 to 4, in the order address, facilityId,
     * levelId, geometry, metadata.
     */
    private fun createLocationAttributes(locationDisplayGroup: AttributeDisplayGroup, formDefinitionId: String): List<AttributeDefinitionData> {
        var sortOrder = 0
        val addressAttribute = PelnetixConfig.createAttributeDefinition(
            _id = Sequence.getNextValStr(),
            columnName = "woAddress",
            displayName = text(SharedRes.strings.address),
            idx = sortOrder++,
            alias = text(SharedRes.strings.address),
            fieldLength = 130,
            canSearch = true,
            canFilter = true,
            fieldType = FieldType.FieldTypeString.toString(),
            formDefinitionId = formDefinitionId,
            displayGroupId = locationDisplayGroup._id
        )
        val facilityIdAttribute = PelnetixConfig.createAttributeDefinition(
            _id = Sequence.getNextValStr(),
            columnName = "facilityId",
            displayName = text(SharedRes.strings.facility_id),
            idx = sortOrder++,
            alias = text(SharedRes.strings.facility_id),
            canSearch = true,
            canFilter = true,
            fieldType = FieldType.FieldTypeString.toString(),
            formDefinitionId = formDefinitionId,
            displayGroupId = locationDisplayGroup._id
        )
        val levelIdAttribute = PelnetixConfig.createAttributeDefinition(
            _id = Sequence.getNextValStr(),
            columnName = "levelId",
            displayName = text(SharedRes.strings.level_id),
            idx = sortOrder++,
            alias = text(SharedRes.strings.level_id),
            canSearch = true,
            canFilter = true,
            fieldType = FieldType.FieldTypeString.toString(),
            formDefinitionId = formDefinitionId,
            displayGroupId = locationDisplayGroup._id
        )

        // Geometry-typed field with a fieldLength of 10.
        val geometryAttribute = PelnetixConfig.createAttributeDefinition(
            _id = Sequence.getNextValStr(),
            columnName = "geometry",
            displayName = text(SharedRes.strings.geometry),
            idx = sortOrder++,
            alias = text(SharedRes.strings.geometry),
            fieldLength = 10,
            canSearch = true,
            canFilter = true,
            fieldType = FieldType.FieldTypeGeometry.name,
            formDefinitionId = formDefinitionId,
            displayGroupId = locationDisplayGroup._id
        )
        // validationRule is a "|"-separated list of 14 entries. Each entry is a key, a display
        // label and a one-letter code separated by ";". The keys name position properties such as
        // x, y, the accuracies, the dilution values, satellites and dateTime.
        val metadataAttribute = PelnetixConfig.createAttributeDefinition(
            _id = Sequence.getNextValStr(),
            columnName = "metadata",
            displayName = text(SharedRes.strings.location),
            idx = sortOrder++,
            alias = text(SharedRes.strings.location),
            canSearch = true,
            canFilter = true,
            fieldType = "FieldTypePositionMetaData",
            validationRule = "x;Longitude;b" +
                    "|y;Latitude;b" +
                    "|horizontalAccuracy;H. Acc.;b" +
                    "|verticalAccuracy;V. Acc.;b" +
                    "|fixType;Fix Type;d" +
                    "|source;Source;d" +
                    "|pdop;PDOP;d" +
                    "|hdop;HDOP;d" +
                    "|geoidHeight;Geoid H.;d" +
                    "|geoidModel;Geoid Model;d" +
                    "|hamsl;H. MSL;b" +
                    "|hae;H. Ellips.;d" +
                    "|satellites;Satellites;d" +
                    "|dateTime;Date;d",
            formDefinitionId = formDefinitionId,
            displayGroupId = locationDisplayGroup._id
        )
        return listOf(addressAttribute, facilityIdAttribute, levelIdAttribute, geometryAttribute, metadataAttribute)
    }

    /**
     * Returns exactly one definition: a domain-items list with idx 1 whose config sets
     * isCustomDataGrid.
     */
    private fun createAssetAttributes(assetsDisplayGroup: AttributeDisplayGroup, formDefinitionId: String):  List<AttributeDefinitionData> {
        return listOf(
            PelnetixConfig.createAttributeDefinition(
                _id = Sequence.getNextValStr(),
                columnName = "assetToInspect",
                displayName = text(SharedRes.strings.associated_assets),
                idx = 1,
                alias = text(SharedRes.strings.associated_assets),
                fieldLength = 255,
                validationRule = "list",
                canFilter = true,
                canSearch = true,
                fieldType = FieldType.FieldTypeDomainItems.toString(),
                formDefinitionId = formDefinitionId,
                displayGroupId = assetsDisplayGroup._id,
                config = AttributeDefinitionData.Config(isCustomDataGrid = true)
            ))
    }

    /**
     * Returns exactly one photos list definition. Its displayName and alias are fixed as "Photos"
     * instead of text() lookups.
     */
    private fun createAttachmentAttributes(attachmentDisplayGroup: AttributeDisplayGroup, formDefinitionId: String):  List<AttributeDefinitionData> {
        return listOf(
            PelnetixConfig.createAttributeDefinition(
                _id = Sequence.getNextValStr(),
                columnName = "cwAttachments",
                displayName = "Photos",
                idx = 500,
                alias = "Photos",
                validationRule = "list",
                canSearch = true,
                canFilter = true,
                fieldType = FieldType.FieldTypePhotos.toString(),
                formDefinitionId = formDefinitionId,
                displayGroupId = attachmentDisplayGroup._id
            )
        )
    }

    /**
     * Cost section. The result is the link definition, the default crew, the parent cost
     * definitions, then all child definitions. Parents come from CostsJsonAttributeDefinitions,
     * with the EL set first and then the material parents. Each parent is passed to one child
     * builder chosen by its column name.
     */
    private fun createCostAttributes(costDisplayGroup: AttributeDisplayGroup, formDefinitionId: String, isStoreroomLicensed: Boolean): List<AttributeDefinitionData> {
        // External URL definition with idx 0, placed first in the result.
        val elmUrlAttribute = PelnetixConfig.createAttributeDefinition(
            _id = Sequence.getNextValStr(),
            columnName = "cw_elm_url",
            displayName = text(SharedRes.strings.open_in_web_app),
            idx = 0,
            alias = text(SharedRes.strings.open_in_web_app),
            fieldType = FieldType.FieldTypeExternalUrl.toString(),
            formDefinitionId = formDefinitionId,
            displayGroupId = costDisplayGroup._id
        )
        // Built directly rather than through PelnetixConfig. It is hidden, read-only and shown on
        // the settings page, with displayOrder 10. Its config marks it as an array count field.
        val defaultCrew = AttributeDefinitionData(
            hiddenField = true,
            alias = text(SharedRes.strings.default_crew),
            isBindingField = false,
            displayGroupId = costDisplayGroup._id,
            columnName = "default_crew",
            displayName = text(SharedRes.strings.default_crew),
            settingsPage = true,
            canFilter = true,
            formDefinitionId = formDefinitionId,
            _id = Sequence.getNextValStr(),
            displayOrder = 10,
            stateField = false,
            cdmsAttributeId = "cw_default_crew",
            cdmsNtDataLength = 0L,
            cdmsNtDataIndex = 1L,
            readonly = true,
            fieldType = "FieldTypeString"
        ).apply {
            config = AttributeDefinitionData.Config(isArrayCountField = true)
        }

        // Holds parent cost definitions only. elmUrlAttribute and defaultCrew stay out of it, so
        // the child loop below never builds children for them.
        val list = arrayListOf<AttributeDefinitionData>()
        list.addAll(CostsJsonAttributeDefinitions.getELAttributeDefinitions(formDefinitionId, costDisplayGroup._id))
        // list.size is passed as the third argument. At this point it equals the number of EL
        // definitions already added, for example 2 if that call returned two.
        list.addAll(
            CostsJsonAttributeDefinitions.getMaterialAttributeDefinition(
                formDefinitionId,
                costDisplayGroup._id,
                list.size, isStoreroomLicensed = isStoreroomLicensed, isAssignToWorkOrderPermitted = true,
                directMaterialHiddenFields = listOf("material_material", "material_units", "material_date", "material_account", "material_cost_asset"),
                materialTypeMaterialVisibilityFieldMap = mapOf(
                    "1" to listOf("material_storeroom", "material_date", "material_account", "material_cost_asset"),
                    "2" to listOf( "material_storeroom_stock")))
        )
        // Collects the children of every parent in list, in parent order.
        val list1 = arrayListOf<AttributeDefinitionData>()
        // Dispatches by column name. "cw_labor_json" and "cw_equipment_json" have their own
        // builders. Every other parent, whatever its column, goes to the material builder along
        // with the storeroom flag.
        list.forEach {
            when(it.columnName){
                "cw_labor_json" -> {
                    list1.addAll(
                        LaborCostAttributeDefinitions.getAttributeDefinitions(
                            formDefinitionId,
                            it,
                            PelnetixDomainItemSource.PELNETIX_WORKORDER
                        )
                    )
                }
                "cw_equipment_json" -> {
                    list1.addAll(
                        EquipmentCostAttributeDefinitions.getAttributeDefinitions(
                            formDefinitionId,
                            it,
                            PelnetixDomainItemSource.PELNETIX_WORKORDER
                        )
                    )
                }
                else -> {
                    list1.addAll(
                        MaterialCostAttributeDefinitions.getAttributeDefinitions(
                            formDefinitionId,
                            it,
                            PelnetixDomainItemSource.PELNETIX_WORKORDER,
                            isStoreroomLicensed
                        )
                    )
                }
            }
        }

        // Parents come before all children, and children keep the order of their parents in list.
        return listOf(elmUrlAttribute,defaultCrew) + list + list1
    }

    /**
     * Tasks section: parent definitions from TasksAttributeDefinitions, then the children of each
     * parent, with parents first in the result.
     */
    private fun createTasksAttributes(taskDisplayGroup: AttributeDisplayGroup, formDefinitionId: String): List<AttributeDefinitionData> {
        val list = arrayListOf<AttributeDefinitionData>()
        // list is still empty here, so sortOrder is 0.
        list.addAll(TasksAttributeDefinitions.getTaskParentAttributeDefinition(formDefinitionId, displayGroupId = taskDisplayGroup._id, sortOrder = list.size))
        val list1 = arrayListOf<AttributeDefinitionData>()
        list.forEach {
            // Each parent's children are appended in parent order.
            list1.addAll(TasksAttributeDefinitions.getAttributeDefinitions(formDefinitionId, it))
        }
        return list + list1
    }

    /**
     * Adds the three related-activity groups directly to the caller's map. Each holds one
     * domain-items list definition keyed by its column name, the same shape groupBy gives the
     * other groups.
     */
    private fun createRelatedActivityAttributes(
        displayGroups: MutableMap<AttributeDisplayGroup, Map<String, List<AttributeDefinitionData>>>,
        formDefinitionId: String
    ) {
        // Resolved once and reused for the group name, display name and alias.
        val relatedInspectionText = text(SharedRes.strings.related_inspections)
        // sortOrder is this class's RelatedInspections ordinal, 7.
        val relatedInspectionsDisplayGroup = AttributeDisplayGroup(
            _id = Sequence.getNextValStr(),
            relatedInspectionText,
            sortOrder = WorkOrderDisplayGroupSortOrder.RelatedInspections.ordinal,
            formDefinitionId = formDefinitionId
        )
        // Array-flagged list with idx 1 and canFilter false. Its displayGroupId is the group
        // created just above.
        val relatedInspectionsAttribute = PelnetixConfig.createAttributeDefinition(
            _id = Sequence.getNextValStr(),
            columnName = "cw_inspections",
            displayName = relatedInspectionText, idx = 1, alias = relatedInspectionText,
            fieldType = FieldType.FieldTypeDomainItems.toString(),
            fieldLength = 255, validationRule = "list", canFilter = false, canSearch = true,
            formDefinitionId = formDefinitionId,
            displayGroupId = relatedInspectionsDisplayGroup._id,
            config = AttributeDefinitionData.Config(isArrayField = true)
        )

        val relatedWorkOrdersText = text(SharedRes.strings.related_work_orders)

        val relatedWorkOrdersDisplayGroup = AttributeDisplayGroup(
            _id = Sequence.getNextValStr(),
            relatedWorkOrdersText,
            sortOrder = WorkOrderDisplayGroupSortOrder.RelatedWorkOrders.ordinal,
            formDefinitionId = formDefinitionId
        )
        // Same settings as the related inspections list, for the cw_workorders column.
        val relatedWorkOrdersAttribute = PelnetixConfig.createAttributeDefinition(
            _id = Sequence.getNextValStr(),
            columnName = "cw_workorders",
            displayName = relatedWorkOrdersText, idx = 1, alias = relatedWorkOrdersText,
            fieldType = FieldType.FieldTypeDomainItems.toString(),
            fieldLength = 255, validationRule = "list", canFilter = false, canSearch = true,
            formDefinitionId = formDefinitionId,
            displayGroupId = relatedWorkOrdersDisplayGroup._id,
            config = AttributeDefinitionData.Config(isArrayField = true)
        )

        val relatedServiceRequestsText = text(SharedRes.strings.related_service_requests)

        // sortOrder comes from ServiceRequestAttributeDefinitions' enum, not this class's
        // RelatedServiceRequest constant, so its value follows that enum's ordering.
        val serviceRequestsDisplayGroup = AttributeDisplayGroup(
            _id = Sequence.getNextValStr(),
            relatedServiceRequestsText,
            sortOrder = ServiceRequestAttributeDefinitions.ServiceRequestDisplayGroupSortOrder.RelatedServiceRequest.ordinal,
            formDefinitionId = formDefinitionId
        )
        // Unlike the other two related lists, its config sets isArrayField to false.
        val serviceRequestAttribute = PelnetixConfig.createAttributeDefinition(
            _id = Sequence.getNextValStr(),
            columnName = "cw_servicerequests",
            displayName = relatedServiceRequestsText, idx = 1, alias = relatedServiceRequestsText,
            fieldType = FieldType.FieldTypeDomainItems.toString(),
            fieldLength = 255, validationRule = "list", canFilter = false, canSearch = true,
            formDefinitionId = formDefinitionId,
            displayGroupId = serviceRequestsDisplayGroup._id,
            config = AttributeDefinitionData.Config(isArrayField = false)
        )
        // Inspections, then work orders, then service requests are inserted after Tasks, so these
        // groups are the last ones passed to the group insert.
        displayGroups[relatedInspectionsDisplayGroup] = mapOf(relatedInspectionsAttribute.columnName to listOf(relatedInspectionsAttribute))
        displayGroups[relatedWorkOrdersDisplayGroup] = mapOf(relatedWorkOrdersAttribute.columnName to listOf(relatedWorkOrdersAttribute))
        displayGroups[serviceRequestsDisplayGroup] = mapOf(serviceRequestAttribute.columnName to listOf(serviceRequestAttribute))
    }
}
