/*
 * Builds the form layout for one form definition: six AttributeDisplayGroup records and, for each,
 * a map from column name to the AttributeDefinitionData rows that belong to it. The public entry
 * point creates each group, then hands it to a private builder. That builder stamps the group's
 * _id on top-level attributes; nested child attributes point to their parent attribute through
 * parentId instead. Every group and attribute takes a fresh id from the shared Sequence counter,
 * so each call yields new ids. Display order is set by CaseTaskDisplayGroupSortOrder ordinals, not
 * by the order of the returned map.
 */
package com.welvavex.data.sync.cityworkssync.cases

import com.welvavex.data.Sequence
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionUtil
import com.welvavex.data.repository.attributedefinition.ChildAttributeStatus
import com.welvavex.data.repository.domainitem.FieldType
import com.welvavex.data.repository.newAttributeDisplayGroup
import com.welvavex.data.sync.cityworkssync.PelnetixConfig
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.info
import com.welvavex.shared.resources.SharedRes.strings
import com.welvavex.shared.resources.text
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import tables.forms.AttributeDisplayGroup

/**
 * A stateless singleton. KoinComponent lets the field below resolve through Koin's inject
 * delegate, which looks up the instance lazily on first access.
 */
object CaseTaskAttributeDefinitions: KoinComponent {
    private const val LOG_PREFIX = "CaseTaskAttributeDefinitions"
    val credentialsServiceInterface : CredentialsServiceInterface by inject()

    /**
     * Returns group to (columnName to definitions). Each group gets the supplied formDefinitionId
     * and a sortOrder taken from its enum ordinal. The order of the builder calls fixes the order
     * in which Sequence ids are drawn.
     */
    fun createDisplayGroupsAndAttributes(formDefinitionId: String): Map<AttributeDisplayGroup,Map<String,List<AttributeDefinitionData>>>{
        info(LOG_PREFIX, "Constructing the attribute definitions")

        // mutableMapOf is a LinkedHashMap, so iteration follows insertion. Here that order is
        // general, checklist, comments, inspection request, attachments, related case. This
        // differs from the order in which the groups are created, so callers needing display order
        // should sort by sortOrder.
        val attributeDisplayGroups = mutableMapOf<AttributeDisplayGroup,Map<String,List<AttributeDefinitionData>>>()

        val generalGroup = newAttributeDisplayGroup(
            _id = Sequence.getNextValStr(),
            name = text(strings.general),
            sortOrder = CaseTaskDisplayGroupSortOrder.General.ordinal,
            formDefinitionId = formDefinitionId
        )
        // These attributes are built before the remaining groups exist, so their ids are drawn
        // right after the general group's id and before the inspection request group's id.
        val generalAttributes = createGeneralAttributes(formDefinitionId, generalGroup)
        attributeDisplayGroups[generalGroup] = generalAttributes


        // The group is created here, but its attributes are built at the later assignment, after
        // the comments attributes. So its attribute ids come after those of the comments group,
        // and its map entry is the fourth inserted.
        val inspectionRequestGroup = newAttributeDisplayGroup(
            _id = Sequence.getNextValStr(),
            name = text(strings.case_task_inspection_request),
            sortOrder = CaseTaskDisplayGroupSortOrder.InspectionRequest.ordinal,
            formDefinitionId = formDefinitionId
        )

        val checklistGroup = newAttributeDisplayGroup(
            _id = Sequence.getNextValStr(),
            name = text(strings.case_task_checklist),
            sortOrder = CaseTaskDisplayGroupSortOrder.Checklist.ordinal,
            formDefinitionId = formDefinitionId
        )

        // The checklist builder returns a flat list, and groupBy turns it into the map shape.
        // "_status" is used both by a checklist child and by a child of the checklist comments
        // attribute. That key therefore holds two definitions, in build order.
        attributeDisplayGroups[checklistGroup] =
            createChecklistGroupAttribute(formDefinitionId, checklistGroup).groupBy { it.columnName }

        val commentsGroup = newAttributeDisplayGroup(
            _id = Sequence.getNextValStr(),
            name = text(strings.comments),
            sortOrder = CaseTaskDisplayGroupSortOrder.Comments.ordinal,
            formDefinitionId = formDefinitionId
        )

        // These comment columns live in their own map, so they don't collide with the identically
        // named checklist comment children built above.
        attributeDisplayGroups[commentsGroup] = createCommentsAttributes(formDefinitionId, commentsGroup)
        attributeDisplayGroups[inspectionRequestGroup] = createInspectionRequestGroupAttribute(formDefinitionId, inspectionRequestGroup)

        val attachmentGroup = newAttributeDisplayGroup(
            _id = Sequence.getNextValStr(),
            name = text(strings.attachments),
            sortOrder = CaseTaskDisplayGroupSortOrder.Attachments.ordinal,
            formDefinitionId = formDefinitionId
        )
        // Attachments is the one builder that assembles its map by hand rather than with groupBy.
        attributeDisplayGroups[attachmentGroup] = createAttachmentAttribute(formDefinitionId, attachmentGroup)

        // Built with the AttributeDisplayGroup constructor rather than newAttributeDisplayGroup.
        // It is the only group here that passes isReadOnly = true.
        val relatedCaseGroup = AttributeDisplayGroup(
            _id = Sequence.getNextValStr(),
            name = text(strings.case_violation_related_case),
            sortOrder = CaseTaskDisplayGroupSortOrder.RelatedCase.ordinal,
            formDefinitionId = formDefinitionId,
            isReadOnly = true
        )
        // Related case attributes are built last, so they draw the final ids of the call.
        val relatedCaseAttributes = createRelatedCaseAttributes(formDefinitionId, relatedCaseGroup)
        attributeDisplayGroups[relatedCaseGroup] = relatedCaseAttributes

        // Every group inserted above maps to a non-empty inner map; none of the builders can
        // return an empty result.
        return attributeDisplayGroups;
    }

    /**
     * The map key is written out separately from columnName and must match it. Every other builder
     * keys its map by columnName, and callers can rely on that rule.
     */
    private fun createAttachmentAttribute(
        formDefinitionId: String,
        attachmentGroup: AttributeDisplayGroup
    ): Map<String, List<AttributeDefinitionData>> {

        // sortOrder 500 is the only non-zero start among the top-level attributes; the others
        // begin at 0. The list is hidden on the form through isHideOnForm, with dataType "list"
        // and maxLength 0.
        return mapOf(
            "cwAttachments" to listOf(
                PelnetixConfig.createAttributeDefinition(
                    id = Sequence.getNextValStr(),
                    columnName = "cwAttachments",
                    displayName = "Photos",
                    sortOrder = 500,
                    displayLabel = "Photos",
                    dataType = "list",
                    maxLength = 0,
                    isRequired = false,
                    isEditable = true,
                    fieldType = "FieldTypePhotos",
                    isAllowFieldTasks = true,
                    formDefinitionId = formDefinitionId,
                    displayGroupId = attachmentGroup._id,
                    config = AttributeDefinitionData.Config(
                        isHideOnForm = true
                    )
                )
            )
        )
    }

    // The checklist parent attribute, its child columns and a nested comments attribute with its own children.
    private fun createChecklistGroupAttribute(
        formDefinitionId: String,
        checkListGroup: AttributeDisplayGroup
    ): List<AttributeDefinitionData> {

        // ret holds the checklist parent, then its children, then the nested comments attribute
        // and its children. This order decides the order of the two definitions later grouped
        // under "_status".
        val ret = ArrayList<AttributeDefinitionData>()

        // The root of the checklist tree has displayGroupId set and no parentId. Every child below
        // links to it through parentAttribute.id, so it must exist before them. isChecklist = true
        // marks it in its config.
        val parentAttribute = PelnetixConfig.createAttributeDefinition(
            id = Sequence.getNextValStr(),
            columnName = "cw_checklist_json",
            displayName = text(strings.case_task_checklist),
            sortOrder = 0,
            displayLabel = text(strings.case_task_checklist),
            isRequired = false,
            isEditable = true,
            fieldType = "FieldTypeCaseTaskChecklist",
            isAllowFieldTasks = true,
            formDefinitionId = formDefinitionId,
            displayGroupId = checkListGroup._id,
            config = AttributeDefinitionData.Config(
                isReadOnly = false,
                isHidden = false,
                isChecklist = true
            )
        )

        // Added first so the flat list starts with the root.
        ret.add(parentAttribute)

        // Post-increment hands out 0 to "_status", 1 to ca_corrections_id, 2 to corr_desc and 3 to
        // corr_status_id. corr_text then reads 4 without advancing the counter.
        var childSortOrder = 0
        // These children carry only parentId, not displayGroupId, so they reach the group through
        // the parent. "_status" defaults to ChildAttributeStatus.ADDED as text. corr_status_id is
        // the one CODED_VALUE child, with a displayType and blank display name and label.
        ret.addAll(
            listOf(
                PelnetixConfig.createAttributeDefinition(
                    id = Sequence.getNextValStr(),
                    columnName = "_status",
                    displayName = "_status",
                    displayLabel = "_status",
                    sortOrder = childSortOrder++,
                    isRequired = false,
                    isUnique = false,
                    formDefinitionId = formDefinitionId,
                    parentId = parentAttribute.id,
                    defaultValue = ChildAttributeStatus.ADDED.toString()
                ),
                PelnetixConfig.createAttributeDefinition(
                    id = Sequence.getNextValStr(),
                    columnName = "ca_corrections_id",
                    displayName = "ca_corrections_id",
                    displayLabel = "ca_corrections_id",
                    sortOrder = childSortOrder++,
                    isUnique = false,
                    formDefinitionId = formDefinitionId,
                    parentId = parentAttribute.id
                ),
                PelnetixConfig.createAttributeDefinition(
                    id = Sequence.getNextValStr(),
                    columnName = "corr_desc",
                    displayName = text(strings.description),
                    displayLabel = text(strings.description),
                    sortOrder = childSortOrder++,
                    isUnique = false,
                    formDefinitionId = formDefinitionId,
                    parentId = parentAttribute.id
                ),
                PelnetixConfig.createAttributeDefinition(
                    id = Sequence.getNextValStr(),
                    columnName = "corr_status_id",
                    displayName = "",
                    displayType = "pelnetix_case_corr_status",
                    displayLabel = "",
                    isRequired = false,
                    isEditable = true,
                    fieldType = "CODED_VALUE",
                    isAllowFieldTasks = true,
                    formDefinitionId = formDefinitionId,
                    parentId = parentAttribute.id,
                    sortOrder = childSortOrder++
                ),
                PelnetixConfig.createAttributeDefinition(
                    id = Sequence.getNextValStr(),
                    columnName = "corr_text",
                    displayName = text(strings.case_task_checklist_text),
                    displayLabel = text(strings.case_task_checklist_text),
                    sortOrder = childSortOrder,
                    isUnique = false,
                    formDefinitionId = formDefinitionId,
                    parentId = parentAttribute.id
                )
            )
        )

        // The nested comments attribute has both displayGroupId and parentId. It takes sortOrder
        // 4, the value corr_text also read, and leaves the counter at 5.
        val data = PelnetixConfig.createAttributeDefinition(
            id = Sequence.getNextValStr(),
            columnName = "cw_checklist_comments_json",
            displayName = text(strings.comments),
            displayLabel = text(strings.comments),
            isRequired = false,
            isEditable = true,
            fieldType = FieldType.FieldTypeComments.toString(),
            isAllowFieldTasks = true,
            formDefinitionId = formDefinitionId,
            displayGroupId = checkListGroup._id,
            parentId = parentAttribute.id,
            sortOrder = childSortOrder++
        )
        // Assigning config after construction replaces whatever config createAttributeDefinition
        // produced. childColumnNames lists "comments_comment", which has to equal the columnName
        // of the child added just below. This version is read-only, unlike the one in
        // createCommentsAttributes.
        data.config = AttributeDefinitionData.Config(
            isReadOnly = true,
            isHidden = false,
            isMultiline = false,
            isSearchable = false,
            childColumnNames = listOf("comments_comment"),
            isComments = true
        )

        // Added before its children so the flat list keeps parent-before-child order.
        ret.add(
            data
        )

        // Alias used only to give the following rows their parentId.
        val commentsParentAttribute = data
        // This child takes sortOrder 5 and moves the counter to 6. maxLength Int.MAX_VALUE puts no
        // practical length limit on the comment text.
        ret.add(
            PelnetixConfig.createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "comments_comment",
                displayName = text(strings.comments),
                displayLabel = text(strings.comments),
                maxLength = Int.MAX_VALUE,
                isEditable = true,
                isAllowFieldTasks = true,
                sortOrder = childSortOrder++,
                formDefinitionId = formDefinitionId,
                parentId = commentsParentAttribute.id
            )
        )
        // It reads 6 without advancing, so author_name below also gets 6. This "_status" is
        // required, capped at 30 characters and defaults to ADDED, while the checklist's own
        // "_status" above is not required.
        ret.add(
            PelnetixConfig.createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "_status",
                displayName = text(strings.status),
                displayLabel = text(strings.status),
                maxLength = 30,
                isRequired = true,
                isEditable = true,
                isAllowFieldTasks = true,
                isUnique = false,
                sortOrder = childSortOrder,
                formDefinitionId = formDefinitionId,
                parentId = commentsParentAttribute.id,
                defaultValue = ChildAttributeStatus.ADDED.toString(),
            )
        )
        // The remaining children are not editable and not allowed in field tasks. author_name
        // takes 6, date_created 7, comment_id 8 and parent_comment_id 9, leaving the counter at
        // 10.
        ret.add(
            PelnetixConfig.createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "author_name",
                displayName = "Author Name",
                displayLabel = "Author Name",
                isEditable = false,
                isAllowFieldTasks = false,
                fieldType = "FieldTypeString",
                isUnique = false,
                sortOrder = childSortOrder++,
                formDefinitionId = formDefinitionId,
                parentId = commentsParentAttribute.id
            )
        )
        ret.add(
            PelnetixConfig.createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "date_created",
                displayName = "Date Created",
                displayLabel = "Date Created",
                isEditable = false,
                isAllowFieldTasks = false,
                fieldType = "FieldTypeString",
                isUnique = false,
                sortOrder = childSortOrder++,
                formDefinitionId = formDefinitionId,
                parentId = commentsParentAttribute.id
            )
        )
        // comment_id and parent_comment_id are FieldTypeInteger, whereas date_created is stored as
        // FieldTypeString.
        ret.add(
            PelnetixConfig.createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "comment_id",
                displayName = "Comment ID",
                displayLabel = "Comment ID",
                isEditable = false,
                isAllowFieldTasks = false,
                fieldType = "FieldTypeInteger",
                isUnique = false,
                sortOrder = childSortOrder++,
                formDefinitionId = formDefinitionId,
                parentId = commentsParentAttribute.id
            )
        )
        ret.add(
            PelnetixConfig.createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "parent_comment_id",
                displayName = "Parent Comment ID",
                displayLabel = "Parent Comment ID",
                sortOrder = childSortOrder++,
                isEditable = false,
                isAllowFieldTasks = false,
                fieldType = "FieldTypeInteger",
                isUnique = false,
                formDefinitionId = formDefinitionId,
                parentId = commentsParentAttribute.id
            )
        )

        // The flat list is returned; createDisplayGroupsAndAttributes does the grouping by
        // columnName.
        return ret
    }

    /**
     * Builds the general group. The first three rows come from
     * PelnetixConfig.createAttributeDefinition, and the rest from
     * AttributeDefinitionUtil.sortAndFilterAttributeData.
     */
    private fun createGeneralAttributes(formDefinitionId: String, generalGroup: AttributeDisplayGroup): Map<String,List<AttributeDefinitionData>> {

        // Only unit (0), locationNotes (1) and result (2) consume this counter. The later rows
        // pass no sortOrder, and the counter ends at 3.
        var sortOrder = 0
        val attributeList = mutableListOf<AttributeDefinitionData>(
            PelnetixConfig.createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "unit",
                displayName = text(strings.case_task_unit),
                displayLabel = text(strings.case_task_unit),
                maxLength = 10,
                isRequired = false,
                isEditable = true,
                isAllowFieldTasks = true,
                sortOrder = sortOrder++,
                formDefinitionId = formDefinitionId,
                displayGroupId = generalGroup._id,
            ),
            PelnetixConfig.createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "locationNotes",
                displayName = text(strings.case_task_location_notes),
                displayLabel = text(strings.case_task_location_notes),
                maxLength = 255,
                isRequired = false,
                isEditable = true,
                isAllowFieldTasks = true,
                sortOrder = sortOrder++,
                formDefinitionId = formDefinitionId,
                displayGroupId = generalGroup._id,
            ),
            PelnetixConfig.createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "result",
                displayName = text(strings.case_task_result),
                displayLabel = text(strings.case_task_result),
                displayType = "city_works_case_task_results",
                maxLength = 10,
                isRequired = false,
                isEditable = true,
                isAllowFieldTasks = true,
                sortOrder = sortOrder++,
                formDefinitionId = formDefinitionId,
                displayGroupId = generalGroup._id,
            ),
            AttributeDefinitionUtil.sortAndFilterAttributeData(
                id = Sequence.getNextValStr(),
                displayGroupId = generalGroup._id,
                formDefinitionId = formDefinitionId,
                columnName = "caTaskId",
                displayName = "caTaskId",
                displayLabel = "caTaskId",
                fieldType = "FieldTypeInteger",
            ),
            AttributeDefinitionUtil.sortAndFilterAttributeData(
                id = Sequence.getNextValStr(),
                displayGroupId = generalGroup._id,
                formDefinitionId = formDefinitionId,
                columnName = "caseNumber",
                displayName = "caseNumber",
                displayLabel = "caseNumber",
            ),
            AttributeDefinitionUtil.sortAndFilterAttributeData(
                id = Sequence.getNextValStr(),
                displayGroupId = generalGroup._id,
                formDefinitionId = formDefinitionId,
                columnName = "caseTypeId",
                displayName = text(strings.template),
                displayLabel = "caseTypeId",
                displayType = "pelnetix_case_type",
                fieldType = "FieldTypeInteger",
            ),
            AttributeDefinitionUtil.sortAndFilterAttributeData(
                id = Sequence.getNextValStr(),
                displayGroupId = generalGroup._id,
                formDefinitionId = formDefinitionId,
                columnName = "taskCode",
                displayName = "taskCode",
                displayLabel = "taskCode",
            ),
            AttributeDefinitionUtil.sortAndFilterAttributeData(
                id = Sequence.getNextValStr(),
                displayGroupId = generalGroup._id,
                formDefinitionId = formDefinitionId,
                columnName = "taskId",
                displayName = text(strings.case_task_task_type),
                displayLabel = "taskId",
                displayType = "pelnetix_case_task_type",
                fieldType = "FieldTypeInteger",
            ),
            AttributeDefinitionUtil.sortAndFilterAttributeData(
                id = Sequence.getNextValStr(),
                displayGroupId = generalGroup._id,
                formDefinitionId = formDefinitionId,
                columnName = "taskDesc",
                displayName = "taskDesc",
                displayLabel = "taskDesc",
            ),
            AttributeDefinitionUtil.sortAndFilterAttributeData(
                id = Sequence.getNextValStr(),
                displayGroupId = generalGroup._id,
                formDefinitionId = formDefinitionId,
                columnName = "targetStartDate",
                displayName = text(strings.case_task_target_start),
                displayLabel = "targetStartDate",
                fieldType = "FieldTypeDate",
            ),
            AttributeDefinitionUtil.sortAndFilterAttributeData(
                id = Sequence.getNextValStr(),
                displayGroupId = generalGroup._id,
                formDefinitionId = formDefinitionId,
                columnName = "targetEndDate",
                displayName = text(strings.case_task_target_end),
                displayLabel = "targetEndDate",
                fieldType = "FieldTypeDate",
            )
        )

        // Every columnName in this list is distinct, so each key maps to a one-element list.
        return attributeList.groupBy { it.columnName }
    }

    /**
     * Builds the top-level comments attribute and its six child columns. It mirrors the
     * checklist's nested comments, but has its own column name, config and sort numbering.
     */
    private fun createCommentsAttributes(
        formDefinitionId: String,
        commentsGroup: AttributeDisplayGroup
    ): Map<String, List<AttributeDefinitionData>> {

        val attributeList = mutableListOf<AttributeDefinitionData>()
        // Numbering starts at 0 and every row below post-increments it, so no two rows share a
        // sortOrder.
        var sortOrder : Int
        sortOrder = 0
        // Takes sortOrder 0 and leaves the counter at 1. It carries displayGroupId, while its
        // children carry only parentId.
        val data = PelnetixConfig.createAttributeDefinition(
            id = Sequence.getNextValStr(),
            columnName = "cw_comments_json",
            displayName = text(strings.comments),
            displayLabel = text(strings.comments),
            isRequired = false,
            isEditable = true,
            fieldType = FieldType.FieldTypeComments.toString(),
            isAllowFieldTasks = true,
            formDefinitionId = formDefinitionId,
            displayGroupId = commentsGroup._id,
            sortOrder = sortOrder++
        )
        // Set after construction, as in the checklist version. Here isReadOnly is false and
        // isHideOnForm is true. childColumnNames must match the "comments_comment" child below.
        data.config = AttributeDefinitionData.Config(
            isReadOnly = false,
            isHidden = false,
            isMultiline = false,
            isSearchable = false,
            childColumnNames = listOf("comments_comment"),
            isHideOnForm = true,
            isComments = true
        )
        attributeList.add(
            data
        )

        // Children added next take their parentId from this attribute's id.
        val commentsParentAttribute = data

        // Takes sortOrder 1. Unlike the checklist copy, it passes fieldType FieldTypeString
        // explicitly.
        attributeList.add(
            PelnetixConfig.createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "comments_comment",
                displayName = text(strings.comments),
                displayLabel = text(strings.comments),
                fieldType = "FieldTypeString",
                maxLength = Int.MAX_VALUE,
                isEditable = true,
                isAllowFieldTasks = true,
                sortOrder = sortOrder++,
                formDefinitionId = formDefinitionId,
                parentId = commentsParentAttribute.id
            )
        )

        // Takes sortOrder 2 and advances the counter, unlike the checklist copy. It sets neither
        // isRequired nor maxLength, and defaults to ChildAttributeStatus.ADDED as text.
        attributeList.add(
            PelnetixConfig.createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "_status",
                displayName = text(strings.status),
                displayLabel = text(strings.status),
                fieldType = "FieldTypeString",
                isEditable = true,
                isAllowFieldTasks = true,
                isUnique = false,
                sortOrder = sortOrder++,
                formDefinitionId = formDefinitionId,
                parentId = commentsParentAttribute.id,
                defaultValue = ChildAttributeStatus.ADDED.toString(),
            )
        )
        // Read-only metadata columns: author_name takes 3, date_created 4, comment_id 5 and
        // parent_comment_id 6.
        attributeList.add(
            PelnetixConfig.createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "author_name",
                displayName = "Author Name",
                displayLabel = "Author Name",
                isEditable = false,
                isAllowFieldTasks = false,
                fieldType = "FieldTypeString",
                isUnique = false,
                sortOrder = sortOrder++,
                formDefinitionId = formDefinitionId,
                parentId = commentsParentAttribute.id
            )
        )
        attributeList.add(
            PelnetixConfig.createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "date_created",
                displayName = "Date Created",
                displayLabel = "Date Created",
                isEditable = false,
                isAllowFieldTasks = false,
                fieldType = "FieldTypeString",
                isUnique = false,
                sortOrder = sortOrder++,
                formDefinitionId = formDefinitionId,
                parentId = commentsParentAttribute.id
            )
        )
        attributeList.add(
            PelnetixConfig.createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "comment_id",
                displayName = "Comment ID",
                displayLabel = "Comment ID",
                isEditable = false,
                isAllowFieldTasks = false,
                fieldType = "FieldTypeInteger",
                isUnique = false,
                sortOrder = sortOrder++,
                formDefinitionId = formDefinitionId,
                parentId = commentsParentAttribute.id
            )
        )
        attributeList.add(
            PelnetixConfig.createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "parent_comment_id",
                displayName = "Parent Comment ID",
                displayLabel = "Parent Comment ID",
                sortOrder = sortOrder++,
                isEditable = false,
                isAllowFieldTasks = false,
                fieldType = "FieldTypeInteger",
                isUnique = false,
                formDefinitionId = formDefinitionId,
                parentId = commentsParentAttribute.id
            )
        )

        // All seven column names are distinct, so each key holds a single definition.
        return attributeList.groupBy { it.columnName }
    }

    /**
     * The parameter named generalGroup receives the inspection request group from
     * createDisplayGroupsAndAttributes. Its _id is what these rows carry.
     */
    private fun createInspectionRequestGroupAttribute(formDefinitionId: String,generalGroup: AttributeDisplayGroup): Map<String, List<AttributeDefinitionData>> {

        // requestedBy, dateAndTime and phone take sortOrder 0, 1 and 2.
        var sortOrder = 0
        val attributes = mutableListOf(
            PelnetixConfig.createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "requestedBy",
                displayName = text(strings.case_task_inspection_request_requested_by),
                displayLabel = text(strings.case_task_inspection_request_requested_by),
                fieldType = "FieldTypeString",
                maxLength = 255,
                isRequired = false,
                sortOrder = sortOrder++,
                formDefinitionId = formDefinitionId,
                displayGroupId = generalGroup._id,
            ),
            PelnetixConfig.createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "dateAndTime",
                displayName = text(strings.case_task_inspection_request_date_and_time),
                displayLabel = text(strings.case_task_inspection_request_date_and_time),
                fieldType = "FieldTypeDate",
                maxLength = 10,
                isRequired = false,
                sortOrder = sortOrder++,
                formDefinitionId = formDefinitionId,
                displayGroupId = generalGroup._id
            ),
            PelnetixConfig.createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "phone",
                displayName = text(strings.case_task_inspection_request_phone),
                displayLabel = text(strings.case_task_inspection_request_phone),
                maxLength = 10,
                isRequired = false,
                sortOrder = sortOrder++,
                formDefinitionId = formDefinitionId,
                displayGroupId = generalGroup._id
            )
        )

        // Column names are distinct, giving one definition per key.
        return attributes.groupBy { it.columnName }
    }

    /**
     * Builds the single attribute of the read-only related case group.
     */
    private fun createRelatedCaseAttributes(
        formDefinitionId: String,
        relatedCaseGroup: AttributeDisplayGroup
    ): Map<String, List<AttributeDefinitionData>> {

        val attributes = mutableListOf<AttributeDefinitionData>()
        // Only one row consumes the counter, so cw_cases gets sortOrder 0.
        var sortOrder = 0

        // A FieldTypeDomainItems attribute hidden on the form through isHideOnForm and tied to the
        // group through displayGroupId.
        attributes.add(
            PelnetixConfig.createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "cw_cases",
                displayName = text(strings.case_task_related_case),
                displayLabel = text(strings.case_task_related_case),
                fieldType = "FieldTypeDomainItems",
                maxLength = 10,
                isRequired = false,
                sortOrder = sortOrder++,
                formDefinitionId = formDefinitionId,
                displayGroupId = relatedCaseGroup._id,
                config = AttributeDefinitionData.Config(
                    isHideOnForm = true
                )
            )
        )


        // Yields a one-entry map keyed "cw_cases".
        return attributes.groupBy { it.columnName }
    }
}
