package com.welvavex.data.sync.cityworkssync.cases

import com.welvavex.data.Sequence
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionUtil
import com.welvavex.data.repository.attributedefinition.ChildAttributeStatus
import com.welvavex.data.repository.domainitem.FieldType
import com.welvavex.data.sync.cityworkssync.PelnetixConfig
import com.welvavex.data.sync.cityworkssync.CommentsStatus
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.info
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import tables.forms.AttributeDisplayGroup

object CaseTaskAttributeDefinitions : KoinComponent {
    private const val LOG_PREFIX = "CaseTaskAttributeDefinitions"
    val credentialsServiceInterface: CredentialsServiceInterface by inject()

    /**
     * Returns each display group mapped to its attributes, keyed by columnName. Every call draws
     * fresh ids from Sequence, so two calls for the same formDefinitionId produce groups and
     * attributes with different ids.
     */
    fun createDisplayGroupsAndAttributes(formDefinitionId: String): Map<AttributeDisplayGroup, Map<String, List<AttributeDefinitionData>>> {
        info(LOG_PREFIX, "Constructing the attribute definitions")
        val displayGroupAndAttributes =
            mutableMapOf<AttributeDisplayGroup, Map<String, List<AttributeDefinitionData>>>()

        // Each group must exist before its attributes are built, because they copy its _id into
        // groupId.
        val generalDisplayGroup = AttributeDisplayGroup(
            _id = Sequence.getNextValStr(),
            description = text(SharedRes.strings.general),
            sortOrder = CaseTaskDisplayGroupSortOrder.General.ordinal,
            formDefinitionId = formDefinitionId
        )
        val defAttributes = createGeneralAttributes(formDefinitionId, generalDisplayGroup)
        displayGroupAndAttributes[generalDisplayGroup] = defAttributes

        // This group's id is drawn from Sequence before the checklist group's, even though its
        // attributes are built after the checklist's.
        val inspectionRequestGroup = AttributeDisplayGroup(
            _id = Sequence.getNextValStr(),
            description = text(SharedRes.strings.case_task_inspection_request),
            sortOrder = CaseTaskDisplayGroupSortOrder.InspectionRequest.ordinal,
            formDefinitionId = formDefinitionId
        )
        //create checklist as parent and child linked
        val checkListGroup = AttributeDisplayGroup(
            _id = Sequence.getNextValStr(),
            description = text(SharedRes.strings.case_task_checklist),
            sortOrder = CaseTaskDisplayGroupSortOrder.Checklist.ordinal,
            formDefinitionId = formDefinitionId
        )
        // groupBy keys by columnName and keeps every entry in a list, so a repeated column name
        // would share one key rather than be dropped. Here all six names are distinct, so each
        // list holds one definition.
        val checkListAttributeData =
            createChecklistGroupAttribute(formDefinitionId, checkListGroup)
                .groupBy { it.columnName }
        // The map is a LinkedHashMap, so it iterates in insertion order: general, checklist,
        // inspection request, attachments. The intended display order is carried separately by
        // each group's sortOrder.
        displayGroupAndAttributes[checkListGroup] = checkListAttributeData
        displayGroupAndAttributes[inspectionRequestGroup] =
            createInspectionRequestGroupAttribute(formDefinitionId, inspectionRequestGroup)

        val attachmentsGroup = AttributeDisplayGroup(
            _id = Sequence.getNextValStr(),
            description = text(SharedRes.strings.attachments),
            sortOrder = CaseTaskDisplayGroupSortOrder.Attachments.ordinal,
            formDefinitionId = formDefinitionId
        )
        displayGroupAndAttributes[attachmentsGroup] =
            createAttachmentAttribute(formDefinitionId, attachmentsGroup)
        return displayGroupAndAttributes
    }

    private fun createAttachmentAttribute(
        formDefinitionId: String,
        attachmentGroup: AttributeDisplayGroup
    ): Map<String, List<AttributeDefinitionData>> {
        // The same name is used as the column and as the map key. This keeps the returned map in
        // the shape the groupBy-based builders produce.
        val photoAttributeName = "cwAttachments"
        val photoAttribute = PelnetixConfig.createAttributeDefinition(
            id = Sequence.getNextValStr(),
            columnName = photoAttributeName,
            name = "Photos",
            description = "Photos",
            field_type = "FieldTypePhotos",
            type = "list",
            maxLength = 0,
            isRequired = false,
            canEdit = true,
            canDisplay = true,
            formDefinitionId = formDefinitionId,
            groupId = attachmentGroup._id,
            sort_order = 500
        )
        // A single-element list, matching the columnName-to-list shape of the other groups.
        return mapOf(photoAttributeName to listOf(photoAttribute))
    }

    private fun createChecklistGroupAttribute(
        formDefinitionId: String,
        checkListGroup: AttributeDisplayGroup
    ): List<AttributeDefinitionData> {
        // The parent comes first in the returned list, followed by its children in sort order.
        val ret = mutableListOf<AttributeDefinitionData>()

        // Parent
        val pAttribute = PelnetixConfig.createAttributeDefinition(
            id = Sequence.getNextValStr(),
            columnName = "cw_checklist_json",
            name = text(SharedRes.strings.case_task_checklist),
            description = text(SharedRes.strings.case_task_checklist),
            sort_order = 0,
            isRequired = false,
            canEdit = true,
            canDisplay = true,
            field_type = "FieldTypeJson",
            formDefinitionId = formDefinitionId,
            groupId = checkListGroup._id,
            config = AttributeDefinitionData.Config(
                isAllowMultiple = false,
                isIncludeChildrenInTemplate = false
            )
        )
        // The parent has to be built before the children, because each child stores pAttribute.id
        // as its parentAttributeId. The children carry no groupId; they reach the checklist group
        // only through this parent.
        ret.add(pAttribute)

        // The children restart at 0 because they are ordered under their parent, not within the
        // display group. This gives _status 0, ca_corrections_id 1, corr_desc 2, corr_status_id 3
        // and corr_text 4.
        var sortOrder = 0
        val children = listOf(
            // Child
            PelnetixConfig.createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "_status",
                name = "_status",
                description = "_status",
                sort_order = sortOrder++,
                default_value = ChildAttributeStatus.ADDED.toString(),
                isRequired = false,
                isMultiLine = false,
                parentAttributeId = pAttribute.id,
                formDefinitionId = formDefinitionId,
            ),
            PelnetixConfig.createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "ca_corrections_id",
                name = "ca_corrections_id",
                description = "ca_corrections_id",
                sort_order = sortOrder++,
                isMultiLine = false,
                formDefinitionId = formDefinitionId,
                parentAttributeId = pAttribute.id
            ),
            // Child
            PelnetixConfig.createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "corr_desc",
                name = text(SharedRes.strings.description),
                description = text(SharedRes.strings.description),
                sort_order = sortOrder++,
                formDefinitionId = formDefinitionId,
                parentAttributeId = pAttribute.id
            ),
            // Child
            PelnetixConfig.createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "corr_status_id",
                name = text(SharedRes.strings.case_task_checklist_result),
                description = text(SharedRes.strings.case_task_checklist_result),
                field_type = "CODED_VALUE",
                custom_choice_config = "pelnetix_case_corr_status",
                isRequired = false,
                canEdit = true,
                canDisplay = true,
                sort_order = sortOrder++,
                formDefinitionId = formDefinitionId,
                parentAttributeId = pAttribute.id
            ),
            // Child
            PelnetixConfig.createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "corr_text",
                name = text(SharedRes.strings.case_task_checklist_text),
                description = text(SharedRes.strings.case_task_checklist_text),
                sort_order = sortOrder++,
                formDefinitionId = formDefinitionId,
                parentAttributeId = pAttribute.id
            )
        )
        ret.addAll(children)
        return ret
    }

    private fun createGeneralAttributes(
        formDefinitionId: String,
        generalGroup: AttributeDisplayGroup
    ): Map<String, List<AttributeDefinitionData>> {
        // Only the three createAttributeDefinition calls below advance this counter, giving unit
        // 0, locationNotes 1 and result 2. The sortAndFilterAttributeData entries take no sort
        // order from it. The comments parent then gets 3, its text child 4 and its status child 5.
        var sortOrder = 0
        val attributes = mutableListOf(
            PelnetixConfig.createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "unit",
                name = text(SharedRes.strings.case_task_unit),
                description = text(SharedRes.strings.case_task_unit),
                sort_order = sortOrder++,
                groupId = generalGroup._id,
                formDefinitionId = formDefinitionId,
                isRequired = false,
                canDisplay = true,
                canEdit = true,
                maxLength = 10,
            ),
            PelnetixConfig.createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "locationNotes",
                name = text(SharedRes.strings.case_task_location_notes),
                description = text(SharedRes.strings.case_task_location_notes),
                sort_order = sortOrder++,
                isRequired = false,
                canEdit = true,
                isMultiLine = true,
                groupId = generalGroup._id,
                formDefinitionId = formDefinitionId,
                maxLength = 255
            ),
            PelnetixConfig.createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "result",
                name = text(SharedRes.strings.case_task_result),
                description = text(SharedRes.strings.case_task_result),
                sort_order = sortOrder++,
                groupId = generalGroup._id,
                formDefinitionId = formDefinitionId,
                isRequired = false,
                canDisplay = true,
                canEdit = true,
                custom_choice_config = "city_works_case_task_results",
                maxLength = 10
            ),
            AttributeDefinitionUtil.sortAndFilterAttributeData(
                id = Sequence.getNextValStr(),
                description = "caTaskId",
                columnName = "caTaskId",
                defaultValue = "caTaskId",
                fieldType = "FieldTypeInteger",
                groupId = generalGroup._id,
                formDefinitionId = formDefinitionId,
            ),
            AttributeDefinitionUtil.sortAndFilterAttributeData(
                id = Sequence.getNextValStr(),
                description = "caseNumber",
                columnName = "caseNumber",
                defaultValue = "caseNumber",
                groupId = generalGroup._id,
                formDefinitionId = formDefinitionId,
            ),
            AttributeDefinitionUtil.sortAndFilterAttributeData(
                id = Sequence.getNextValStr(),
                description = text(SharedRes.strings.template),
                columnName = "caseTypeId",
                defaultValue = "caseTypeId",
                groupId = generalGroup._id,
                formDefinitionId = formDefinitionId,
                fieldType = "FieldTypeInteger",
                customChoiceConfig = "pelnetix_case_type",
            ),
            AttributeDefinitionUtil.sortAndFilterAttributeData(
                id = Sequence.getNextValStr(),
                description = "taskCode",
                columnName = "taskCode",
                defaultValue = "taskCode",
                groupId = generalGroup._id,
                formDefinitionId = formDefinitionId,
            ),
            AttributeDefinitionUtil.sortAndFilterAttributeData(
                id = Sequence.getNextValStr(),
                description = "taskDesc",
                columnName = "taskDesc",
                defaultValue = "taskDesc",
                groupId = generalGroup._id,
                formDefinitionId = formDefinitionId,
            ),
            AttributeDefinitionUtil.sortAndFilterAttributeData(
                id = Sequence.getNextValStr(),
                description = text(SharedRes.strings.case_task_target_start),
                columnName = "targetStartDate",
                defaultValue = "targetStartDate",
                groupId = generalGroup._id,
                formDefinitionId = formDefinitionId,
                fieldType = "FieldTypeDate"
            ),
            AttributeDefinitionUtil.sortAndFilterAttributeData(
                id = Sequence.getNextValStr(),
                description = text(SharedRes.strings.case_task_target_end),
                columnName = "targetEndDate",
                defaultValue = "targetEndDate",
                groupId = generalGroup._id,
                formDefinitionId = formDefinitionId,
                fieldType = "FieldTypeDate"
            )
        )

        // Parent
        val parentAttr = PelnetixConfig.createAttributeDefinition(
            id = Sequence.getNextValStr(),
            columnName = "cw_comments_json",
            name = text(SharedRes.strings.comments),
            description = text(SharedRes.strings.comments),
            sort_order = sortOrder++,
            formDefinitionId = formDefinitionId,
            groupId = generalGroup._id,
            field_type = FieldType.FieldTypeJson.toString(),
            isRequired = false,
            canDisplay = true,
            canEdit = true
        ).apply {
            // The config is set after construction. The JSON path names the child column
            // "comments_comment", so renaming that child's columnName means updating this path
            // too. isAllowMultiple lets one task carry several comments.
            config = AttributeDefinitionData.Config(
                isAllowMultiple = true,
                isIncludeChildrenInTemplate = false,
                multiValueAnswerJsonPath = listOf("comments_comment")
            )
        }
        attributes.add(parentAttr)

        // Child
        val child1Attr = PelnetixConfig.createAttributeDefinition(
            id = Sequence.getNextValStr(),
            columnName = "comments_comment",
            name = text(SharedRes.strings.comments),
            description = text(SharedRes.strings.comments),
            sort_order = sortOrder++,
            formDefinitionId = formDefinitionId,
            parentAttributeId = parentAttr.id,
            canDisplay = true,
            canEdit = true,
            isRequired = true,
            isMultiLine = true,
            maxLength = Int.MAX_VALUE
        )
        attributes.add(child1Attr)

        // Child
        val child2Attr = PelnetixConfig.createAttributeDefinition(
            id = Sequence.getNextValStr(),
            columnName = "_status",
            name = text(SharedRes.strings.status),
            description = text(SharedRes.strings.status),
            sort_order = sortOrder,
            formDefinitionId = formDefinitionId,
            parentAttributeId = parentAttr.id,
            canDisplay = true,
            canEdit = true,
            isRequired = true,
            isMultiLine = false,
            default_value = CommentsStatus.ADDED.toString(),
            maxLength = 30
        )
        attributes.add(child2Attr)

        // The column names within this group are distinct, so each key maps to a single-element
        // list.
        return attributes.groupBy { it.columnName }
    }

    private fun createInspectionRequestGroupAttribute(
        formDefinitionId: String,
        inspectionRequestGroup: AttributeDisplayGroup
    ): Map<String, List<AttributeDefinitionData>> {
        // The three fields take sort orders 0, 1 and 2; the last one reads the counter without
        // advancing it. canEdit is false on all of them, so this group is display-only.
        var sortOrder = 0
        val attributes = mutableListOf(
            PelnetixConfig.createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "requestedBy",
                name = text(SharedRes.strings.case_task_inspection_request_requested_by),
                description = text(SharedRes.strings.case_task_inspection_request_requested_by),
                field_type = "FieldTypeString",
                sort_order = sortOrder++,
                formDefinitionId = formDefinitionId,
                groupId = inspectionRequestGroup._id,
                isRequired = false,
                canEdit = false,
                isMultiLine = true,
                maxLength = 255
            ),
            PelnetixConfig.createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "dateAndTime",
                name = text(SharedRes.strings.case_task_inspection_request_date_and_time),
                description = text(SharedRes.strings.case_task_inspection_request_date_and_time),
                default_value = null,
                custom_choice_config = null,
                field_type = "FieldTypeDate",
                sort_order = sortOrder++,
                formDefinitionId = formDefinitionId,
                groupId = inspectionRequestGroup._id,
                isRequired = false,
                canEdit = false,
                canDisplay = true,
                maxLength = 10
            ),
            PelnetixConfig.createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "phone",
                name = text(SharedRes.strings.case_task_inspection_request_phone),
                description = text(SharedRes.strings.case_task_inspection_request_phone),
                default_value = null,
                custom_choice_config = null,
                sort_order = sortOrder,
                formDefinitionId = formDefinitionId,
                groupId = inspectionRequestGroup._id,
                isRequired = false,
                canEdit = false,
                canDisplay = true,
                maxLength = 10
            )
        )
        return attributes.groupBy { it.columnName }
    }
}
