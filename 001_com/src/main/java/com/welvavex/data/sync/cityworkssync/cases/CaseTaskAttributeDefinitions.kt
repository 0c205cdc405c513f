/*
 * Builds the case-task form layout: four attribute display groups tied to one form definition id,
 * each paired with its attribute definitions grouped by column name.
 * createDisplayGroupsAndAttributes is the only public entry point. It creates each group first and
 * then hands it to a private builder, which copies the group's _id onto the top-level definitions.
 * The checklist group and the comments part of the general group each pair a JSON parent with
 * child definitions that point back through the parent's id. Every group and definition takes its
 * id from Sequence.getNextValStr() in call order, so the order of construction decides which id
 * each one gets.
 */
package com.welvavex.data.sync.cityworkssync.cases

import com.welvavex.data.Sequence
import com.welvavex.data.repository.newAttributeDisplayGroup
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionUtil
import com.welvavex.data.repository.attributedefinition.ChildAttributeStatus
import com.welvavex.data.repository.domainitem.FieldType
import com.welvavex.data.sync.cityworkssync.PelnetixConfig
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.info
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import tables.forms.AttributeDisplayGroup

/**
 * A singleton KoinComponent, so the credentials service below is resolved through Koin by inject()
 * instead of being passed in.
 */
object CaseTaskAttributeDefinitions : KoinComponent {
    private const val LOG_PREFIX = "CaseTaskAttributeDefinitions"
    val credentialsServiceInterface: CredentialsServiceInterface by inject()

    /**
     * The result is keyed by group, and each value maps a column name to the definitions with that
     * name. The map is a mutableMapOf, which keeps insertion order: general, checklist, inspection
     * request, attachments. That order is not the creation order, so on-screen order should come
     * from each group's sortorder, taken from the CaseTaskDisplayGroupSortOrder ordinal.
     */
    fun createDisplayGroupsAndAttributes(formDefinitionId: String): Map<AttributeDisplayGroup, Map<String, List<AttributeDefinitionData>>> {
        info(LOG_PREFIX, "Constructing the attribute definitions")
        val displayGroupAndAttributes =
            mutableMapOf<AttributeDisplayGroup, Map<String, List<AttributeDefinitionData>>>()

        // Each group must exist before its attributes are built, because they copy its _id into
        // displayGroupId.
        val generalDisplayGroup = newAttributeDisplayGroup(
            _id = Sequence.getNextValStr(),
            description = text(SharedRes.strings.general),
            sortorder = CaseTaskDisplayGroupSortOrder.General.ordinal.toLong(),
            formdefinition = formDefinitionId
        )
        // General attributes are built straight after their group, so their ids come next in the
        // sequence, before the inspection-request group's id is drawn.
        val defAttributes = createGeneralAttributes(formDefinitionId, generalDisplayGroup)
        displayGroupAndAttributes[generalDisplayGroup] = defAttributes

        // The inspection-request group is created before the checklist group but stored in the map
        // after it. Its group id is drawn before the checklist's, while its attribute ids are
        // drawn after all the checklist ones.
        val inspectionRequestGroup = newAttributeDisplayGroup(
            _id = Sequence.getNextValStr(),
            description = text(SharedRes.strings.case_task_inspection_request),
            sortorder = CaseTaskDisplayGroupSortOrder.InspectionRequest.ordinal.toLong(),
            formdefinition = formDefinitionId
        )
        //create checklist as parent and child linked
        val checkListGroup = newAttributeDisplayGroup(
            _id = Sequence.getNextValStr(),
            description = text(SharedRes.strings.case_task_checklist),
            sortorder = CaseTaskDisplayGroupSortOrder.Checklist.ordinal.toLong(),
            formdefinition = formDefinitionId
        )
        // The checklist builder returns a flat list, so it is grouped here. Its six column names
        // are all distinct, so each key maps to a one-element list.
        val checkListAttributeData =
            createChecklistGroupAttribute(formDefinitionId, checkListGroup)
                .groupBy { it.columnName }
        displayGroupAndAttributes[checkListGroup] = checkListAttributeData
        // Building these attributes here, after the checklist, means their definition ids follow
        // the checklist children's ids in the sequence.
        displayGroupAndAttributes[inspectionRequestGroup] =
            createInspectionRequestGroupAttribute(formDefinitionId, inspectionRequestGroup)

        // Attachments are created last, so this group and its single photo definition take the
        // final two sequence values of the call.
        val attachmentsGroup = newAttributeDisplayGroup(
            _id = Sequence.getNextValStr(),
            description = text(SharedRes.strings.attachments),
            sortorder = CaseTaskDisplayGroupSortOrder.Attachments.ordinal.toLong(),
            formdefinition = formDefinitionId
        )
        displayGroupAndAttributes[attachmentsGroup] =
            createAttachmentAttribute(formDefinitionId, attachmentsGroup)
        // Returns the mutable map under the read-only Map type; the caller gets the same instance
        // that was filled here.
        return displayGroupAndAttributes
    }

    /**
     * Builds the single photo-list definition for the attachments group. Its sortOrder is fixed at
     * 500, not taken from a counter like the other groups.
     */
    private fun createAttachmentAttribute(
        formDefinitionId: String,
        attachmentGroup: AttributeDisplayGroup
    ): Map<String, List<AttributeDefinitionData>> {
        // This name is used both as the definition's columnName and as the map key below, so the
        // two always match.
        val photoAttributeName = "cwAttachments"
        val photoAttribute = PelnetixConfig.createAttributeDefinition(
            id = Sequence.getNextValStr(),
            columnName = photoAttributeName,
            aliasName = "Photos",
            description = "Photos",
            type = "FieldTypePhotos",
            parseValueRegex = "list",
            length = 0,
            isMandatory = false,
            isEditable = true,
            isEditableInEditMode = true,
            formDefinitionId = formDefinitionId,
            displayGroupId = attachmentGroup._id,
            sortOrder = 500
        )
        // The map is built by hand with one entry instead of with groupBy, giving the same shape
        // as the other builders' results.
        return mapOf(photoAttributeName to listOf(photoAttribute))
    }

    /**
     * Returns the JSON parent first and then its five children, in that list order.
     */
    private fun createChecklistGroupAttribute(
        formDefinitionId: String,
        checkListGroup: AttributeDisplayGroup
    ): List<AttributeDefinitionData> {
        // The list order is parent, then children, and the caller's groupBy keeps that order
        // within each key.
        val ret = mutableListOf<AttributeDefinitionData>()

        // Parent
        val pAttribute = PelnetixConfig.createAttributeDefinition(
            id = Sequence.getNextValStr(),
            columnName = "cw_checklist_json",
            aliasName = text(SharedRes.strings.case_task_checklist),
            description = text(SharedRes.strings.case_task_checklist),
            sortOrder = 0,
            isMandatory = false,
            isEditable = true,
            isEditableInEditMode = true,
            type = "FieldTypeJson",
            formDefinitionId = formDefinitionId,
            displayGroupId = checkListGroup._id,
            config = AttributeDefinitionData.Config()
        )
        // The parent has to be built before the children, because each child stores pAttribute.id
        // as its parent. The children carry no displayGroupId; they reach the checklist group
        // only through this parent.
        ret.add(pAttribute)

        // The post-increment gives the children sort orders 0 to 4 (_status 0, ca_corrections_id
        // 1, corr_desc 2, corr_status_id 3, corr_text 4). The parent's fixed sortOrder of 0 is
        // separate from this counter.
        var sortOrder = 0
        // _status and ca_corrections_id are hidden with visibility = false; _status defaults to
        // ChildAttributeStatus.ADDED as a string. corr_status_id takes its values from the
        // pelnetix_case_corr_status reference table.
        val children = listOf(
            // Child
            PelnetixConfig.createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "_status",
                aliasName = "_status",
                description = "_status",
                sortOrder = sortOrder++,
                defaultValue = ChildAttributeStatus.ADDED.toString(),
                isMandatory = false,
                visibility = false,
                parent = pAttribute.id,
                formDefinitionId = formDefinitionId,
            ),
            PelnetixConfig.createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "ca_corrections_id",
                aliasName = "ca_corrections_id",
                description = "ca_corrections_id",
                sortOrder = sortOrder++,
                visibility = false,
                formDefinitionId = formDefinitionId,
                parent = pAttribute.id
            ),
            // Child
            PelnetixConfig.createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "corr_desc",
                aliasName = text(SharedRes.strings.description),
                description = text(SharedRes.strings.description),
                sortOrder = sortOrder++,
                formDefinitionId = formDefinitionId,
                parent = pAttribute.id
            ),
            // Child
            PelnetixConfig.createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "corr_status_id",
                aliasName = text(SharedRes.strings.case_task_checklist_result),
                description = text(SharedRes.strings.case_task_checklist_result),
                type = "CODED_VALUE",
                referenceDataTable = "pelnetix_case_corr_status",
                isMandatory = false,
                isEditable = true,
                isEditableInEditMode = true,
                sortOrder = sortOrder++,
                formDefinitionId = formDefinitionId,
                parent = pAttribute.id
            ),
            // Child
            PelnetixConfig.createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "corr_text",
                aliasName = text(SharedRes.strings.case_task_checklist_text),
                description = text(SharedRes.strings.case_task_checklist_text),
                sortOrder = sortOrder++,
                formDefinitionId = formDefinitionId,
                parent = pAttribute.id
            )
        )
        // Children are appended after the parent, so the returned list always starts with
        // cw_checklist_json.
        ret.addAll(children)
        return ret
    }

    /**
     * Builds the general group: three editable fields, six definitions from
     * AttributeDefinitionUtil.sortAndFilterAttributeData, then a comments JSON parent with two
     * children.
     */
    private fun createGeneralAttributes(
        formDefinitionId: String,
        generalGroup: AttributeDisplayGroup
    ): Map<String, List<AttributeDefinitionData>> {
        // Only the createAttributeDefinition calls read this counter. unit, locationNotes and
        // result get 0, 1 and 2, and the sortAndFilterAttributeData calls do not touch it. The
        // comments parent therefore continues at 3.
        var sortOrder = 0
        // This is a mutable list because the comments parent and its children are appended after
        // it. Those three can only be built once the list literal is done, since the children need
        // parentAttr.id.
        val attributes = mutableListOf(
            PelnetixConfig.createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "unit",
                aliasName = text(SharedRes.strings.case_task_unit),
                description = text(SharedRes.strings.case_task_unit),
                sortOrder = sortOrder++,
                displayGroupId = generalGroup._id,
                formDefinitionId = formDefinitionId,
                isMandatory = false,
                isEditableInEditMode = true,
                isEditable = true,
                length = 10,
            ),
            PelnetixConfig.createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "locationNotes",
                aliasName = text(SharedRes.strings.case_task_location_notes),
                description = text(SharedRes.strings.case_task_location_notes),
                sortOrder = sortOrder++,
                isMandatory = false,
                isEditable = true,
                visibility = true,
                displayGroupId = generalGroup._id,
                formDefinitionId = formDefinitionId,
                length = 255
            ),
            PelnetixConfig.createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "result",
                aliasName = text(SharedRes.strings.case_task_result),
                description = text(SharedRes.strings.case_task_result),
                sortOrder = sortOrder++,
                displayGroupId = generalGroup._id,
                formDefinitionId = formDefinitionId,
                isMandatory = false,
                isEditableInEditMode = true,
                isEditable = true,
                referenceDataTable = "city_works_case_task_results",
                length = 10
            ),
            AttributeDefinitionUtil.sortAndFilterAttributeData(
                id = Sequence.getNextValStr(),
                aliasName = "caTaskId",
                columnName = "caTaskId",
                description = "caTaskId",
                type = "FieldTypeInteger",
                attributeDisplayGroup = generalGroup._id,
                formDefinitionId = formDefinitionId,
            ),
            AttributeDefinitionUtil.sortAndFilterAttributeData(
                id = Sequence.getNextValStr(),
                aliasName = "caseNumber",
                columnName = "caseNumber",
                description = "caseNumber",
                attributeDisplayGroup = generalGroup._id,
                formDefinitionId = formDefinitionId,
            ),
            AttributeDefinitionUtil.sortAndFilterAttributeData(
                id = Sequence.getNextValStr(),
                aliasName = text(SharedRes.strings.template),
                columnName = "caseTypeId",
                description = "caseTypeId",
                attributeDisplayGroup = generalGroup._id,
                formDefinitionId = formDefinitionId,
                type = "FieldTypeInteger",
                referenceDataTable = "pelnetix_case_type",
            ),
            AttributeDefinitionUtil.sortAndFilterAttributeData(
                id = Sequence.getNextValStr(),
                aliasName = "taskCode",
                columnName = "taskCode",
                description = "taskCode",
                attributeDisplayGroup = generalGroup._id,
                formDefinitionId = formDefinitionId,
            ),
            AttributeDefinitionUtil.sortAndFilterAttributeData(
                id = Sequence.getNextValStr(),
                aliasName = "taskDesc",
                columnName = "taskDesc",
                description = "taskDesc",
                attributeDisplayGroup = generalGroup._id,
                formDefinitionId = formDefinitionId,
            ),
            AttributeDefinitionUtil.sortAndFilterAttributeData(
                id = Sequence.getNextValStr(),
                aliasName = text(SharedRes.strings.case_task_target_start),
                columnName = "targetStartDate",
                description = "targetStartDate",
                attributeDisplayGroup = generalGroup._id,
                formDefinitionId = formDefinitionId,
                type = "FieldTypeDate"
            ),
            AttributeDefinitionUtil.sortAndFilterAttributeData(
                id = Sequence.getNextValStr(),
                aliasName = text(SharedRes.strings.case_task_target_end),
                columnName = "targetEndDate",
                description = "targetEndDate",
                attributeDisplayGroup = generalGroup._id,
                formDefinitionId = formDefinitionId,
                type = "FieldTypeDate"
            )
        )

        // Parent
        val parentAttr = PelnetixConfig.createAttributeDefinition(
            id = Sequence.getNextValStr(),
            columnName = "cw_comments_json",
            aliasName = text(SharedRes.strings.comments),
            description = text(SharedRes.strings.comments),
            sortOrder = sortOrder++,
            formDefinitionId = formDefinitionId,
            displayGroupId = generalGroup._id,
            type = FieldType.FieldTypeJson.toString(),
            isMandatory = false,
            isEditableInEditMode = true,
            isEditable = true
        ).apply {
            // The config is set after construction. The summary fields name the child column
            // "comments_comment", so renaming that child's columnName means updating this list
            // too.
            config = AttributeDefinitionData.Config(
                summaryDisplayFields = listOf("comments_comment")
            )
        }
        // The parent goes in before its children, so it keeps its position when the list is
        // grouped at the end.
        attributes.add(parentAttr)

        // Child
        val child1Attr = PelnetixConfig.createAttributeDefinition(
            id = Sequence.getNextValStr(),
            columnName = "comments_comment",
            aliasName = text(SharedRes.strings.comments),
            description = text(SharedRes.strings.comments),
            sortOrder = sortOrder++,
            formDefinitionId = formDefinitionId,
            parent = parentAttr.id,
            isEditableInEditMode = true,
            isEditable = true,
            isMandatory = true,
            visibility = true,
            length = Int.MAX_VALUE
        )
        // comments_comment gets sortOrder 4 and advances the counter to 5. Its length is
        // Int.MAX_VALUE, so the field has no practical length cap.
        attributes.add(child1Attr)

        // Child
        val child2Attr = PelnetixConfig.createAttributeDefinition(
            id = Sequence.getNextValStr(),
            columnName = "_status",
            aliasName = text(SharedRes.strings.status),
            description = text(SharedRes.strings.status),
            sortOrder = sortOrder,
            formDefinitionId = formDefinitionId,
            parent = parentAttr.id,
            isEditableInEditMode = true,
            isEditable = true,
            isMandatory = true,
            visibility = false,
            defaultValue = ChildAttributeStatus.ADDED.toString(),
            length = 30
        )
        // The status child reads the counter without advancing it, so it gets 5. It is mandatory
        // but hidden, and it defaults to ChildAttributeStatus.ADDED, the same default as the
        // checklist's _status child.
        attributes.add(child2Attr)

        // All column names in this group are distinct, so every key maps to a single definition.
        // The _status name is repeated in the checklist, but that one goes into a separate map, so
        // the two do not collide.
        return attributes.groupBy { it.columnName }
    }

    /**
     * Builds requestedBy, dateAndTime and phone for the inspection-request group. dateAndTime and
     * phone also set isEditableInEditMode = true even though isEditable is false.
     */
    private fun createInspectionRequestGroupAttribute(
        formDefinitionId: String,
        inspectionRequestGroup: AttributeDisplayGroup
    ): Map<String, List<AttributeDefinitionData>> {
        // The three fields take sort orders 0, 1 and 2; the last one reads the counter without
        // advancing it. isEditable is false on all of them, so this group is display-only.
        var sortOrder = 0
        // defaultValue and referenceDataTable are passed as null on two entries and left out on
        // the first. Whatever createAttributeDefinition defaults them to applies to requestedBy.
        val attributes = mutableListOf(
            PelnetixConfig.createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "requestedBy",
                aliasName = text(SharedRes.strings.case_task_inspection_request_requested_by),
                description = text(SharedRes.strings.case_task_inspection_request_requested_by),
                type = "FieldTypeString",
                sortOrder = sortOrder++,
                formDefinitionId = formDefinitionId,
                displayGroupId = inspectionRequestGroup._id,
                isMandatory = false,
                isEditable = false,
                visibility = true,
                length = 255
            ),
            PelnetixConfig.createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "dateAndTime",
                aliasName = text(SharedRes.strings.case_task_inspection_request_date_and_time),
                description = text(SharedRes.strings.case_task_inspection_request_date_and_time),
                defaultValue = null,
                referenceDataTable = null,
                type = "FieldTypeDate",
                sortOrder = sortOrder++,
                formDefinitionId = formDefinitionId,
                displayGroupId = inspectionRequestGroup._id,
                isMandatory = false,
                isEditable = false,
                isEditableInEditMode = true,
                length = 10
            ),
            PelnetixConfig.createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "phone",
                aliasName = text(SharedRes.strings.case_task_inspection_request_phone),
                description = text(SharedRes.strings.case_task_inspection_request_phone),
                defaultValue = null,
                referenceDataTable = null,
                sortOrder = sortOrder,
                formDefinitionId = formDefinitionId,
                displayGroupId = inspectionRequestGroup._id,
                isMandatory = false,
                isEditable = false,
                isEditableInEditMode = true,
                length = 10
            )
        )
        // Each of the three column names is unique, so each maps to a list holding exactly one
        // definition.
        return attributes.groupBy { it.columnName }
    }
}
