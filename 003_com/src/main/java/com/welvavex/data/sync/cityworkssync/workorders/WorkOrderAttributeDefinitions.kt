/*
 * Builds the work order form's attribute display groups and attribute definitions and writes them
 * to the config database. createAttributeAndDisplayGroups is the only public entry point. It
 * creates each display group with a sort order taken from a WorkOrderDisplayGroupSortOrder
 * ordinal, asks a private builder for that group's definitions, and collects both in an
 * insertion-ordered map keyed by group. The related-activity builder appends its groups to the
 * same map, and then every group and every flattened definition is inserted inside one transaction
 * block. The cost and task builders add parent definitions and then ask per-type helper objects
 * for child definitions tied to each parent.
 */
package com.welvavex.data.sync.cityworkssync.workorders

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.ConfigDatabaseUtil
import com.welvavex.data.ConfigDatabaseUtil.insertAttributeDefinitions
import com.welvavex.data.ConfigDatabaseUtil.insertAttributeDisplayGroup
import com.welvavex.data.PrefUtilsInterface
import com.welvavex.data.PreferenceType
import com.welvavex.data.Sequence
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.newAttributeDisplayGroup
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.domainitem.DomainItemUtil
import com.welvavex.data.repository.domainitem.FieldType
import com.welvavex.data.sync.cityworkssync.PelnetixConfig
import com.welvavex.data.sync.cityworkssync.PelnetixDomainItemSource
import com.welvavex.data.repository.attributedefinition.ChildAttributeStatus
import com.welvavex.data.sync.cityworkssync.attributedefinitions.CostsJsonAttributeDefinitions
import com.welvavex.data.sync.cityworkssync.attributedefinitions.EquipmentCostAttributeDefinitions
import com.welvavex.data.sync.cityworkssync.attributedefinitions.LaborCostAttributeDefinitions
import com.welvavex.data.sync.cityworkssync.attributedefinitions.MaterialCostAttributeDefinitions
import com.welvavex.kmp.pelnetix.api.models.CodeDesc
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import kotlinx.serialization.json.Json
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.qualifier.named
import tables.domain.Relationship
import tables.forms.AttributeDisplayGroup

/**
 * configCache is used only by the display-group fallback getter, and credentialsServiceInterface
 * only supplies the user id for the storeroom check. User preferences are resolved through Koin,
 * so a USER-qualified PrefUtilsInterface must be registered before workOrderStartStatus or the
 * General builder is read.
 */
class WorkOrderAttributeDefinitions(
    private val configCache: ConfigCacheInterface,
    val credentialsServiceInterface: CredentialsServiceInterface
) : WorkOrderAttributeDefinitionsInterface, KoinComponent {
    /**
     * Ordinals become the stored display group sort orders: General 0, CustomField 1, Location 2,
     * AssociatedAssets 3, Attachments 4, AssociatedForms 5, Costs 6, Tasks 7, RelatedCases 8,
     * RelatedInspections 9, RelatedServiceRequest 10, RelatedWorkOrders 11, UniversalCustomField
     * 12. Inserting or reordering an entry shifts the stored sort order of every group after it.
     */
    enum class WorkOrderDisplayGroupSortOrder {
        General,
        CustomField,
        Location,
        AssociatedAssets,
        Attachments,
        AssociatedForms,
        Costs,
        Tasks,
        RelatedCases,
        RelatedInspections,RelatedServiceRequest,RelatedWorkOrders,
        UniversalCustomField
    }

    /**
     * Resolved lazily the first time it is read, with the USER preference qualifier. Both
     * workOrderStartStatus and the submit-to definition read through it.
     */
    private val userPreferences : PrefUtilsInterface by inject(named(PreferenceType.USER))

    /**
     * Recomputed on every read, with no caching. A blank stored string gives null; anything else
     * is decoded as JSON into a CodeDesc. The decode is not wrapped, so malformed JSON in the
     * preference throws out of Json.decodeFromString to the caller, here createGeneralAttributes.
     */
    val workOrderStartStatus
        get() :CodeDesc?{
        // The empty default sends a missing key down the same null branch as a stored blank value.
        val startStatus = userPreferences.getStringPref("pk_pelnetix_wo_start_status","")
        return if (startStatus.isNotBlank()){
            val codeDesc = Json.decodeFromString(CodeDesc.serializer(), startStatus)
            codeDesc

        }else{
            null
        }
        }

    /**
     * The backing field starts empty. While it is empty, the getter returns the cached display
     * groups for the classification form definition but does not store them, so each read repeats
     * the cache lookup. A missing cache entry gives an empty list, not null.
     */
    private var workOrderDisplayGroups = listOf<AttributeDisplayGroup>()
            get() {
                return field.ifEmpty {
                    configCache.attributeDisplayGroupsByFormDefinitionCache[WorkOrderConfigurations.workorderClassificationFormDefinitionId]?.toList().orEmpty()
                }
            }

    /**
     * Runs in a fixed order: General, Custom Fields, Location, Associated Assets, Attachments,
     * Associated Forms, Costs, Tasks, then the related-activity groups. Each call draws fresh
     * Sequence values for every group and every definition it builds, so ids differ from one call
     * to the next.
     */
    override fun createAttributeAndDisplayGroups(
        configDatabase: ConfigDatabase,
        formDefinitionId: String,
        relationships: List<Relationship>?
    ) {
        // Insertion order of this LinkedHashMap sets the order in which groups, and then their
        // definitions, reach the insert calls. Each value maps a column name to every definition
        // with that name, which is the shape groupBy produces below.
        val attributeDisplayGroups = linkedMapOf<AttributeDisplayGroup, Map<String, List<AttributeDefinitionData>>>()

        // The title is resolved through text() at build time, so the stored group title is
        // whatever string text() returns at that moment.
        val generalDisplayGroup = newAttributeDisplayGroup(
            Sequence.getNextValStr(),
            text(SharedRes.strings.general),
            WorkOrderDisplayGroupSortOrder.General.ordinal.toLong(),
            formDefinitionId
        )

        // groupBy keeps every definition. Definitions sharing a column name land together in one
        // list, and keys keep the order of their first occurrence, so nothing is dropped when the
        // map is flattened for insertion.
        val generalDisplayGroupAttributes = createGeneralAttributes(generalDisplayGroup, formDefinitionId).groupBy {
            it.columnName
        }
        attributeDisplayGroups[generalDisplayGroup] = generalDisplayGroupAttributes

        val customFieldsDisplayGroup = newAttributeDisplayGroup(
            Sequence.getNextValStr(),
            text(SharedRes.strings.custom_fields),
            WorkOrderDisplayGroupSortOrder.CustomField.ordinal.toLong(),
            formDefinitionId
        )
        // Custom Fields gets an empty map. It is still inserted as a display group, because the
        // insert uses every map key whether or not it has definitions.
        attributeDisplayGroups[customFieldsDisplayGroup] = mapOf()

        val locationDisplayGroup = newAttributeDisplayGroup(
            Sequence.getNextValStr(),
            text(SharedRes.strings.location),
            WorkOrderDisplayGroupSortOrder.Location.ordinal.toLong(),
            formDefinitionId
        )
        val locationDisplayGroupAttributes = createLocationAttributes(locationDisplayGroup, formDefinitionId)
            .groupBy { it.columnName }
        attributeDisplayGroups[locationDisplayGroup] = locationDisplayGroupAttributes

        val associatedAssetsDisplayGroup = newAttributeDisplayGroup(
            Sequence.getNextValStr(),
            text(SharedRes.strings.associated_assets),
            WorkOrderDisplayGroupSortOrder.AssociatedAssets.ordinal.toLong(),
            formDefinitionId
        )
        val associatedAssetsDisplayGroupAttributes =
            createAssetAttributes(associatedAssetsDisplayGroup, formDefinitionId).groupBy { it.columnName }
        attributeDisplayGroups[associatedAssetsDisplayGroup] = associatedAssetsDisplayGroupAttributes

        val attachmentsDisplayGroup = newAttributeDisplayGroup(
            Sequence.getNextValStr(),
            text(SharedRes.strings.attachments),
            WorkOrderDisplayGroupSortOrder.Attachments.ordinal.toLong(),
            formDefinitionId
        )
        val attachmentsDisplayGroupAttributes =
            createAttachmentAttributes(attachmentsDisplayGroup, formDefinitionId)
                .groupBy { it.columnName }
        attributeDisplayGroups[attachmentsDisplayGroup] = attachmentsDisplayGroupAttributes

        val associatedFormsDisplayGroup = newAttributeDisplayGroup(
            Sequence.getNextValStr(),
            text(SharedRes.strings.associated_forms),
            WorkOrderDisplayGroupSortOrder.AssociatedForms.ordinal.toLong(),
            formDefinitionId
        )
        val associatedFormsDisplayGroupAttributes =
            createAssociatedFormAttributes(associatedFormsDisplayGroup, formDefinitionId)
                .groupBy { it.columnName }
        attributeDisplayGroups[associatedFormsDisplayGroup] = associatedFormsDisplayGroupAttributes

        // A single Costs group holds the url and crew definitions plus every labor, equipment and
        // material parent and child definition.
        val costLaborDisplayGroup = newAttributeDisplayGroup(
            Sequence.getNextValStr(),
            text(SharedRes.strings.costs),
            WorkOrderDisplayGroupSortOrder.Costs.ordinal.toLong(),
            formDefinitionId
        )

        // Queried once per build with the current user id. The same Boolean reaches both the
        // material parent definition and the material child definitions inside
        // createCostAttributes.
        val isStockMaintain = ConfigDatabaseUtil.isStoreroomLicensed(credentialsServiceInterface.userId)
        val costLaborDisplayGroupAttributes =
            createCostAttributes(costLaborDisplayGroup, formDefinitionId, isStockMaintain)
                .groupBy { it.columnName }
        attributeDisplayGroups[costLaborDisplayGroup] = costLaborDisplayGroupAttributes


        val tasksDisplayGroup = newAttributeDisplayGroup(
            Sequence.getNextValStr(),
            text(SharedRes.strings.tasks),
            WorkOrderDisplayGroupSortOrder.Tasks.ordinal.toLong(),
            formDefinitionId
        )

        val tasksDisplayGroupAttributes = createTasksAttributes(tasksDisplayGroup, formDefinitionId)
            .groupBy { it.columnName }
        attributeDisplayGroups[tasksDisplayGroup] = tasksDisplayGroupAttributes

        // Appends its groups to this same map after Tasks, so they are inserted last. Related
        // Cases is added only when the permit check passes.
        createRelatedActivityAttributes(attributeDisplayGroups,formDefinitionId)

         // Groups are written before definitions, both inside one transaction block. The
         // definition list concatenates each group's column-name lists in map order. For example,
         // General's 23 definitions come first, Custom Fields adds none, and Location's 6 follow.
         configDatabase.transaction {
             configDatabase.insertAttributeDisplayGroup(attributeDisplayGroups.keys)
             configDatabase.insertAttributeDefinitions(attributeDisplayGroups.mapValues { it.value.values.flatten() }.flatMap { it.value })
        }
        // Resetting the field to empty makes the next read fall back to configCache rather than to
        // any list held earlier.
        workOrderDisplayGroups = listOf()
    }

    /**
     * Every General-group definition takes its sort order from a shared post-incremented counter:
     * workOrderType 0, applyToEntity 1, status 2, priority 3, and so on up to woCustFieldCatId at
     * 21. workOrderId reads the counter without advancing it and takes 22. The returned list order
     * is not the sort order; workOrderId (22) is added right after the comment status entry (13).
     */
    private fun createGeneralAttributes(generalDisplayGroup: AttributeDisplayGroup, formDefinitionId: String): List<AttributeDefinitionData> {
        var attrSortOrder = 0
        // Column workOrderType is labelled with the template string. Its isMandatory, isEditable
        // and isEditableInEditMode positions are all false.
        val descriptionAttr = PelnetixConfig.createAttributeDefinition(
            Sequence.getNextValStr(),
            "workOrderType",
            text(SharedRes.strings.template),
            attrSortOrder++,
            text(SharedRes.strings.template),
            null,
            "work_order_type",
            null,
            0,
            false,
            false,
            false,
            false,
            false,
            "FieldTypeInteger",
            false,
            formDefinitionId = formDefinitionId,
            displayGroupId = generalDisplayGroup._id
        )

        // Unlike most of the group, its label and description are literal English text rather than
        // SharedRes lookups. It is passed as mandatory while not editable in either mode.
        val applyToEntityAttr = PelnetixConfig.createAttributeDefinition(
            Sequence.getNextValStr(), "applyToEntity", "Entity Type", attrSortOrder++, "Entity Type",
            null,
            null,
            null,
            100,
            true,
            false,
            false,
            false,
            false,
            "FieldTypeString",
            false,
            formDefinitionId = formDefinitionId,
            displayGroupId = generalDisplayGroup._id
        )

        // The column name comes from DomainItemUtil's workOrderStatus property rather than a
        // literal. The stored start status code goes in the position where other definitions pass
        // "now" or "false", and that argument is null when no start status is stored.
        val statusAttr = PelnetixConfig.createAttributeDefinition(
            Sequence.getNextValStr(),
            DomainItemUtil.Property.workOrderStatus.columnName(),
            text(SharedRes.strings.status),
            attrSortOrder++,
            text(SharedRes.strings.status),
            workOrderStartStatus?.code,
            "city_works_workorder_status",
            null,
            50,
            isMandatory = false,
            isEditable = true,
            isEditableInEditMode = true,
            false,
            false,
            "FieldTypeString",
            false,
            formDefinitionId = formDefinitionId,
            displayGroupId = generalDisplayGroup._id
        )

        // Editable in both modes and not mandatory, the same flag pattern as status.
        val priorityAttr = PelnetixConfig.createAttributeDefinition(
            Sequence.getNextValStr(),
            "priority",
            text(SharedRes.strings.priority),
            attrSortOrder++,
            text(SharedRes.strings.priority),
            null,
            "city_works_workorder_priority",
            null,
            50,
            isMandatory = false,
            isEditable = true,
            isEditableInEditMode = true,
            false,
            false,
            "FieldTypeString",
            false,
            formDefinitionId = formDefinitionId,
            displayGroupId = generalDisplayGroup._id
        )

        // Reads pk_cw_employee_sid from user preferences at build time, so this definition holds
        // the employee value present when the definitions are generated.
        val submitToSidAttr = PelnetixConfig.createAttributeDefinition(
            Sequence.getNextValStr(),
            "submitToSid",
            text(SharedRes.strings.submit_to),
            attrSortOrder++,
            text(SharedRes.strings.submit_to),
            userPreferences.getStringPref("pk_cw_employee_sid"),
            "cw_employee_workorder_submit_to",
            null,
            0,
            isMandatory = false,
            isEditable = true,
            isEditableInEditMode = true,
            false,
            false,
            "FieldTypeString",
            false,
            formDefinitionId = formDefinitionId,
            displayGroupId = generalDisplayGroup._id
        )

        // Same flags as submitToSid, but with no preference value passed in.
        val supervisorSidAttr = PelnetixConfig.createAttributeDefinition(
            Sequence.getNextValStr(),
            "supervisorSid",
            text(SharedRes.strings.supervisor),
            attrSortOrder++,
            text(SharedRes.strings.supervisor),
            null,
            "cw_employee_workorder_supervisor",
            null,
            0,
            isMandatory = false,
            isEditable = true,
            isEditableInEditMode = true,
            false,
            false,
            "FieldTypeString",
            false,
            formDefinitionId = formDefinitionId,
            displayGroupId = generalDisplayGroup._id
        )

        // Passes the literal "now" in the position the other date definitions leave null. This is
        // also the column that projFinishDate names as its minimum date.
        val projectedStartDateAttr = PelnetixConfig.createAttributeDefinition(
            Sequence.getNextValStr(),
            "projStartDate",
            text(SharedRes.strings.projected_start),
            attrSortOrder++,
            text(SharedRes.strings.projected_start),
            "now",
            null,
            null,
            30,
            false,
            true,
            true,
            false,
            false,
            "FieldTypeDate",
            false,
            formDefinitionId = formDefinitionId,
            displayGroupId = generalDisplayGroup._id
        )

        // minDate holds the start attribute's column name, not a date, which is why
        // projectedStartDateAttr must be built first. Renaming the start column carries through
        // here because it is read from the object.
        val projectedFinishDateAttr = PelnetixConfig.createAttributeDefinition(
            Sequence.getNextValStr(),
            "projFinishDate",
            text(SharedRes.strings.projected_finish),
            attrSortOrder++,
            text(SharedRes.strings.projected_finish),
            null,
            null,
            null,
            30,
            isMandatory = false,
            isEditable = true,
            isEditableInEditMode = true,
            false,
            false,
            "FieldTypeDate",
            false,
            formDefinitionId = formDefinitionId,
            displayGroupId = generalDisplayGroup._id,
            config = AttributeDefinitionData.Config(minDate = projectedStartDateAttr.columnName)
        )

        // Paired with actualFinishDate the way the projected start and finish are paired, but with
        // no value in the position where projStartDate passes "now".
        val actualStartDateAttr = PelnetixConfig.createAttributeDefinition(
            Sequence.getNextValStr(),
            "actualStartDate",
            text(SharedRes.strings.actual_start),
            attrSortOrder++,
            text(SharedRes.strings.actual_start),
            null,
            null,
            null,
            30,
            false,
            isEditable = true,
            isEditableInEditMode = true,
            false,
            false,
            "FieldTypeDate",
            false,
            formDefinitionId = formDefinitionId,
            displayGroupId = generalDisplayGroup._id
        )

        // Its minDate points at the actualStartDate column, so the actual start definition has to
        // exist before this one is created.
        val actualFinishDateAttr = PelnetixConfig.createAttributeDefinition(
            Sequence.getNextValStr(),
            "actualFinishDate",
            text(SharedRes.strings.actual_finish),
            attrSortOrder++,
            text(SharedRes.strings.actual_finish),
            null,
            null,
            null,
            30,
            false,
            isEditable = true,
            isEditableInEditMode = true,
            false,
            false,
            "FieldTypeDate",
            false,
            formDefinitionId = formDefinitionId,
            displayGroupId = generalDisplayGroup._id,
            config = AttributeDefinitionData.Config(minDate = actualStartDateAttr.columnName)
        )

        // Passed as not editable in either mode, unlike most definitions in this group. Its type
        // string comes from FieldType.FieldTypeString.toString() rather than a literal.
        val instructionAttr = PelnetixConfig.createAttributeDefinition(
            Sequence.getNextValStr(),
            "instruction",
            text(SharedRes.strings.predefined_instructions),
            attrSortOrder++,
            text(SharedRes.strings.predefined_instructions),
            null,
            null,
            null,
            5000,
            false,
            false,
            false,
            true,
            false,
            FieldType.FieldTypeString.toString(),
            false,
            formDefinitionId = formDefinitionId,
            displayGroupId = generalDisplayGroup._id
        )

        // JSON-typed parent of the comment entries. The comment child definitions find it through
        // parent = commentsParentAttr.id and carry no display group id of their own.
        val commentsParentAttr = PelnetixConfig.createAttributeDefinition(
            Sequence.getNextValStr(),
            "cw_comments_json",
            text(SharedRes.strings.comments),
            attrSortOrder++,
            text(SharedRes.strings.comments),
            null,
            null,
            null,
            0,
            false,
            isEditable = true,
            isEditableInEditMode = true,
            false,
            false,
            FieldType.FieldTypeJson.toString(),
            false,
            formDefinitionId = formDefinitionId,
            displayGroupId = generalDisplayGroup._id
        )

        // Set after construction. The summary field refers to the child definition below by its
        // column name as a plain string, so renaming one requires renaming the other.
        commentsParentAttr.config = AttributeDefinitionData.Config(
            summaryDisplayFields = listOf("comments_comment")
        )

        // Child of the comments JSON: it passes parent instead of displayGroupId and is marked
        // mandatory and editable in both modes. It passes Int.MAX_VALUE where other text
        // definitions pass values such as 50 or 5000.
        val commentsChildAttr = PelnetixConfig.createAttributeDefinition(
            Sequence.getNextValStr(),
            "comments_comment",
            text(SharedRes.strings.comments),
            attrSortOrder++,
            text(SharedRes.strings.comments),
            null,
            null,
            null,
            Int.MAX_VALUE,
            true,
            true,
            true,
            false,
            false,
            "FieldTypeString",
            true,
            false,
            formDefinitionId = formDefinitionId,
            parent = commentsParentAttr.id
        )

        // Each new comment entry starts with the status text of ChildAttributeStatus.ADDED.
        val commentStatusAttr = PelnetixConfig.createAttributeDefinition(
            Sequence.getNextValStr(),
            "_status",
            text(SharedRes.strings.status),
            attrSortOrder++,
            text(SharedRes.strings.status),
            ChildAttributeStatus.ADDED.toString(),
            null,
            null,
            30,
            true,
            true,
            true,
            false,
            false,
            "FieldTypeString",
            false,
            formDefinitionId = formDefinitionId,
            parent = commentsParentAttr.id
        )

        // Typed FieldTypeDouble. Together with unitsAccompDesc below, it takes sort orders 14 and
        // 15.
        val unitAccomplished = PelnetixConfig.createAttributeDefinition(
            id = Sequence.getNextValStr(),
            columnName = "unitsAccomplished",
            text(SharedRes.strings.units_accomplished),
            attrSortOrder++,
            text(SharedRes.strings.units_accomplished),
            null,
            null,
            null,
            100,
            false,
            true,
            true,
            false,
            false,
            "FieldTypeDouble",
            false,
            formDefinitionId = formDefinitionId,
            displayGroupId = generalDisplayGroup._id
        )
        // Passes the key "pelnetix_units_accomplished_desc" in the same position where status and
        // priority pass their own keys.
        val unitAccomplishedDesc = PelnetixConfig.createAttributeDefinition(
            id = Sequence.getNextValStr(),
            columnName = "unitsAccompDesc",
            text(SharedRes.strings.units_accomplished_description),
            attrSortOrder++,
            text(SharedRes.strings.units_accomplished_description),
            null,
            "pelnetix_units_accomplished_desc",
            null,
            1000,
            false,
            true,
            true,
            false,
            false,
            "FieldTypeString",
            false,
            formDefinitionId = formDefinitionId,
            displayGroupId = generalDisplayGroup._id
        )
        // projectSid, resolution, primaryContractId and contractorSid all share the
        // editable-in-both-modes, not-mandatory flag pattern.
        val projectAttr = PelnetixConfig.createAttributeDefinition(
            id = Sequence.getNextValStr(),
            columnName = "projectSid",
            text(SharedRes.strings.project),
            attrSortOrder++,
            text(SharedRes.strings.project),
            null,
            "pelnetix_project",
            null,
            0,
            isMandatory = false,
            isEditable = true,
            isEditableInEditMode = true,
            false,
            false,
            "FieldTypeString",
            false,
            formDefinitionId = formDefinitionId,
            displayGroupId = generalDisplayGroup._id
        )
        // Takes sort order 17, between projectSid at 16 and primaryContractId at 18.
        val resolutionAttr = PelnetixConfig.createAttributeDefinition(
            id = Sequence.getNextValStr(),
            columnName = "resolution",
            text(SharedRes.strings.resolution),
            attrSortOrder++,
            text(SharedRes.strings.resolution),
            null,
            "cw_ct_woreso",
            null,
            0,
            isMandatory = false,
            isEditable = true,
            isEditableInEditMode = true,
            false,
            false,
            "FieldTypeString",
            false,
            formDefinitionId = formDefinitionId,
            displayGroupId = generalDisplayGroup._id
        )
        val woContractAttr = PelnetixConfig.createAttributeDefinition(
            id = Sequence.getNextValStr(),
            columnName = "primaryContractId",
            text(SharedRes.strings.wo_contract),
            attrSortOrder++,
            text(SharedRes.strings.wo_contract),
            null,
            "city_works_workorder_contract",
            null,
            50,
            isMandatory = false,
            isEditable = true,
            isEditableInEditMode = true,
            false,
            false,
            "FieldTypeString",
            false,
            formDefinitionId = formDefinitionId,
            displayGroupId = generalDisplayGroup._id
        )
        // The value argument is the string "false", not a Boolean, even though the field type is
        // FieldTypeBoolean.
        val contractorBillableAttr = PelnetixConfig.createAttributeDefinition(
            id = Sequence.getNextValStr(),
            columnName = "contrBillable",
            text(SharedRes.strings.contractor_billable),
            attrSortOrder++,
            text(SharedRes.strings.contractor_billable),
            "false",
            null,
            null,
            0,
            isMandatory = false,
            isEditable = true,
            isEditableInEditMode = true,
            false,
            false,
            "FieldTypeBoolean",
            false,
            formDefinitionId = formDefinitionId,
            displayGroupId = generalDisplayGroup._id
        )
        // Typed FieldTypeInteger, while the project and contract definitions beside it are
        // FieldTypeString.
        val contractorAttr = PelnetixConfig.createAttributeDefinition(
            id = Sequence.getNextValStr(),
            columnName = "contractorSid",
            text(SharedRes.strings.contractor),
            attrSortOrder++,
            text(SharedRes.strings.contractor),
            null,
            "city_works_contractor",
            null,
            50,
            isMandatory = false,
            isEditable = true,
            isEditableInEditMode = true,
            false,
            false,
            "FieldTypeInteger",
            false,
            formDefinitionId = formDefinitionId,
            displayGroupId = generalDisplayGroup._id
        )
        // Label and description repeat the column name woCustFieldCatId rather than a SharedRes
        // string. Its 21 is the last sort order produced by post-increment.
        val customfieldscatid = PelnetixConfig.createAttributeDefinition(
            id = Sequence.getNextValStr(),
            columnName = "woCustFieldCatId",
            "woCustFieldCatId",
            attrSortOrder++,
            "woCustFieldCatId",
            null,
            null,
            null,
            0,
            isMandatory = false,
            isEditable = true,
            isEditableInEditMode = true,
            false,
            false,
            "FieldTypeInteger",
            false,
            formDefinitionId = formDefinitionId,
            displayGroupId = generalDisplayGroup._id
        )

        // Uses attrSortOrder without ++ and takes 22. A definition added after it with
        // attrSortOrder++ would also get 22 unless this line changes as well.
        val woID = PelnetixConfig.createAttributeDefinition(
            Sequence.getNextValStr(),
            "workOrderId",
            "WorkOrder Name",
            attrSortOrder,
            "WorkOrder Name",
            null,
            null,
            null,
            0,
            false,
            false,
            false,
            false,
            false,
            FieldType.FieldTypeInteger.toString(),
            false,
            formDefinitionId = formDefinitionId,
            displayGroupId = generalDisplayGroup._id
        )

        // This list sets the return order and so the order groupBy sees. Every column name here is
        // distinct, so each key in the caller's map holds exactly one definition.
        val allAttributes = mutableListOf<AttributeDefinitionData>()
        allAttributes.add(descriptionAttr)
        allAttributes.add(applyToEntityAttr)
        allAttributes.add(statusAttr)
        allAttributes.add(priorityAttr)
        allAttributes.add(submitToSidAttr)
        allAttributes.add(supervisorSidAttr)
        allAttributes.add(projectedStartDateAttr)
        allAttributes.add(projectedFinishDateAttr)
        allAttributes.add(actualStartDateAttr)
        allAttributes.add(actualFinishDateAttr)
        allAttributes.add(instructionAttr)
        allAttributes.add(commentsParentAttr)
        allAttributes.add(commentsChildAttr)
        allAttributes.add(commentStatusAttr)
        allAttributes.add(woID)
        allAttributes.add(unitAccomplished)
        allAttributes.add(unitAccomplishedDesc)
        allAttributes.add(projectAttr)
        allAttributes.add(resolutionAttr)
        allAttributes.add(customfieldscatid)
        allAttributes.add(woContractAttr)
        allAttributes.add(contractorBillableAttr)
        allAttributes.add(contractorAttr)


        return allAttributes

    }

    /**
     * Sort orders run woAddress 0, facilityId 1, levelId 2, geometry 3. metadata reads the counter
     * without advancing it and takes 4, and __distance also takes 4 before the counter moves to 5.
     */
    private fun createLocationAttributes(
        locationDisplayGroup: AttributeDisplayGroup,
        formDefinitionId: String
    ): List<AttributeDefinitionData> {
        var attrSortOrder = 0
        // woAddress, facilityId and levelId are all FieldTypeString, editable in both modes and
        // not mandatory.
        val woAddress = PelnetixConfig.createAttributeDefinition(
            Sequence.getNextValStr(),
            "woAddress",
            text(SharedRes.strings.address),
            attrSortOrder++,
            text(SharedRes.strings.address),
            null,
            null,
            null,
            130,
            false,
            true,
            true,
            false,
            false,
            FieldType.FieldTypeString.toString(),
            false,
            formDefinitionId = formDefinitionId,
            displayGroupId = locationDisplayGroup._id
        )

        val facilityId = PelnetixConfig.createAttributeDefinition(
            Sequence.getNextValStr(),
            "facilityId",
            text(SharedRes.strings.facility_id),
            attrSortOrder++,
            text(SharedRes.strings.facility_id),
            null,
            null,
            null,
            0,
            false,
            true,
            true,
            false,
            false,
            FieldType.FieldTypeString.toString(),
            false,
            formDefinitionId = formDefinitionId,
            displayGroupId = locationDisplayGroup._id
        )

        val levelId = PelnetixConfig.createAttributeDefinition(
            Sequence.getNextValStr(),
            "levelId",
            text(SharedRes.strings.level_id),
            attrSortOrder++,
            text(SharedRes.strings.level_id),
            null,
            null,
            null,
            0,
            false,
            true,
            true,
            false,
            false,
            FieldType.FieldTypeString.toString(),
            false,
            formDefinitionId = formDefinitionId,
            displayGroupId = locationDisplayGroup._id
        )

        // Typed FieldTypeGeometry and editable in both modes, in the same display group as the
        // metadata definition below.
        val geometry = PelnetixConfig.createAttributeDefinition(
            Sequence.getNextValStr(),
            "geometry",
            text(SharedRes.strings.geometry),
            attrSortOrder++,
            text(SharedRes.strings.geometry),
            null,
            null,
            null,
            10,
            false,
            isEditable = true,
            isEditableInEditMode = true,
            false,
            false,
            "FieldTypeGeometry",
            false,
            formDefinitionId = formDefinitionId,
            displayGroupId = locationDisplayGroup._id
        )

        // The eighth argument is a pipe-separated list of entries, each made of a key, a label and
        // a one-letter code separated by semicolons, such as x;Longitude;b. The field type is
        // FieldTypePositionMetaData.
        val metaData = PelnetixConfig.createAttributeDefinition(
            Sequence.getNextValStr(),
            "metadata",
            text(SharedRes.strings.location),
            attrSortOrder,
            text(SharedRes.strings.location),
            null,
            null,
            "x;Longitude;b|y;Latitude;b|horizontalAccuracy;H. Acc.;b|verticalAccuracy;V. Acc.;b|fixType;Fix Type;d|source;Source;d|pdop;PDOP;d|hdop;HDOP;d|geoidHeight;Geoid H.;d|geoidModel;Geoid Model;d|hamsl;H. MSL;b|hae;H. Ellips.;d|satellites;Satellites;d|dateTime;Date;d",
            0,
            false,
            isEditable = true,
            isEditableInEditMode = true,
            false,
            false,
            "FieldTypePositionMetaData",
            false,
            formDefinitionId = formDefinitionId,
            displayGroupId = locationDisplayGroup._id
        )


        // Unlike its neighbours, it gets no displayGroupId argument. It still travels in the
        // location group's map entry, which only decides insertion order and does not set the
        // definition's own group id.
        val distance = PelnetixConfig.createAttributeDefinition(
            Sequence.getNextValStr(),
            "__distance",
            text((SharedRes.strings.distance)),
            attrSortOrder++,
            text(SharedRes.strings.distance),
            null,
            null,
            null,
            0,
            false,
            true,
            true,
            false,
            false,
            FieldType.FieldTypeDouble.toString(),
            false,
            formDefinitionId = formDefinitionId
        )


        return listOf(woAddress, facilityId, levelId, geometry, metaData,distance)
    }

    /**
     * Returns one assetToInspect definition typed FieldTypeDomainItems with sort order 1. Its
     * Config is built positionally, so a change to Config's parameter order would silently change
     * what these eight values mean.
     */
    private fun createAssetAttributes(
        assetsDisplayGroup: AttributeDisplayGroup,
        formDefinitionId: String
    ): Collection<AttributeDefinitionData> {
        val associatedAssetsAttr = PelnetixConfig.createAttributeDefinition(
            Sequence.getNextValStr(),
            "assetToInspect",
            text(SharedRes.strings.associated_assets),
            1,
            text(SharedRes.strings.associated_assets),
            null,
            null,
            "list",
            255,
            false,
            isEditable = true,
            isEditableInEditMode = true,
            false,
            false,
            "FieldTypeDomainItems",
            false,
            true,
            formDefinitionId = formDefinitionId,
            displayGroupId = assetsDisplayGroup._id,
            config = AttributeDefinitionData.Config(false, false, false, false, false, false, null, true)
        )
        return listOf(associatedAssetsAttr)
    }

    /**
     * Same shape as the asset builder, but with column associatedForms and a Config that sets only
     * isDeleteButtonVisible to false. The parameter named assetsDisplayGroup receives the
     * associated forms group from the caller.
     */
    private fun createAssociatedFormAttributes(
        assetsDisplayGroup: AttributeDisplayGroup,
        formDefinitionId: String
    ): Collection<AttributeDefinitionData> {
        val associatedFormsAttr = PelnetixConfig.createAttributeDefinition(
            Sequence.getNextValStr(),
            "associatedForms",
            text(SharedRes.strings.associated_forms),
            1,
            text(SharedRes.strings.associated_forms),
            null,
            null,
            "list",
            255,
            false,
            isEditable = true,
            isEditableInEditMode = true,
            false,
            false,
            "FieldTypeDomainItems",
            false,
            formDefinitionId = formDefinitionId,
            displayGroupId = assetsDisplayGroup._id,
            config = AttributeDefinitionData.Config(isDeleteButtonVisible = false)
        )
        return listOf(associatedFormsAttr)
    }

    /**
     * Builds a single cwAttachments definition typed FieldTypePhotos, with literal "Photos" labels
     * instead of SharedRes text and a sort order of 500.
     */
    private fun createAttachmentAttributes(
        attachmentsDisplayGroup: AttributeDisplayGroup,
        formDefinitionId: String
    ): List<AttributeDefinitionData> {
        val associatedAttachmentsAttr = PelnetixConfig.createAttributeDefinition(
            Sequence.getNextValStr(),
            "cwAttachments",
            "Photos",
            500,
            "Photos",
            null,
            null,
            "list",
            0,
            false,
            isEditable = true,
            isEditableInEditMode = true,
            false,
            false,
            "FieldTypePhotos",
            false,
            false,
            formDefinitionId = formDefinitionId,
            displayGroupId = attachmentsDisplayGroup._id,
            config = AttributeDefinitionData.Config(isDeleteButtonVisible = false)
        )

        return listOf(associatedAttachmentsAttr)
    }

    /**
     * The result lists eLmUrl and defaultCrew first, then every parent cost definition, then all
     * children in parent order. For example, with one labor, one equipment and one material
     * parent, the children come labor, then equipment, then material.
     */
    private fun createCostAttributes(
        costLaborDisplayGroup: AttributeDisplayGroup,
        formDefinitionId: String,
        isStockMaintain : Boolean
    ): List<AttributeDefinitionData> {

        // Typed FieldTypeExternalUrl, with sort order 0 and all flags in the mandatory and
        // editable positions set false.
        val eLmUrl = PelnetixConfig.createAttributeDefinition(
            Sequence.getNextValStr(),
            columnName = "cw_elm_url",
            text(SharedRes.strings.open_in_web_app),
            0,
            text(SharedRes.strings.open_in_web_app),
            null,
            null,
            null,
            0,
            false,
            false,
            false,
            false,
            false,
            FieldType.FieldTypeExternalUrl.toString(),
            false,
            false,
            formDefinitionId = formDefinitionId,
            displayGroupId = costLaborDisplayGroup._id
        )

        // This definition is built with the constructor directly rather than
        // createAttributeDefinition. The apply block replaces its config.
        val defaultCrew = AttributeDefinitionData(
            true,
            text(SharedRes.strings.default_crew),
            false,
            costLaborDisplayGroup._id,
            false,
            false,
            "default_crew",
            null,
            null,
            null,
            text(SharedRes.strings.default_crew),
            null,
            true,
            true,
            formDefinitionId,
            Sequence.getNextValStr(),
            10L,
            false,
            null,
            null,
            null,
            null,
            null,
            "cw_default_crew",
            false,
            0L,
            false,
            false,
            "FieldTypeString",
            "FieldTypeString",
            1L,
            true
        ).apply {
            // Replaces whatever config the constructor produced with a default Config instance.
            config = AttributeDefinitionData.Config()
        }

        // EL parents are added first, and the list's current size is then passed to the material
        // builder. With two EL parents, for example, the material call receives 2.
        val parentAttributes = mutableListOf<AttributeDefinitionData>()
        parentAttributes.addAll(CostsJsonAttributeDefinitions.getELAttributeDefinitions(formDefinitionId,costLaborDisplayGroup._id))
        // The storeroom result reaches the material parent here. summaryDisplayFields lists
        // material child column names, and pageFields maps the keys "1" to "3" to column lists,
        // with keys 2 and 3 listing the same three fields.
        parentAttributes.addAll(
            CostsJsonAttributeDefinitions.getMaterialAttributeDefinition(
            formDefinitionId,costLaborDisplayGroup._id,parentAttributes.size, isStockMaintain,visibility = true,
                summaryDisplayFields = listOf(
                    "material_material",
                    "material_units",
                    "material_date",
                    "material_account",
                    "material_storeroom",
                    "material_cost_asset"
                ),
                pageFields = mapOf(
                    "1" to listOf("material_storeroom","material_account","material_date"),
                    "2" to listOf("material_storeroom_stock","material_cost_asset","material_cost_task"),
                    "3" to listOf("material_storeroom_stock","material_cost_asset","material_cost_task"),
                )
            ))

        val childAttributes = mutableListOf<AttributeDefinitionData>()
        // Children are chosen by parent column name. cw_labor_json and cw_equipment_json have
        // their own builders, and every other parent, whatever its column, goes to the material
        // builder along with isStockMaintain.
        parentAttributes.forEach {
            when (it.columnName){
                "cw_labor_json" -> {
                    val costsJsonAttr = LaborCostAttributeDefinitions.getAttributeDefinitions(
                        formDefinitionId, it,PelnetixDomainItemSource.PELNETIX_WORKORDER
                    )
                    childAttributes.addAll(costsJsonAttr)
                }

                "cw_equipment_json" -> {
                    val costsJsonAttr = EquipmentCostAttributeDefinitions.getAttributeDefinitions(
                        formDefinitionId, it,PelnetixDomainItemSource.PELNETIX_WORKORDER
                    )
                    childAttributes.addAll(costsJsonAttr)
                }

                else -> {
                    val costsJsonAttr = MaterialCostAttributeDefinitions.getAttributeDefinitions(
                        formDefinitionId, it,PelnetixDomainItemSource.PELNETIX_WORKORDER,isStockMaintain
                    )
                    childAttributes.addAll(costsJsonAttr)
                }
            }
        }

        // The caller regroups this list by column name, so children of different parents that
        // share a column name end up in one list under one key.
        return listOf(eLmUrl, defaultCrew).plus(parentAttributes).plus(childAttributes)
    }

    /**
     * Uses the same parent-then-children pattern as the cost builder, but every definition comes
     * from TasksAttributeDefinitions and no storeroom flag is passed.
     */
    private fun createTasksAttributes(
        tasksDisplayGroup: AttributeDisplayGroup,
        formDefinitionId: String
    ): List<AttributeDefinitionData> {

        val parentAttributes = mutableListOf<AttributeDefinitionData>()
        // The list is still empty at this call, so the size argument is always 0.
        parentAttributes.addAll(TasksAttributeDefinitions.getTaskParentAttributeDefinition(formDefinitionId,tasksDisplayGroup._id,parentAttributes.size))

        val childAttributes = mutableListOf<AttributeDefinitionData>()
        // Each parent's children are requested with that parent. Parents stay ahead of all
        // children in the returned list.
        parentAttributes.forEach {
            val childTasksAttr = TasksAttributeDefinitions.getAttributeDefinitions(
                formDefinitionId, it
            )
            childAttributes.addAll(childTasksAttr)
        }

        return parentAttributes.plus(childAttributes)
    }

    /**
     * Mutates the caller's map instead of returning definitions. Groups are appended in the order
     * cases, inspections, work orders, service requests, while their stored sort orders are 8, 9,
     * 11 and 10, so map order and sort order differ for the last two.
     */
    private fun createRelatedActivityAttributes(
        attributeDisplayGroups: LinkedHashMap<AttributeDisplayGroup, Map<String, List<AttributeDefinitionData>>>,
        formDefinitionId: String
    ) {
        //Related Cases
        val relatedCasesDisplayGroup = newAttributeDisplayGroup(
            Sequence.getNextValStr(),
            text(SharedRes.strings.related_cases),
            WorkOrderDisplayGroupSortOrder.RelatedCases.ordinal.toLong(),
            formDefinitionId
        )
        // The cases group's id has already been drawn from Sequence, so a failed check still uses
        // one sequence value. The group and its cw_cases definition enter the map only when the
        // check passes.
        if(ConfigDatabaseUtil.isPermitLicensed()){
            // The map key is the literal "cw_cases", matching the definition's column name. This
            // mirrors the shape groupBy produces for the other groups.
            attributeDisplayGroups[relatedCasesDisplayGroup] = mapOf("cw_cases" to listOf(
                PelnetixConfig.createAttributeDefinition(
                    Sequence.getNextValStr(),
                    "cw_cases",
                    text(SharedRes.strings.related_cases),
                    1,
                    text(SharedRes.strings.related_cases),
                    null,
                    null,
                    "list",
                    0,
                    false,
                    true,
                    true,
                    false,
                    false,
                    "FieldTypeDomainItems",
                    false,
                    false,
                    formDefinitionId = formDefinitionId,
                    displayGroupId = relatedCasesDisplayGroup._id,
                    config = AttributeDefinitionData.Config(isDeleteButtonVisible = false)
                )
            ))
        }

        //Related Inspections
        val relatedInspectionText = text(SharedRes.strings.related_inspections)
        // The label text is looked up once and reused for the group title and for the definition's
        // label and description.
        val relatedInspectionDisplayGroup = newAttributeDisplayGroup(
            Sequence.getNextValStr(), relatedInspectionText,
            WorkOrderDisplayGroupSortOrder.RelatedInspections.ordinal.toLong(),
            formDefinitionId
        )
        val relatedInspectionsAttr = PelnetixConfig.createAttributeDefinition(
            Sequence.getNextValStr(),
            "cw_inspections",
            relatedInspectionText,
            1,
            relatedInspectionText,
            null,
            null,
            "list",
            255,
            false,
            true,
            true,
            false,
            false,
            "FieldTypeDomainItems",
            false,
            true,
            formDefinitionId = formDefinitionId,
            displayGroupId = relatedInspectionDisplayGroup._id,
            config = AttributeDefinitionData.Config(isDeleteButtonVisible = false)
        )
        // Keyed by the definition's own columnName, giving the same column-name-to-list shape that
        // groupBy produces for the other groups.
        attributeDisplayGroups[relatedInspectionDisplayGroup] = mapOf(relatedInspectionsAttr.columnName to listOf(relatedInspectionsAttr))


        //Related Work Order
        val relatedWorkOrderDisplayGroup = newAttributeDisplayGroup(
            Sequence.getNextValStr(),
            text(SharedRes.strings.related_work_orders),
            WorkOrderDisplayGroupSortOrder.RelatedWorkOrders.ordinal.toLong(),
            formDefinitionId
        )
        // cw_workorders follows the inspection definition's pattern: sort order 1, "list",
        // FieldTypeDomainItems, and delete button hidden.
        val relatedWordOrderAttr = PelnetixConfig.createAttributeDefinition(
            Sequence.getNextValStr(),
            "cw_workorders",
            text(SharedRes.strings.related_work_orders),
            1,
            text(SharedRes.strings.related_work_orders),
            null,
            null,
            "list",
            255,
            false,
            true,
            true,
            false,
            false,
            "FieldTypeDomainItems",
            false,
            true,
            formDefinitionId = formDefinitionId,
            displayGroupId = relatedWorkOrderDisplayGroup._id,
            config = AttributeDefinitionData.Config(isDeleteButtonVisible = false)
        )
        // Inserted before the service request group even though its sort order, 11, is higher than
        // that group's 10.
        attributeDisplayGroups[relatedWorkOrderDisplayGroup] = mapOf(relatedWordOrderAttr.columnName to listOf(relatedWordOrderAttr))


        //Related SvcReq
        val relatedSvcReqDisplayGroup = newAttributeDisplayGroup(
            Sequence.getNextValStr(),
            text(SharedRes.strings.related_service_requests),
            WorkOrderDisplayGroupSortOrder.RelatedServiceRequest.ordinal.toLong(),
            formDefinitionId
        )
        // cw_servicerequests matches the other related definitions, editable in both modes, with
        // the delete button hidden through Config.
        val relatedSvcReqAttr = PelnetixConfig.createAttributeDefinition(
            Sequence.getNextValStr(),
            "cw_servicerequests",
            text(SharedRes.strings.related_service_requests),
            1,
            text(SharedRes.strings.related_service_requests),
            null,
            null,
            "list",
            255,
            false,
            isEditable = true,
            isEditableInEditMode = true,
            false,
            false,
            "FieldTypeDomainItems",
            false,
            true,
            formDefinitionId = formDefinitionId,
            displayGroupId = relatedSvcReqDisplayGroup._id,
            config = AttributeDefinitionData.Config(isDeleteButtonVisible = false)

        )
        // This is the last group added, so its definition is the final entry in the flattened
        // insert list.
        attributeDisplayGroups[relatedSvcReqDisplayGroup] = mapOf(relatedSvcReqAttr.columnName to listOf(relatedSvcReqAttr))

    }


}
