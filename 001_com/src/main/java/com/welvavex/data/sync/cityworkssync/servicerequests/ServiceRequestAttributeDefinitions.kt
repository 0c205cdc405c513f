/*
 * Builds the form layout for a service request in memory: a map from display groups to their
 * attribute definitions, and within each group the definitions are keyed by column name.
 * createDisplayGroupsAndAttributes is the only public method. For each section it creates a group
 * with newAttributeDisplayGroup, passes that group to a private builder that copies the group's
 * _id onto each top-level attribute, and stores the builder's map under the group. The injected
 * credentials service supplies the employee SID defaults and the user id for the storeroom licence
 * check. The session-scoped ConfigDatabase backs the custom-field query. Cost attributes come from
 * parent JSON definitions, and the labor, equipment and material cost builders expand each parent
 * into child definitions.
 */
package com.welvavex.data.sync.cityworkssync.servicerequests

import androidx.compose.runtime.internal.StabilityInferred
import com.welvavex.config.ConfigDatabase
import com.welvavex.data.ConfigDatabaseUtil
import com.welvavex.data.Sequence
import com.welvavex.data.repository.newAttributeDisplayGroup
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData.Config
import com.welvavex.data.repository.domainitem.FieldType
import com.welvavex.data.sync.cityworkssync.PelnetixConfig.createAttributeDefinition
import com.welvavex.data.sync.cityworkssync.PelnetixDomainItemSource
import com.welvavex.data.repository.attributedefinition.ChildAttributeStatus
import com.welvavex.data.sync.cityworkssync.attributedefinitions.CostsJsonAttributeDefinitions
import com.welvavex.data.sync.cityworkssync.attributedefinitions.EquipmentCostAttributeDefinitions
import com.welvavex.data.sync.cityworkssync.attributedefinitions.LaborCostAttributeDefinitions
import com.welvavex.data.sync.cityworkssync.attributedefinitions.MaterialCostAttributeDefinitions
import com.welvavex.di.Computed
import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.models.FieldDataType
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.debug
import com.welvavex.kmp.util.getColumnName
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import tables.pelnetix.CWCustomField
import tables.domain.Relationship
import tables.forms.AttributeDisplayGroup

/**
 * The object holds only the two dependencies declared below as state. Every map, list and
 * definition it returns is created inside the call that returns it, so repeated calls do not share
 * attribute objects through this object.
 */
@StabilityInferred(parameters = 0)
object ServiceRequestAttributeDefinitions : KoinComponent, DbClient {

    /**
     * Koin's inject() resolves lazily on first access, so the credentials service only has to be
     * registered before the first call reads it. It supplies getUserId() for the storeroom licence
     * lookup and getPelnetixEmployeeSid() for the initiated-by and submit-to defaults.
     */
    val credentialsServiceInterface: CredentialsServiceInterface by inject()

    // Resolved from the session scope
    private val configDatabase: ConfigDatabase by Computed { getKoin().getScope("SESSION_SCOPE").get<ConfigDatabase>() }

    /**
     * Each position is converted to Long and used as a group's sortorder. Values 0 to 3 cover the
     * leading sections and values from 101 upward cover the trailing ones. A consumer that orders
     * by sortorder therefore shows CallerInformation (3) before AssociatedAsset (101), even though
     * the builder inserts AssociatedAsset into the result map first.
     */
    enum class ServiceRequestDisplayGroupSortOrder(val position: Int) {
        General(0),
        CustomField(1),
        Location(2),
        CallerInformation(3),
        /**
         * Any new group that belongs between Location and the trailing sections needs a position
         * above 3 and below 101. Only the position decides where a group sorts, not the order of
         * its insertion into the map.
         */
        AssociatedAsset(101),
        Attachments(102),
        Costs(104),
        RelatedInspections(105),
        RelatedWorkOrders(106),
        RelatedServiceRequest(107),
        RelatedPllTask(108),
        UniversalCustomField(109)
    }

    /**
     * mutableMapOf keeps insertion order, so the returned groups run: General, CustomField,
     * Location, AssociatedAsset, CallerInformation, Attachments, Costs, then the three
     * related-activity groups appended at the end. formDefinitionId is copied onto every group and
     * attribute. defaultPriority ends up only as the default of the General group's priority
     * attribute. Each group is created before its builder runs, because the builders read
     * group._id for displayGroupId.
     */
    fun createDisplayGroupsAndAttributes(
        formDefinitionId: String,
        defaultPriority: String?
    ): MutableMap<AttributeDisplayGroup, Map<String, List<AttributeDefinitionData>>> {
        debug("Constructing the AttributeDefinitions for Pelnetix Inspection form")
        // The map is mutable because createRelatedActivityAttributes adds its three groups into
        // this same instance in place, rather than returning them to be merged.
        val attributeDisplayGroups: MutableMap<AttributeDisplayGroup, Map<String, List<AttributeDefinitionData>>> = mutableMapOf()

        // Adding general group
        val generalGroup = newAttributeDisplayGroup(
            _id = Sequence.getNextValStr(),
            description = text(SharedRes.strings.general),
            sortorder = ServiceRequestDisplayGroupSortOrder.General.position.toLong(),
            formdefinition = formDefinitionId
        )
        // The General group object must exist before this call, because every top-level attribute
        // in it takes displayGroupId = generalGroup._id. The two comment children reach the group
        // only through their parent.
        val generalAttributes = createGeneralAttributes(
            formDefinitionId = formDefinitionId,
            generalGroup = generalGroup,
            defaultPriority = defaultPriority
        )
        attributeDisplayGroups[generalGroup] = generalAttributes

        // Adding custom field group
        val customFieldGroup = newAttributeDisplayGroup(
            _id = Sequence.getNextValStr(),
            description = text(SharedRes.strings.custom_fields),
            sortorder = ServiceRequestDisplayGroupSortOrder.CustomField.position.toLong(),
            formdefinition = formDefinitionId
        )
        // The custom field group is stored with an empty map. It reaches the caller as a group
        // with position 1 and no attribute definitions beneath it.
        attributeDisplayGroups[customFieldGroup] = emptyMap()


        // Adding location group
        val locationGroup = newAttributeDisplayGroup(
            _id = Sequence.getNextValStr(),
            description = text(SharedRes.strings.location),
            sortorder = ServiceRequestDisplayGroupSortOrder.Location.position.toLong(),
            formdefinition = formDefinitionId
        )
        // The location builder returns six definitions keyed by column name, all pointing at
        // locationGroup._id.
        val locationAttributes = createLocationAttributes(
            formDefinitionId = formDefinitionId,
            locationGroup = locationGroup
        )
        attributeDisplayGroups[locationGroup] = locationAttributes

        // Adding Associated assets group
        val associatedAssetGroup = newAttributeDisplayGroup(
            _id = Sequence.getNextValStr(),
            description = text(SharedRes.strings.associated_assets),
            sortorder = ServiceRequestDisplayGroupSortOrder.AssociatedAsset.position.toLong(),
            formdefinition = formDefinitionId
        )
        // The builder's map is stored directly. It holds the single editable assetToInspect list
        // attribute with the add button enabled.
        attributeDisplayGroups[associatedAssetGroup] = createAssociatedAssetAttributes(
            formDefinitionId = formDefinitionId,
            associatedAssetGroup = associatedAssetGroup
        )

        // Adding Caller information
        val callerGroup = newAttributeDisplayGroup(
            _id = Sequence.getNextValStr(),
            description = text(SharedRes.strings.caller_information),
            sortorder = ServiceRequestDisplayGroupSortOrder.CallerInformation.position.toLong(),
            formdefinition = formDefinitionId
        )

        // The caller group is inserted after the associated-asset group but carries position 3, so
        // sorting by sortorder places it ahead of AssociatedAsset (101).
        val callerInfoAttributes = createCallerInfoAttributes(
            formDefinitionId = formDefinitionId,
            calerInfoGroup = callerGroup,
            defaultPriority = defaultPriority
        )
        attributeDisplayGroups[callerGroup] = callerInfoAttributes

        // Adding attachments attributes
        val attachmentGroup = newAttributeDisplayGroup(
            _id = Sequence.getNextValStr(),
            description = text(SharedRes.strings.attachments),
            sortorder = ServiceRequestDisplayGroupSortOrder.Attachments.position.toLong(),
            formdefinition = formDefinitionId
        )
        attributeDisplayGroups[attachmentGroup] = createAttachmentAttribute(
            formDefinitionId = formDefinitionId,
            attachmentGroup = attachmentGroup
        )


        // Adding Costs attributes
        val costGroup = newAttributeDisplayGroup(
            _id = Sequence.getNextValStr(),
            description = text(SharedRes.strings.costs),
            sortorder = ServiceRequestDisplayGroupSortOrder.Costs.position.toLong(),
            formdefinition = formDefinitionId
        )

        // The licence is looked up for the current user id on every call. The Boolean is passed
        // only to the cost builder. There the material parent definitions receive it both as
        // isStoreroomLicensed and, negated, as visibility, and the material child builder receives
        // it as well.
        val isStoreroomLicensed = ConfigDatabaseUtil.isStoreroomLicensed(credentialsServiceInterface.getUserId())

        // The cost builder returns the external URL attribute, the parent cost definitions and all
        // of their children, merged into one map keyed by column name.
        val costAttributes = createCostAttributes(
            formDefinitionId = formDefinitionId,
            costGroup = costGroup,
            isStoreroomLicensed = isStoreroomLicensed
        )
        attributeDisplayGroups[costGroup] = costAttributes


        // Adding related activity attributes
        createRelatedActivityAttributes(attributeDisplayGroups, formDefinitionId)
        // By this point the method has made ten insertions: seven from this method and three from
        // createRelatedActivityAttributes.
        return attributeDisplayGroups
    }

    /**
     * Reads every CWCustomField row whose apply-to table is REQUEST, groups the rows by
     * categoryId, and converts each row into an attribute in the given display group. For each
     * field it also adds one Relationship whose parent is the category attribute, with parentvalue
     * set to the category id as text and childvalue SHOW_ALL_RECORDS. This links every field to
     * the category value that owns it. The method returns those relationships paired with the
     * field attributes keyed by column name.
     */
    private fun createCustomFieldAttributes(
        formDefinitionId: String,
        displayGroupId: String,
        customFieldCategoryAttributeDefinition: AttributeDefinitionData
    ): Pair<List<Relationship>, Map<String, List<AttributeDefinitionData>>> {
        // linkedMapOf keeps keys in the order they are first put. Categories therefore appear in
        // the order groupBy first met them, and fields within a category keep query order.
        val allCustomFieldAttributes = linkedMapOf<String, List<AttributeDefinitionData>>()
        val relationships = mutableListOf<Relationship>()
        // The query loads all matching rows into memory at once. An empty result yields an empty
        // relationship list and an empty map.
        val serviceRequestCustomFields = configDatabase.cWCustomFieldQueries.selectByApplyToTable("REQUEST").executeAsList()
        // groupBy keeps the first-seen order of each categoryId. All rows with an equal categoryId
        // go into one list in their query order, so one category's fields are never split.
        val customFieldMap = serviceRequestCustomFields.groupBy { it.categoryId }

        customFieldMap.forEach { (categoryId, customFields) ->
            val customFieldAttributes = mutableListOf<AttributeDefinitionData>()
            customFields.forEach { cwCustomField ->
                val customFieldAttribute = toAttributeDefinition(cwCustomField, formDefinitionId, displayGroupId)
                // Exactly one Relationship is added per custom field, so the relationship count
                // always equals the number of REQUEST rows the query returned. Each relationship
                // takes its own id from Sequence.
                relationships.add(
                    Relationship(
                        _id = Sequence.getNextValStr(),
                        parent_attributedefinition_id = customFieldCategoryAttributeDefinition.id,
                        parentvalue = categoryId.toString(),
                        child_attributedefinition_id = customFieldAttribute.id,
                        childvalue = "SHOW_ALL_RECORDS",
                        defaultvalue = null
                    )
                )
                customFieldAttributes.add(customFieldAttribute)
            }
            // putAll merges this category's fields into the result. Column names embed
            // custFieldId, so keys collide only when two rows share both the id and the
            // getColumnName output. In that case the later category's list replaces the earlier
            // one.
            allCustomFieldAttributes.putAll(customFieldAttributes.groupBy { it.columnName })
        }

        // The relationships come first in the pair and the attribute map second. The two are built
        // in the same loop, so every relationship's child id belongs to an attribute in the map,
        // unless that attribute's entry was replaced in the merge above.
        return Pair(relationships, allCustomFieldAttributes)
    }

    /**
     * Three FieldDataType values have their own field type: VARCHAR maps to FieldTypeString, DATE
     * to FieldTypeDate and NUMERIC to FieldTypeDouble. Every other entry falls back to
     * FieldTypeString, so an unrecognised data type still produces a text field rather than
     * failing.
     */
    private fun getCustomFieldType(customField: FieldDataType): String {
        return when (customField) {
            FieldDataType.VARCHAR -> "FieldTypeString"
            FieldDataType.DATE -> "FieldTypeDate"
            FieldDataType.NUMERIC -> "FieldTypeDouble"
            else -> "FieldTypeString"
        }
    }

    /**
     * The cf_ prefix and the id keep two fields with the same display name apart. For example, id
     * 42 gives cf_42_ followed by whatever getColumnName returns for the name. A null id is
     * written as the text null by the string template.
     */
    private fun getCustomFieldColumnName(customFieldId: Long?, name: String): String {
        return "cf_${customFieldId}_${getColumnName(name)}"
    }

    /**
     * Converts one CWCustomField row into an attribute definition that is editable in both modes.
     * Every nullable row value gets a fallback: an empty name, FieldDataType entry 0, sort order
     * 0, an empty reference table and no code-description JSON. The definition's id comes from
     * Sequence, and its column name comes from getCustomFieldColumnName, which uses the row's
     * custFieldId.
     */
    private fun toAttributeDefinition(
        cwCustomField: CWCustomField,
        formDefinitionId: String,
        attributeDisplayGroupId: String
    ): AttributeDefinitionData {
        // A missing name becomes the empty string. That same value then serves as the column-name
        // suffix source, the description and the alias.
        val custFieldName = cwCustomField.custFieldName ?: ""
        // custFieldType is used as an index into FieldDataType.entries, which follow declaration
        // order. A null selects entry 0, and a value outside 0 until entries.size throws
        // IndexOutOfBoundsException before any definition is built.
        val customFieldType = getCustomFieldType(FieldDataType.entries[cwCustomField.custFieldType?.toInt() ?: 0])
        // For example, a useCodeDesc of ABC becomes { "CodeType":"abc"}. trimIndent leaves this
        // single-line text as it is, and a null useCodeDesc stays null.
        val useCodeDesc = cwCustomField.useCodeDesc?.let { "{ \"CodeType\":\"${it.lowercase()}\"}".trimIndent() }
        // For example, code type APRIORIT gives cw_ct_apriorit, the same form as the priority
        // attribute's referenceDataTable below. A null or empty code type gives an empty string,
        // not null.
        val dtApplyTo =
            if (cwCustomField.codeType.isNullOrEmpty()) "" else "cw_ct_${cwCustomField.codeType.lowercase()}"
        val isRequired = cwCustomField.isRequired
        // Only the exact value 1 makes the field mandatory. Null, 0 and any other number all leave
        // it optional.
        val isRequiredAsBoolean = isRequired != null && isRequired.toInt() == 1
        // -9999.0 for both bounds means no range is set
        val config: Config? =
            if (cwCustomField.minValue == -9999.0 && cwCustomField.maxValue == -9999.0) null else
                cwCustomField.run {
                    // For example, min 0.0 and max 100.0 give a Range config holding "0.0" and
                    // "100.0". The config is dropped only when both bounds equal -9999.0. If just
                    // one bound is -9999.0, that bound still goes in as "-9999.0", and a null
                    // bound goes in as null.
                    Config(
                        maxValue = maxValue?.toString(),
                        minValue = minValue?.toString(),
                        Type = "Range",
                    )
                }
        // The positional arguments pass custFieldName twice, around the sort order taken from
        // sequenceId (0 when null). They then pass the default value, the cw_ct_ table name and
        // the code-description JSON. The named flags make every custom field editable in both
        // modes and mandatory only when isRequired allows it.
        return createAttributeDefinition(
            Sequence.getNextValStr(),
            getCustomFieldColumnName(cwCustomField.custFieldId, custFieldName),
            custFieldName,
            cwCustomField.sequenceId?.toInt() ?: 0,
            custFieldName,
            cwCustomField.defaultValue,
            dtApplyTo,
            useCodeDesc,
            isMandatory = isRequiredAsBoolean,
            isEditable = true,
            isEditableInEditMode = true,
            type = customFieldType,
            formDefinitionId = formDefinitionId,
            displayGroupId = attributeDisplayGroupId,
            config = config
        )
    }

    /**
     * Adds three groups straight into the caller's map instead of returning them. Each group holds
     * one FieldTypeDomainItems list attribute keyed by its column name: cw_inspections,
     * cw_workorders or cw_servicerequests. Every one is not editable but is editable in edit mode,
     * and each has sortOrder 1, length 255 and an empty Config.
     */
    private fun createRelatedActivityAttributes(
        attributeDisplayGroups: MutableMap<AttributeDisplayGroup, Map<String, List<AttributeDefinitionData>>>,
        formDefinitionId: String
    ) {


        // Adding related inspection group
        val relatedInspectionGroup = newAttributeDisplayGroup(
            _id = Sequence.getNextValStr(),
            description = text(SharedRes.strings.related_inspections),
            sortorder = ServiceRequestDisplayGroupSortOrder.RelatedInspections.position.toLong(),
            formdefinition = formDefinitionId
        )
        // The map key must equal the attribute's columnName. This matches the keys that groupBy
        // produces for the other groups, so lookups by column name work the same way across all
        // groups.
        attributeDisplayGroups[relatedInspectionGroup] = mapOf(
            "cw_inspections" to listOf(
                createAttributeDefinition(
                    id = Sequence.getNextValStr(),
                    columnName = "cw_inspections",
                    description = text(SharedRes.strings.related_inspections),
                    sortOrder = 1,
                    aliasName = text(SharedRes.strings.related_inspections),
                    parseValueRegex = "list",
                    length = 255,
                    isMandatory = false,
                    isEditable = false,
                    isEditableInEditMode = true,
                    type = "FieldTypeDomainItems",
                    formDefinitionId = formDefinitionId,
                    displayGroupId = relatedInspectionGroup._id,
                    config = Config()
                )
            )
        )

        // Adding related work order group
        val relatedWorkOrderGroup = newAttributeDisplayGroup(
            _id = Sequence.getNextValStr(),
            description = text(SharedRes.strings.related_work_orders),
            sortorder = ServiceRequestDisplayGroupSortOrder.RelatedWorkOrders.position.toLong(),
            formdefinition = formDefinitionId
        )
        // This entry has the same layout as the inspection entry. Only the column name, the label
        // string and the owning group differ.
        attributeDisplayGroups[relatedWorkOrderGroup] = mapOf(
            "cw_workorders" to listOf(
                createAttributeDefinition(
                    id = Sequence.getNextValStr(),
                    columnName = "cw_workorders",
                    description = text(SharedRes.strings.related_work_orders),
                    sortOrder = 1,
                    aliasName = text(SharedRes.strings.related_work_orders),
                    parseValueRegex = "list",
                    length = 255,
                    isMandatory = false,
                    isEditable = false,
                    isEditableInEditMode = true,
                    type = "FieldTypeDomainItems",
                    formDefinitionId = formDefinitionId,
                    displayGroupId = relatedWorkOrderGroup._id,
                    config = Config()
                )
            )
        )


        // Adding related service request group
        val relatedServiceRequestGroup = newAttributeDisplayGroup(
            _id = Sequence.getNextValStr(),
            description = text(SharedRes.strings.related_service_requests),
            sortorder = ServiceRequestDisplayGroupSortOrder.RelatedServiceRequest.position.toLong(),
            formdefinition = formDefinitionId
        )
        // This is the last group added. Its position 107 keeps it after related work orders (106)
        // when groups are sorted.
        attributeDisplayGroups[relatedServiceRequestGroup] = mapOf(
            "cw_servicerequests" to listOf(
                createAttributeDefinition(
                    id = Sequence.getNextValStr(),
                    columnName = "cw_servicerequests",
                    description = text(SharedRes.strings.related_service_requests),
                    sortOrder = 1,
                    aliasName = text(SharedRes.strings.related_service_requests),
                    parseValueRegex = "list",
                    length = 255,
                    isMandatory = false,
                    isEditable = false,
                    isEditableInEditMode = true,
                    type = "FieldTypeDomainItems",
                    formDefinitionId = formDefinitionId,
                    displayGroupId = relatedServiceRequestGroup._id,
                    config = Config()
                )
            )
        )
    }

    /**
     * Builds fifteen top-level attributes plus two JSON children of the comments attribute,
     * numbered by a counter that starts at 0. Trace: workOrderType 0, status 1, initiatedBySid 2,
     * project 3, prjCompleteDate 4, priority 5, submitToSid 6, dispatchToSid 7, dispatchToDate 8,
     * cw_comments_json 9, comments_comment 10, _status 11, resolution 12, investigation 13,
     * investigationDate 14. requestId and reqCustFieldCatId both get 15, because neither call
     * increments the counter.
     */
    private fun createGeneralAttributes(
        formDefinitionId: String,
        generalGroup: AttributeDisplayGroup,
        defaultPriority: String?,
    ): Map<String, List<AttributeDefinitionData>> {
        val attributes = mutableListOf<AttributeDefinitionData>()
        // sortOrder++ passes the current value and then advances it. The list order and the sort
        // order therefore agree up to the last two attributes.
        var sortOrder = 0

        // The workOrderType column is labelled with the generic description string. It defaults to
        // "1", is typed FieldTypeInteger, and takes its choices from sr_work_order_type.
        attributes.add(
            createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "workOrderType",
                description = text(SharedRes.strings.description),
                sortOrder = sortOrder++,
                aliasName = text(SharedRes.strings.description),
                defaultValue = "1",
                referenceDataTable = "sr_work_order_type",
                type = "FieldTypeInteger",
                formDefinitionId = formDefinitionId,
                displayGroupId = generalGroup._id,
            )
        )

        // Status choices come from city_works_service_request_status, with length 10 and an
        // empty-string default.
        attributes.add(
            createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "status",
                description = text(SharedRes.strings.status),
                sortOrder = sortOrder++,
                aliasName = text(SharedRes.strings.status),
                defaultValue = "",
                referenceDataTable = "city_works_service_request_status",
                length = 10,
                isMandatory = false,
                isEditable = true,
                isEditableInEditMode = true,
                type = "FieldTypeString",
                formDefinitionId = formDefinitionId,
                displayGroupId = generalGroup._id,
            )
        )


        // The default is the current employee's SID converted to text. The attribute is not
        // editable in either mode, so the initiator stays whatever that default set.
        attributes.add(
            createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "initiatedBySid",
                description = text(SharedRes.strings.initiated_by),
                sortOrder = sortOrder++,
                aliasName = text(SharedRes.strings.initiated_by),
                defaultValue = credentialsServiceInterface.getPelnetixEmployeeSid().toString(),
                referenceDataTable = "cw_employee_service_request_initiated_by",
                length = 100,
                isMandatory = false,
                isEditable = false,
                isEditableInEditMode = false,
                type = "FieldTypeString",
                formDefinitionId = formDefinitionId,
                displayGroupId = generalGroup._id,
            )
        )

        // Project choices come from pelnetix_project. No default or length is passed, so those are
        // left to createAttributeDefinition's own defaults.
        attributes.add(
            createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "project",
                description = text(SharedRes.strings.project),
                sortOrder = sortOrder++,
                aliasName = text(SharedRes.strings.project),
                referenceDataTable = "pelnetix_project",
                isMandatory = false,
                isEditable = true,
                isEditableInEditMode = true,
                type = "FieldTypeString",
                formDefinitionId = formDefinitionId,
                displayGroupId = generalGroup._id,
            )
        )

        // This is a plain date field with length 30 and no default. The dispatchToDate and
        // investigationDate attributes use the same date layout.
        attributes.add(
            createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "prjCompleteDate",
                description = text(SharedRes.strings.projected_complete),
                sortOrder = sortOrder++,
                aliasName = text(SharedRes.strings.projected_complete),
                length = 30,
                isMandatory = false,
                isEditable = true,
                isEditableInEditMode = true,
                type = "FieldTypeDate",
                formDefinitionId = formDefinitionId,
                displayGroupId = generalGroup._id,
            )
        )

        // defaultPriority is passed through unchanged, so a null argument leaves priority with a
        // null default. Choices come from cw_ct_apriorit.
        attributes.add(
            createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "priority",
                description = text(SharedRes.strings.priority),
                sortOrder = sortOrder++,
                aliasName = text(SharedRes.strings.priority),
                defaultValue = defaultPriority,
                referenceDataTable = "cw_ct_apriorit",
                length = 10,
                isMandatory = false,
                isEditable = true,
                isEditableInEditMode = true,
                type = "FieldTypeString",
                formDefinitionId = formDefinitionId,
                displayGroupId = generalGroup._id,
            )
        )
        // It uses the same SID default as initiatedBySid, but this field is editable in both
        // modes, so the recipient can be changed after the default is applied.
        attributes.add(
            createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "submitToSid",
                description = text(SharedRes.strings.submit_to),
                sortOrder = sortOrder++,
                aliasName = text(SharedRes.strings.submit_to),
                defaultValue = credentialsServiceInterface.getPelnetixEmployeeSid().toString(),
                referenceDataTable = "cw_employee_service_request_submit_to",
                length = 100,
                isMandatory = false,
                isEditable = true,
                isEditableInEditMode = true,
                type = "FieldTypeString",
                formDefinitionId = formDefinitionId,
                displayGroupId = generalGroup._id,
            )
        )

        // Dispatch-to has no default and takes its choices from
        // cw_employee_service_request_dispatch_to, unlike submit-to, which starts with the current
        // employee.
        attributes.add(
            createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "dispatchToSid",
                description = text(SharedRes.strings.dispatch_to),
                sortOrder = sortOrder++,
                aliasName = text(SharedRes.strings.dispatch_to),
                referenceDataTable = "cw_employee_service_request_dispatch_to",
                length = 100,
                isMandatory = false,
                isEditable = true,
                isEditableInEditMode = true,
                type = "FieldTypeString",
                formDefinitionId = formDefinitionId,
                displayGroupId = generalGroup._id,
            )
        )

        // The dispatch date is independent of dispatchToSid. Nothing here requires it when a
        // dispatch employee is chosen.
        attributes.add(
            createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "dispatchToDate",
                description = text(SharedRes.strings.dispatch_to_date),
                sortOrder = sortOrder++,
                aliasName = text(SharedRes.strings.dispatch_to_date),
                length = 30,
                isMandatory = false,
                isEditable = true,
                isEditableInEditMode = true,
                type = "FieldTypeDate",
                formDefinitionId = formDefinitionId,
                displayGroupId = generalGroup._id,
            )
        )

        // The comments parent is built and stored in a local before its children, because each
        // child points at it through parent = commentsParentAttribute.id.
        val commentsParentAttribute = createAttributeDefinition(
            id = Sequence.getNextValStr(),
            columnName = "cw_comments_json",
            description = text(SharedRes.strings.comments),
            sortOrder = sortOrder++,
            aliasName = text(SharedRes.strings.comments),
            isMandatory = false,
            isEditable = true,
            isEditableInEditMode = true,
            type = FieldType.FieldTypeJson.toString(),
            formDefinitionId = formDefinitionId,
            displayGroupId = generalGroup._id,
        ).apply {
            // The summary field names the comments_comment child column. Renaming that child
            // without updating this list would leave the summary pointing at a column that no
            // longer exists.
            config = Config(
                summaryDisplayFields = listOf("comments_comment")
            )
        }
        // The parent is added to the list before its children, so groupBy also places the
        // cw_comments_json key ahead of comments_comment and _status.
        attributes.add(commentsParentAttribute)

        // This is a JSON child of the comments parent. It has no displayGroupId and
        // belongs to the group only through that parent. Length is Int.MAX_VALUE, so no length
        // limit is applied in practice.
        attributes.add(
            createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "comments_comment",
                description = text(SharedRes.strings.comments),
                sortOrder = sortOrder++,
                aliasName = text(SharedRes.strings.comments),
                length = Int.MAX_VALUE,
                isMandatory = true,
                isEditable = true,
                isEditableInEditMode = true,
                type = "FieldTypeString",
                visibility = true,
                isAllowMultiSelect = false,
                formDefinitionId = formDefinitionId,
                parent = commentsParentAttribute.id,
            )
        )


        // This is a per-comment status kept alongside the comment text under the same JSON parent.
        // It defaults to ChildAttributeStatus.ADDED, so a new comment starts as added.
        attributes.add(
            createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "_status",
                description = "_status",
                sortOrder = sortOrder++,
                aliasName = "_status",
                defaultValue = ChildAttributeStatus.ADDED.toString(),
                length = 30,
                isMandatory = true,
                isEditable = true,
                isEditableInEditMode = true,
                type = "FieldTypeString",
                visibility = false,
                formDefinitionId = formDefinitionId,
                parent = commentsParentAttribute.id,
            )
        )

        // Resolution choices come from cw_ct_srreso, which is the same cw_ct_ table-name form that
        // toAttributeDefinition builds from a code type.
        attributes.add(
            createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "resolution",
                description = text(SharedRes.strings.resolution),
                sortOrder = sortOrder++,
                aliasName = text(SharedRes.strings.resolution),
                referenceDataTable = "cw_ct_srreso",
                isMandatory = false,
                isEditable = true,
                isEditableInEditMode = true,
                type = "FieldTypeString",
                formDefinitionId = formDefinitionId,
                displayGroupId = generalGroup._id,
            )
        )

        // Investigation is a Boolean flag with no default. Its date partner follows directly after
        // it.
        attributes.add(
            createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "investigation",
                description = text(SharedRes.strings.investigation),
                sortOrder = sortOrder++,
                aliasName = text(SharedRes.strings.investigation),
                isMandatory = false,
                isEditable = true,
                isEditableInEditMode = true,
                type = "FieldTypeBoolean",
                formDefinitionId = formDefinitionId,
                displayGroupId = generalGroup._id,
            )
        )

        // The literal default "now" is also used by callerTime. Any change to how that default is
        // interpreted affects both fields.
        attributes.add(
            createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "investigationDate",
                description = text(SharedRes.strings.investigation_date),
                sortOrder = sortOrder++,
                aliasName = text(SharedRes.strings.investigation_date),
                defaultValue = "now",
                length = 30,
                isMandatory = false,
                isEditable = true,
                isEditableInEditMode = true,
                type = "FieldTypeDate",
                formDefinitionId = formDefinitionId,
                displayGroupId = generalGroup._id,
            )
        )

        // This is a hidden integer column. sortOrder is passed without ++, so it gets 15 and the
        // counter does not advance.
        attributes.add(
            createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "requestId",
                description = text(SharedRes.strings.service_request),
                sortOrder = sortOrder,
                aliasName = text(SharedRes.strings.service_request),
                type = FieldType.FieldTypeInteger.toString(),
                visibility = false,
                formDefinitionId = formDefinitionId,
                displayGroupId = generalGroup._id,
            )
        )

        // This is hidden like requestId and shares sort order 15 with it. referenceDataTable is
        // explicitly null, so no choice list is attached.
        attributes.add(
            createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "reqCustFieldCatId",
                description = "reqCustFieldCatId",
                sortOrder = sortOrder,
                aliasName = "reqCustFieldCatId",
                referenceDataTable = null,
                isMandatory = false,
                isEditable = true,
                isEditableInEditMode = true,
                type = "FieldTypeInteger",
                visibility = false,
                formDefinitionId = formDefinitionId,
                displayGroupId = generalGroup._id,
            )
        )

        // Column names are unique in this list, so each key maps to a one-element list. The two
        // comment children are keyed here alongside the top-level attributes even though they
        // carry no displayGroupId.
        return attributes.groupBy { it.columnName }
    }

    /**
     * Builds six attributes with sort orders 0 to 5: probAddress with length 250, details with
     * length 500, facility_Id, level_Id, a hidden geometry field and the position metadata field.
     */
    private fun createLocationAttributes(
        formDefinitionId: String,
        locationGroup: AttributeDisplayGroup
    ): Map<String, List<AttributeDefinitionData>> {
        // A local list and counter are used here, so numbering restarts at 0 for this group,
        // independent of the General group's counter.
        val attributes = mutableListOf<AttributeDefinitionData>()
        var sortOrder = 0

        attributes.add(
            createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "probAddress",
                description = text(SharedRes.strings.address),
                sortOrder = sortOrder++,
                aliasName = text(SharedRes.strings.address),
                length = 250,
                isMandatory = false,
                isEditable = true,
                isEditableInEditMode = true,
                type = FieldType.FieldTypeString.toString(),
                formDefinitionId = formDefinitionId,
                displayGroupId = locationGroup._id,
            )
        )

        attributes.add(
            createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "details",
                description = text(SharedRes.strings.details),
                sortOrder = sortOrder++,
                aliasName = text(SharedRes.strings.details),
                length = 500,
                isMandatory = false,
                isEditable = true,
                isEditableInEditMode = true,
                type = FieldType.FieldTypeString.toString(),
                formDefinitionId = formDefinitionId,
                displayGroupId = locationGroup._id,
            )
        )

        attributes.add(
            createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "facility_Id",
                description = text(SharedRes.strings.facility_id),
                sortOrder = sortOrder++,
                aliasName = text(SharedRes.strings.facility_id),
                isMandatory = false,
                isEditable = true,
                isEditableInEditMode = true,
                type = FieldType.FieldTypeString.toString(),
                formDefinitionId = formDefinitionId,
                displayGroupId = locationGroup._id,
            )
        )

        attributes.add(
            createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "level_Id",
                description = text(SharedRes.strings.level_id),
                sortOrder = sortOrder++,
                aliasName = text(SharedRes.strings.level_id),
                isMandatory = false,
                isEditable = true,
                isEditableInEditMode = true,
                type = FieldType.FieldTypeString.toString(),
                formDefinitionId = formDefinitionId,
                displayGroupId = locationGroup._id,
            )
        )

        // Geometry is typed FieldTypeGeometry and hidden with visibility false. It stays in the
        // group so its value is stored alongside the visible location fields.
        attributes.add(
            createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "geometry",
                description = text(SharedRes.strings.geometry),
                sortOrder = sortOrder++,
                aliasName = text(SharedRes.strings.geometry),
                length = 10,
                isMandatory = false,
                isEditable = true,
                isEditableInEditMode = true,
                type = "FieldTypeGeometry",
                visibility = false,
                formDefinitionId = formDefinitionId,
                displayGroupId = locationGroup._id,
            )
        )

        // parseValueRegex is a pipe-separated list of 14 entries, each in the form field;label;flag,
        // where the flag is 'b' or 'd'. The first entry is "x;Longitude;b". Keep the exact
        // separators when editing.
        attributes.add(
            createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "metadata",
                description = text(SharedRes.strings.location),
                sortOrder = sortOrder++,
                aliasName = text(SharedRes.strings.location),
                parseValueRegex = "x;Longitude;b|y;Latitude;b|horizontalAccuracy;H. Acc.;b|verticalAccuracy;V. Acc.;b|fixType;Fix Type;d|source;Source;d|pdop;PDOP;d|hdop;HDOP;d|geoidHeight;Geoid H.;d|geoidModel;Geoid Model;d|hamsl;H. MSL;b|hae;H. Ellips.;d|satellites;Satellites;d|dateTime;Date;d",
                isEditable = true,
                isEditableInEditMode = true,
                type = "FieldTypePositionMetaData",
                formDefinitionId = formDefinitionId,
                displayGroupId = locationGroup._id,
            )
        )

        // Each of the six column names is distinct, so every key maps to a single definition.
        return attributes.groupBy { it.columnName }
    }

    /**
     * Builds twenty-one attributes numbered 0 to 20, from callerTime through followUpCall. The
     * calls that give no type or length leave both to createAttributeDefinition's defaults.
     * defaultPriority is accepted but does not appear in any definition here.
     */
    private fun createCallerInfoAttributes(
        formDefinitionId: String,
        calerInfoGroup: AttributeDisplayGroup,
        defaultPriority: String?,
    ): Map<String, List<AttributeDefinitionData>> {
        // A fresh counter is used here, so caller sort orders start at 0 regardless of the other
        // groups.
        val attributes = mutableListOf<AttributeDefinitionData>()
        var sortOrder = 0

        // callerTime defaults to "now", like investigationDate, and is a date field with length
        // 30.
        attributes.add(
            createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "callerTime",
                description = text(SharedRes.strings.caller_time),
                sortOrder = sortOrder++,
                aliasName = text(SharedRes.strings.caller_time),
                defaultValue = "now",
                length = 30,
                isMandatory = false,
                isEditable = true,
                isEditableInEditMode = true,
                type = "FieldTypeDate",
                formDefinitionId = formDefinitionId,
                displayGroupId = calerInfoGroup._id,
            )
        )

        // Caller type and caller title both read reference tables with length 10 and a null
        // default, so neither field is preset.
        attributes.add(
            createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "callerType",
                description = text(SharedRes.strings.caller_type),
                sortOrder = sortOrder++,
                aliasName = text(SharedRes.strings.caller_type),
                defaultValue = null,
                referenceDataTable = "city_works_service_request_caller_type",
                length = 10,
                isMandatory = false,
                isEditable = true,
                isEditableInEditMode = true,
                type = "FieldTypeString",
                formDefinitionId = formDefinitionId,
                displayGroupId = calerInfoGroup._id,
            )
        )

        attributes.add(
            createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "callerTitle",
                description = text(SharedRes.strings.caller_title),
                sortOrder = sortOrder++,
                aliasName = text(SharedRes.strings.caller_title),
                defaultValue = null,
                referenceDataTable = "city_works_service_request_caller_title",
                length = 10,
                isMandatory = false,
                isEditable = true,
                isEditableInEditMode = true,
                type = "FieldTypeString",
                formDefinitionId = formDefinitionId,
                displayGroupId = calerInfoGroup._id,
            )
        )

        attributes.add(
            createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "account",
                description = text(SharedRes.strings.account),
                sortOrder = sortOrder++,
                aliasName = text(SharedRes.strings.account),
                isMandatory = false,
                isEditable = true,
                isEditableInEditMode = true,
                formDefinitionId = formDefinitionId,
                displayGroupId = calerInfoGroup._id,
            )
        )

        attributes.add(
            createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "firstName",
                description = text(SharedRes.strings.first_name),
                sortOrder = sortOrder++,
                aliasName = text(SharedRes.strings.first_name),
                isMandatory = false,
                isEditable = true,
                isEditableInEditMode = true,
                formDefinitionId = formDefinitionId,
                displayGroupId = calerInfoGroup._id,
            )
        )

        attributes.add(
            createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "lastName",
                description = text(SharedRes.strings.last_name),
                sortOrder = sortOrder++,
                aliasName = text(SharedRes.strings.last_name),
                isMandatory = false,
                isEditable = true,
                isEditableInEditMode = true,
                formDefinitionId = formDefinitionId,
                displayGroupId = calerInfoGroup._id,
            )
        )

        attributes.add(
            createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "address",
                description = text(SharedRes.strings.address),
                sortOrder = sortOrder++,
                aliasName = text(SharedRes.strings.address),
                isMandatory = false,
                isEditable = true,
                isEditableInEditMode = true,
                formDefinitionId = formDefinitionId,
                displayGroupId = calerInfoGroup._id,
            )
        )

        attributes.add(
            createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "apartment_num",
                description = text(SharedRes.strings.apartment_num),
                sortOrder = sortOrder++,
                aliasName = text(SharedRes.strings.apartment_num),
                isMandatory = false,
                isEditable = true,
                isEditableInEditMode = true,
                formDefinitionId = formDefinitionId,
                displayGroupId = calerInfoGroup._id,
            )
        )

        attributes.add(
            createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "city",
                description = text(SharedRes.strings.city),
                sortOrder = sortOrder++,
                aliasName = text(SharedRes.strings.city),
                isMandatory = false,
                isEditable = true,
                isEditableInEditMode = true,
                formDefinitionId = formDefinitionId,
                displayGroupId = calerInfoGroup._id,
            )
        )

        attributes.add(
            createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "state",
                description = text(SharedRes.strings.state),
                sortOrder = sortOrder++,
                aliasName = text(SharedRes.strings.state),
                isMandatory = false,
                isEditable = true,
                isEditableInEditMode = true,
                formDefinitionId = formDefinitionId,
                displayGroupId = calerInfoGroup._id,
            )
        )

        attributes.add(
            createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "zipcode",
                description = text(SharedRes.strings.zipcode),
                sortOrder = sortOrder++,
                aliasName = text(SharedRes.strings.zipcode),
                isMandatory = false,
                isEditable = true,
                isEditableInEditMode = true,
                formDefinitionId = formDefinitionId,
                displayGroupId = calerInfoGroup._id,
            )
        )

        // District takes its choices from city_works_inspection_district, which is the only caller
        // field that draws on an inspection-named table.
        attributes.add(
            createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "district",
                description = text(SharedRes.strings.district),
                sortOrder = sortOrder++,
                aliasName = text(SharedRes.strings.district),
                defaultValue = null,
                referenceDataTable = "city_works_inspection_district",
                length = 10,
                isMandatory = false,
                isEditable = true,
                isEditableInEditMode = true,
                type = "FieldTypeString",
                formDefinitionId = formDefinitionId,
                displayGroupId = calerInfoGroup._id,
            )
        )

        // The four phone columns (day, work, cell and other) are all typed FieldTypeInteger rather
        // than string.
        attributes.add(
            createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "dayPhone",
                description = text(SharedRes.strings.day_phone),
                sortOrder = sortOrder++,
                aliasName = text(SharedRes.strings.day_phone),
                isMandatory = false,
                isEditable = true,
                isEditableInEditMode = true,
                type = "FieldTypeInteger",
                formDefinitionId = formDefinitionId,
                displayGroupId = calerInfoGroup._id,
            )
        )

        attributes.add(
            createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "workPhone",
                description = text(SharedRes.strings.work_phone),
                sortOrder = sortOrder++,
                aliasName = text(SharedRes.strings.work_phone),
                isMandatory = false,
                isEditable = true,
                isEditableInEditMode = true,
                type = "FieldTypeInteger",
                formDefinitionId = formDefinitionId,
                displayGroupId = calerInfoGroup._id,
            )
        )

        attributes.add(
            createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "cellPhone",
                description = text(SharedRes.strings.cell_phone),
                sortOrder = sortOrder++,
                aliasName = text(SharedRes.strings.cell_phone),
                isMandatory = false,
                isEditable = true,
                isEditableInEditMode = true,
                type = "FieldTypeInteger",
                formDefinitionId = formDefinitionId,
                displayGroupId = calerInfoGroup._id,
            )
        )

        attributes.add(
            createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "otherPhone",
                description = text(SharedRes.strings.other_phone),
                sortOrder = sortOrder++,
                aliasName = text(SharedRes.strings.other_phone),
                isMandatory = false,
                isEditable = true,
                isEditableInEditMode = true,
                type = "FieldTypeInteger",
                formDefinitionId = formDefinitionId,
                displayGroupId = calerInfoGroup._id,
            )
        )

        // Email and fax pass no type, so they take createAttributeDefinition's default type like
        // the name and address fields.
        attributes.add(
            createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "email",
                description = text(SharedRes.strings.email),
                sortOrder = sortOrder++,
                aliasName = text(SharedRes.strings.email),
                isMandatory = false,
                isEditable = true,
                isEditableInEditMode = true,
                formDefinitionId = formDefinitionId,
                displayGroupId = calerInfoGroup._id,
            )
        )

        attributes.add(
            createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "fax",
                description = text(SharedRes.strings.fax),
                sortOrder = sortOrder++,
                aliasName = text(SharedRes.strings.fax),
                isMandatory = false,
                isEditable = true,
                isEditableInEditMode = true,
                formDefinitionId = formDefinitionId,
                displayGroupId = calerInfoGroup._id,
            )
        )

        attributes.add(
            createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "callerInfo",
                description = text(SharedRes.strings.caller_information),
                sortOrder = sortOrder++,
                aliasName = text(SharedRes.strings.caller_information),
                isMandatory = false,
                isEditable = true,
                isEditableInEditMode = true,
                formDefinitionId = formDefinitionId,
                displayGroupId = calerInfoGroup._id,
            )
        )

        // Owner and followUpCall are the only Boolean fields in the caller group, and they close
        // the numbering at 19 and 20.
        attributes.add(
            createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "owner",
                description = text(SharedRes.strings.owner),
                sortOrder = sortOrder++,
                aliasName = text(SharedRes.strings.owner),
                isMandatory = false,
                isEditable = true,
                isEditableInEditMode = true,
                type = "FieldTypeBoolean",
                formDefinitionId = formDefinitionId,
                displayGroupId = calerInfoGroup._id,
            )
        )

        attributes.add(
            createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "followUpCall",
                description = text(SharedRes.strings.follow_up_call),
                sortOrder = sortOrder++,
                aliasName = text(SharedRes.strings.follow_up_call),
                isMandatory = false,
                isEditable = true,
                isEditableInEditMode = true,
                type = "FieldTypeBoolean",
                formDefinitionId = formDefinitionId,
                displayGroupId = calerInfoGroup._id,
            )
        )

        // Column names in this group are distinct, so each key maps to one definition.
        return attributes.groupBy { it.columnName }
    }

    /**
     * Returns one editable list attribute with sortOrder 1. Config(isAddButtonVisible = true) is
     * set here, whereas the related-activity lists pass an empty Config.
     */
    private fun createAssociatedAssetAttributes(
        formDefinitionId: String,
        associatedAssetGroup: AttributeDisplayGroup,
    ): Map<String, List<AttributeDefinitionData>> {
        return mapOf(
            "assetToInspect" to listOf(
                createAttributeDefinition(
                    id = Sequence.getNextValStr(),
                    columnName = "assetToInspect",
                    description = text(SharedRes.strings.associated_assets),
                    sortOrder = 1,
                    aliasName = text(SharedRes.strings.associated_assets),
                    parseValueRegex = "list",
                    length = 255,
                    isMandatory = false,
                    isEditable = true,
                    isEditableInEditMode = true,
                    type = "FieldTypeDomainItems",
                    formDefinitionId = formDefinitionId,
                    displayGroupId = associatedAssetGroup._id,
                    config = Config(isAddButtonVisible = true),
                )
            )
        )
    }

    /**
     * Uses the literal label Photos instead of a SharedRes string. It has sortOrder 500, length 0
     * and type FieldTypePhotos, and passes no config argument.
     */
    private fun createAttachmentAttribute(
        formDefinitionId: String,
        attachmentGroup: AttributeDisplayGroup
    ): Map<String, List<AttributeDefinitionData>> {
        return mapOf(
            "cwAttachments" to listOf(
                createAttributeDefinition(
                    id = Sequence.getNextValStr(),
                    columnName = "cwAttachments",
                    description = "Photos",
                    sortOrder = 500,
                    aliasName = "Photos",
                    parseValueRegex = "list",
                    length = 0,
                    isMandatory = false,
                    isEditable = true,
                    isEditableInEditMode = true,
                    type = "FieldTypePhotos",
                    formDefinitionId = formDefinitionId,
                    displayGroupId = attachmentGroup._id,
                )
            )
        )
    }

    /**
     * Merges three sources into one map keyed by column name: a read-only external URL attribute,
     * the parent cost JSON definitions from CostsJsonAttributeDefinitions, and child definitions
     * built for each parent. Which child builder runs depends only on the parent's column name.
     * isStoreroomLicensed is forwarded to the material parent and child builders.
     */
    private fun createCostAttributes(
        formDefinitionId: String,
        costGroup: AttributeDisplayGroup,
        isStoreroomLicensed: Boolean
    ): Map<String, List<AttributeDefinitionData>> {
        // The URL attribute is not editable in either mode, has sortOrder 0, and is placed first
        // in the final list.
        val openInWebAppElmUrlAttribute = createAttributeDefinition(
            id = Sequence.getNextValStr(),
            columnName = "cw_elm_url",
            description = text(SharedRes.strings.open_in_web_app),
            sortOrder = 0,
            aliasName = text(SharedRes.strings.open_in_web_app),
            isMandatory = false,
            isEditable = false,
            isEditableInEditMode = false,
            type = FieldType.FieldTypeExternalUrl.toString(),
            formDefinitionId = formDefinitionId,
            displayGroupId = costGroup._id,
        )

        // Parents are collected first so that the loop below sees every parent before any children
        // are built.
        val costParentAttributes: MutableList<AttributeDefinitionData> = mutableListOf()
        // The definitions from getELAttributeDefinitions are the only parents that can carry the
        // labor or equipment column names the loop matches on.
        costParentAttributes.addAll(
            CostsJsonAttributeDefinitions.getELAttributeDefinitions(
                formDefinitionId = formDefinitionId,
                displayGroupId = costGroup._id,
            )
        )

        // Material columns are read-only whenever storeroom is not licensed. The listed
        // summaryDisplayFields and the keyed pageFields lists use column names with the
        // "material_" prefix, so they must match the names the material builders produce.
        costParentAttributes.addAll(
            CostsJsonAttributeDefinitions.getMaterialAttributeDefinition(
                formDefinitionId = formDefinitionId,
                displayGroupId = costGroup._id,
                sortOrder = 0,
                isStoreroomLicensed = isStoreroomLicensed,
                visibility = !isStoreroomLicensed,
                summaryDisplayFields = listOf(
                    "material_material",
                    "material_units",
                    "material_date",
                    "material_account",
                    "material_cost_asset"
                ),
                pageFields = mapOf(
                    "1" to listOf(
                        "material_storeroom",
                        "material_date",
                        "material_account",
                        "material_cost_asset"
                    ),
                    "2" to listOf(
                        "material_storeroom_stock"
                    ),
                )
            )
        )

        // Children are kept in a separate list so that adding them never changes
        // costParentAttributes while the loop iterates over it.
        val costChildAttributes: MutableList<AttributeDefinitionData> = mutableListOf()
        // Each parent gets exactly one child builder, chosen by its columnName. Every child
        // builder receives the parent definition itself together with the service-request domain
        // item source.
        for (attributeDefinition in costParentAttributes) {
            when (attributeDefinition.columnName) {
                "cw_labor_json" -> {
                    // The labor children are built from the cw_labor_json parent.
                    costChildAttributes.addAll(
                        LaborCostAttributeDefinitions.getAttributeDefinitions(
                            formDefinitionId, attributeDefinition,
                            PelnetixDomainItemSource.PELNETIX_SERVICEREQUEST
                        )
                    )
                }

                "cw_equipment_json" -> {
                    // The equipment children are built from the cw_equipment_json parent.
                    costChildAttributes.addAll(
                        EquipmentCostAttributeDefinitions.getAttributeDefinitions(
                            formDefinitionId, attributeDefinition,
                            PelnetixDomainItemSource.PELNETIX_SERVICEREQUEST
                        )
                    )
                }

                else -> {
                    // Every parent whose column is neither cw_labor_json nor cw_equipment_json
                    // goes here. That includes the definitions from getMaterialAttributeDefinition
                    // and any other column the EL builder returns. Only this builder also receives
                    // the licence flag.
                    costChildAttributes.addAll(
                        MaterialCostAttributeDefinitions.getAttributeDefinitions(
                            formDefinitionId, attributeDefinition,
                            PelnetixDomainItemSource.PELNETIX_SERVICEREQUEST, isStoreroomLicensed
                        )
                    )
                }
            }
        }
        // The list order is URL, then parents, then children, and groupBy keeps first-seen key
        // order. If a child reuses a parent's column name, both end up in one list under that key
        // rather than one replacing the other.
        return (listOf(openInWebAppElmUrlAttribute) + costParentAttributes + costChildAttributes).groupBy { it.columnName }
    }
}
