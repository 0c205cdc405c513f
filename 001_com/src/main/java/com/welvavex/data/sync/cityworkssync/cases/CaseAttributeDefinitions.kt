/*
 * Builds, in memory, the display groups and attribute definitions for the Case form, with no
 * database or network access in the shown code. createDisplayGroupsAndAttributes creates six
 * AttributeDisplayGroup objects, each with a new id from Sequence, a localized label and a sort
 * order taken from a CaseDisplayGroupSortOrder ordinal. For each group it calls one private
 * builder. That builder creates AttributeDefinitionData through
 * PelnetixConfig.createAttributeDefinition, links every top-level field to the group's _id and
 * returns the fields keyed by column name. The two comment child fields link instead to the
 * comments JSON field through parentAttributeName. Sequence.nextValStr is read once per group and
 * once per attribute, so the ids issued depend on the order of these calls.
 */
package com.welvavex.data.sync.cityworkssync.cases

import com.welvavex.data.Sequence
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.domainitem.FieldType
import com.welvavex.data.sync.cityworkssync.PelnetixConfig
import com.welvavex.data.repository.attributedefinition.ChildAttributeStatus
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.info
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import tables.forms.AttributeDisplayGroup

object CaseAttributeDefinitions : KoinComponent {
    /**
     * Tag passed to info() so this object's log lines can be told apart from others.
     */
    private const val LOG_PREFIX = "CaseAttributeDefinitions"
    val credentialsServiceInterface : CredentialsServiceInterface by inject()

    /**
     * Constructs the data for the Case form's display groups and attribute definition data. This data is used in the
     * creation of the Case form.
     */
    fun createDisplayGroupsAndAttributes(
        formDefinitionId : String
    ): Map<AttributeDisplayGroup, Map<String, List<AttributeDefinitionData>>> {
        // Logged once per call, before any group or attribute id is taken from Sequence.
        info(LOG_PREFIX, "Constructing the attribute definitions for the Case form.")
        // mutableMapOf keeps insertion order, so iterating the result visits General, Location,
        // Tasks, Violations, Associated assets and Attachments in that order; consumers that need
        // display order should still read each group's sortOrder.
        val attributeDefinitionsWithDisplayGroups = mutableMapOf<AttributeDisplayGroup, Map<String, List<AttributeDefinitionData>>>()

        // Each group gets a new id from Sequence, so calling this method twice produces groups
        // with different ids even for the same formDefinitionId.
        val generalDisplayGroup = AttributeDisplayGroup(
            _id= Sequence.nextValStr,
            label = text(SharedRes.strings.general),
            sortOrder = CaseDisplayGroupSortOrder.General.ordinal,
            formDefinitionId = formDefinitionId
        )
        // The group must exist before its builder runs, because the builder copies
        // generalDisplayGroup._id into each top-level field's parentDisplayGroupId.
        val generalAttributes = createGeneralAttributes(formDefinitionId, generalDisplayGroup)
        attributeDefinitionsWithDisplayGroups[generalDisplayGroup] = generalAttributes

        // Same pattern as the General group: new id, localized label, and a sort order from the
        // Location ordinal.
        val locationDisplayGroup = AttributeDisplayGroup(
            _id= Sequence.nextValStr,
            label = text(SharedRes.strings.location),
            sortOrder = CaseDisplayGroupSortOrder.Location.ordinal,
            formDefinitionId = formDefinitionId
        )
        // Returns the location text field and its position metadata field, both pointing at
        // locationDisplayGroup._id.
        val locationsAttributes = createLocationAttributes(formDefinitionId, locationDisplayGroup)
        attributeDefinitionsWithDisplayGroups[locationDisplayGroup] = locationsAttributes

        // Group for the case's tasks; its single field is a domain-items list.
        val tasksDisplayGroup = AttributeDisplayGroup(
            _id= Sequence.nextValStr,
            label = text(SharedRes.strings.tasks),
            sortOrder = CaseDisplayGroupSortOrder.Tasks.ordinal,
            formDefinitionId = formDefinitionId
        )
        // Tasks and violations use separate builders that differ only in column name and label.
        val tasksAttributes = createTasksAttributes(formDefinitionId, tasksDisplayGroup)
        attributeDefinitionsWithDisplayGroups[tasksDisplayGroup] = tasksAttributes

        // The Violations group reuses the case_violation_title string both as the group label and
        // as the label of its only field.
        val violationsDisplayGroup = AttributeDisplayGroup(
            _id= Sequence.nextValStr,
            label = text(SharedRes.strings.case_violation_title),
            sortOrder = CaseDisplayGroupSortOrder.Violations.ordinal,
            formDefinitionId = formDefinitionId
        )
        // Returns a one-entry map keyed by "cw_case_violations".
        val violationsAttributes = createViolationsAttributes(formDefinitionId, violationsDisplayGroup)
        attributeDefinitionsWithDisplayGroups[violationsDisplayGroup] = violationsAttributes

        // Group holding the assets linked to the case.
        val assetToCasesDisplayGroup = AttributeDisplayGroup(
            _id = Sequence.nextValStr,
            label = text(SharedRes.strings.associated_assets),
            sortOrder = CaseDisplayGroupSortOrder.Assets.ordinal ,
            formDefinitionId = formDefinitionId
        )
        // Returns a map built with mapOf rather than groupBy, so its key is a literal that must
        // match the attribute's column name.
        val associatedAssetsAttributes = createAssociatedAssetAttributes(formDefinitionId, assetToCasesDisplayGroup)
        attributeDefinitionsWithDisplayGroups[assetToCasesDisplayGroup] = associatedAssetsAttributes

        // Last group added; the Attachments ordinal controls its position, not its place in this
        // map.
        val attachmentsDisplayGroup = AttributeDisplayGroup(
            _id = Sequence.nextValStr,
            label = text(SharedRes.strings.attachments),
            sortOrder = CaseDisplayGroupSortOrder.Attachments.ordinal,
            formDefinitionId = formDefinitionId
        )
        // Returns the photos field keyed by "cwAttachments".
        val attachmentAttribute = createAttachmentAttribute(formDefinitionId, attachmentsDisplayGroup)
        attributeDefinitionsWithDisplayGroups[attachmentsDisplayGroup] = attachmentAttribute

        // The mutable map is returned directly, so callers can add or remove entries in it.
        return attributeDefinitionsWithDisplayGroups
    }

    /**
     * Builds the General group's eight base fields, then the comments JSON field and its two child
     * fields. All of them take their sortOrder from one shared counter.
     */
    private fun createGeneralAttributes(
        formDefinitionId: String,
        generalDisplayGroup: AttributeDisplayGroup
    ): Map<String, List<AttributeDefinitionData>> {
        // Post-increment passes the current value and then adds one, so each sortOrder++ argument
        // gets the next number in list order.
        var sortOrder = 0
        // Mutable so the comments JSON field and its children can be appended after the eight base
        // fields; reordering the entries below changes their sort orders.
        val generalAttributes = mutableListOf(
            PelnetixConfig.createAttributeDefinition(
                attributeId = Sequence.nextValStr,
                columnName = "caseTypeId",
                label = text(SharedRes.strings.template),
                sortOrder = sortOrder++,
                fieldDescription = text(SharedRes.strings.template),
                filterId = "pelnetix_case_type",
                fieldType = "FieldTypeInteger",
                gridNonConfigurable = false,
                formDefinitionId = formDefinitionId,
                parentDisplayGroupId = generalDisplayGroup._id
            ),
            PelnetixConfig.createAttributeDefinition(
                attributeId = Sequence.nextValStr,
                columnName = "caseNumber",
                label = text(SharedRes.strings.case_number),
                sortOrder = sortOrder++,
                fieldDescription = text(SharedRes.strings.case_number),
                nullable = false,
                fieldType = "FieldTypeString",
                gridNonConfigurable = false,
                formDefinitionId = formDefinitionId,
                parentDisplayGroupId = generalDisplayGroup._id
            ),
            PelnetixConfig.createAttributeDefinition(
                attributeId = Sequence.nextValStr,
                columnName = "initiatedBy",
                label = text(SharedRes.strings.initiated_by),
                sortOrder = sortOrder++,
                fieldDescription = text(SharedRes.strings.initiated_by),
                filterId = "pelnetix_case_user",
                nullable = false,
                fieldType = "FieldTypeInteger",
                formDefinitionId = formDefinitionId,
                parentDisplayGroupId = generalDisplayGroup._id
            ),
            PelnetixConfig.createAttributeDefinition(
                attributeId = Sequence.nextValStr,
                columnName = "caseName",
                label = text(SharedRes.strings.case_tag),
                sortOrder = sortOrder++,
                fieldDescription = text(SharedRes.strings.case_tag),
                nullable = false,
                readOnlyField = true,
                editable = true,
                formDefinitionId = formDefinitionId,
                parentDisplayGroupId = generalDisplayGroup._id
            ),
            PelnetixConfig.createAttributeDefinition(
                attributeId = Sequence.nextValStr,
                columnName = "acceptedBy",
                label = text(SharedRes.strings.case_accepted_by),
                sortOrder = sortOrder++,
                fieldDescription = text(SharedRes.strings.case_accepted_by),
                filterId = "pelnetix_case_user",
                nullable = false,
                readOnlyField = true,
                editable = true,
                fieldType = "FieldTypeInteger",
                formDefinitionId = formDefinitionId,
                parentDisplayGroupId = generalDisplayGroup._id
            ),
            PelnetixConfig.createAttributeDefinition(
                attributeId = Sequence.nextValStr,
                columnName = "caseAssignedTo",
                label = text(SharedRes.strings.assigned_to),
                sortOrder = sortOrder++,
                fieldDescription = text(SharedRes.strings.assigned_to),
                filterId = "pelnetix_case_user",
                nullable = false,
                readOnlyField = true,
                editable = true,
                fieldType = "FieldTypeInteger",
                formDefinitionId = formDefinitionId,
                parentDisplayGroupId = generalDisplayGroup._id
            ),
            PelnetixConfig.createAttributeDefinition(
                attributeId = Sequence.nextValStr,
                columnName = "dateCreated",
                label = text(SharedRes.strings.case_date_created),
                sortOrder = sortOrder++,
                fieldDescription = text(SharedRes.strings.case_date_created),
                nullable = false,
                fieldType = "FieldTypeDate",
                gridNonConfigurable = false,
                formDefinitionId = formDefinitionId,
                parentDisplayGroupId = generalDisplayGroup._id
            ),
            PelnetixConfig.createAttributeDefinition(
                attributeId = Sequence.nextValStr,
                columnName = "caseStatusId",
                label = text(SharedRes.strings.status),
                sortOrder = sortOrder++,
                fieldDescription = text(SharedRes.strings.status),
                filterId = "pelnetix_case_status",
                nullable = false,
                readOnlyField = true,
                editable = true,
                fieldType = "FieldTypeInteger",
                formDefinitionId = formDefinitionId,
                parentDisplayGroupId = generalDisplayGroup._id
            )
        )

        // Unlike the other fields here, the field type comes from the FieldType constant rather
        // than a string literal; the child fields below refer to this object's id.
        val commentsFieldAttribute = PelnetixConfig.createAttributeDefinition(
            attributeId = Sequence.nextValStr,
            columnName = "cw_comments_json",
            label = text(SharedRes.strings.comments),
            sortOrder = sortOrder++,
            fieldDescription = text(SharedRes.strings.comments),
            nullable = false,
            readOnlyField = true,
            editable = true,
            fieldType = FieldType.FieldTypeJson.toString(),
            formDefinitionId = formDefinitionId,
            parentDisplayGroupId = generalDisplayGroup._id
        ).apply {
            // Config is assigned after creation through apply. jsonStringifyConfig names
            // "comments_comment", the column of the child field defined next; renaming either side
            // alone breaks that link.
            config = AttributeDefinitionData.Config(
                isSubRepositoryWhitelistedField = false,
                isDepChildrenSingleRow = true,
                jsonStringifyConfig = listOf("comments_comment")
            )
        }
        // Added before the children so the list follows the same order as the counter values.
        generalAttributes.add(commentsFieldAttribute)

        // Child attributes of the comments JSON field.
        val innerCommentAttribute = PelnetixConfig.createAttributeDefinition(
            attributeId = Sequence.nextValStr,
            columnName = "comments_comment",
            label = text(SharedRes.strings.comments),
            sortOrder = sortOrder++,
            fieldDescription = text(SharedRes.strings.comments),
            varcharCount = Int.MAX_VALUE,
            nullable = true,
            readOnlyField = true,
            editable = true,
            fieldType = "FieldTypeString",
            formDefinitionId = formDefinitionId,
            gridNonConfigurable = true,
            gridGroupedColumns = false,
            parentAttributeName = commentsFieldAttribute.id,
        )
        // No parentDisplayGroupId is given; the field belongs to the comments field through
        // parentAttributeName, which needs commentsFieldAttribute to be built first. varcharCount
        // of Int.MAX_VALUE sets no practical length limit.
        generalAttributes.add(innerCommentAttribute)

        // Uses sortOrder without incrementing, because it is the last attribute in this group.
        // Counting through the list gives caseTypeId 0 up to caseStatusId 7, the comments JSON
        // field 8, the comment child 9 and this status field 10. New comment rows default to
        // ChildAttributeStatus.ADDED.
        val commentStatusAttribute = PelnetixConfig.createAttributeDefinition(
            attributeId = Sequence.nextValStr,
            columnName = "_status",
            label = text(SharedRes.strings.status),
            sortOrder = sortOrder,
            fieldDescription = text(SharedRes.strings.status),
            defaultValue = ChildAttributeStatus.ADDED.toString(),
            nullable = true,
            readOnlyField = true,
            editable = true,
            fieldType = "FieldTypeString",
            formDefinitionId = formDefinitionId,
            gridNonConfigurable = false,
            parentAttributeName = commentsFieldAttribute.id,
        )
        // Like the comment child, it is attached to the comments field by id rather than to the
        // display group.
        generalAttributes.add(commentStatusAttribute)

        // groupBy keys the map by column name in order of first appearance. Every column name here
        // is different, so each list holds exactly one definition; a repeated column name would
        // put two definitions under one key.
        return generalAttributes.groupBy { it.columnName }
    }

    /**
     * Builds the location text field (sort order 0) and its position metadata field (sort order
     * 1).
     */
    private fun createLocationAttributes(
        formDefinitionId: String,
        locationDisplayGroup: AttributeDisplayGroup
    ): Map<String, List<AttributeDefinitionData>> {
        // Filled in order, so groupBy below keeps location before metadata.
        val locationAttributes = mutableListOf<AttributeDefinitionData>()
        // Only one sortOrder++ is used here, so the counter ends at 1.
        var sortOrder = 0
        // The location text is limited to 130 characters and may not be null.
        val locationFieldAttribute = PelnetixConfig.createAttributeDefinition(
            attributeId = Sequence.nextValStr,
            columnName = "location",
            label = text(SharedRes.strings.location),
            sortOrder = sortOrder++,
            fieldDescription = text(SharedRes.strings.location),
            varcharCount = 130,
            nullable = false,
            readOnlyField = true,
            editable = true,
            fieldType = FieldType.FieldTypeString.toString(),
            formDefinitionId = formDefinitionId,
            parentDisplayGroupId = locationDisplayGroup._id
        )
        locationAttributes.add(locationFieldAttribute)

        // Uses sortOrder without incrementing, since this is the group's last field. domainId is a
        // '|'-separated list of entries, each split by ';' into a key, a display label and a
        // one-letter code, for example "x;Longitude;b". Adding an entry means following that
        // three-part form.
        val locationMetaDataAttribute = PelnetixConfig.createAttributeDefinition(
            attributeId = Sequence.nextValStr,
            columnName = "metadata",
            label = text(SharedRes.strings.case_location),
            sortOrder = sortOrder,
            fieldDescription = text(SharedRes.strings.case_location),
            domainId = "x;Longitude;b|y;Latitude;b|horizontalAccuracy;H. Acc.;b|verticalAccuracy;V. Acc.;b|fixType;Fix Type;d|source;Source;d|pdop;PDOP;d|hdop;HDOP;d|geoidHeight;Geoid H.;d|geoidModel;Geoid Model;d|hamsl;H. MSL;b|hae;H. Ellips.;d|satellites;Satellites;d|dateTime;Date;d",
            readOnlyField = true,
            editable = true,
            fieldType = "FieldTypePositionMetaData",
            formDefinitionId = formDefinitionId,
            parentDisplayGroupId = locationDisplayGroup._id
        )
        // Added after the location field, matching its higher sort order.
        locationAttributes.add(locationMetaDataAttribute)

        // Produces two single-element lists, keyed "location" and "metadata".
        return locationAttributes.groupBy { it.columnName }
    }

    /**
     * Creates one domain-items field for the case's tasks. The counter is never incremented, so
     * the field gets sort order 0.
     */
    private fun createTasksAttributes(
        formDefinitionId: String,
        caseTaskDisplayGroup: AttributeDisplayGroup
    ): Map<String, List<AttributeDefinitionData>> {
        val taskAttributes = mutableListOf<AttributeDefinitionData>()
        var sortOrder = 0

        // gridNonConfigurable is true and varcharCount is 10; nullable is false, so the field must
        // carry a value.
        val taskToCasesAttribute = PelnetixConfig.createAttributeDefinition(
            attributeId = Sequence.nextValStr,
            columnName = "cw_case_tasks",
            label = text(SharedRes.strings.tasks),
            sortOrder = sortOrder,
            fieldDescription = text(SharedRes.strings.tasks),
            varcharCount = 10,
            nullable = false,
            fieldType = "FieldTypeDomainItems",
            gridNonConfigurable = true,
            formDefinitionId = formDefinitionId,
            parentDisplayGroupId = caseTaskDisplayGroup._id
        )
        // The only entry in the list.
        taskAttributes.add(taskToCasesAttribute)

        // Returns a one-entry map keyed "cw_case_tasks".
        return taskAttributes.groupBy { it.columnName }
    }

    /**
     * Same shape as createTasksAttributes. The local names taskAttributes and taskToCasesAttribute
     * are reused, but the column here is cw_case_violations.
     */
    private fun createViolationsAttributes(
        formDefinitionId: String,
        caseViolationDisplayGroup: AttributeDisplayGroup
    ): Map<String, List<AttributeDefinitionData>> {
        val taskAttributes = mutableListOf<AttributeDefinitionData>()
        var sortOrder = 0

        // Sort order 0, the only field in the Violations group.
        val taskToCasesAttribute = PelnetixConfig.createAttributeDefinition(
            attributeId = Sequence.nextValStr,
            columnName = "cw_case_violations",
            label = text(SharedRes.strings.case_violation_title),
            sortOrder = sortOrder,
            fieldDescription = text(SharedRes.strings.case_violation_title),
            varcharCount = 10,
            nullable = false,
            fieldType = "FieldTypeDomainItems",
            gridNonConfigurable = true,
            formDefinitionId = formDefinitionId,
            parentDisplayGroupId = caseViolationDisplayGroup._id
        )

        // The only entry in the list.
        taskAttributes.add(taskToCasesAttribute)

        // Returns a one-entry map keyed "cw_case_violations".
        return taskAttributes.groupBy { it.columnName }
    }

    /**
     * Builds the single associated-assets field. It uses a fixed sort order of 1 rather than a
     * counter, because it is the only field in its group.
     */
    private fun createAssociatedAssetAttributes(
        formDefinitionId: String,
        assetToCasesDisplayGroup: AttributeDisplayGroup
    ): Map<String, List<AttributeDefinitionData>> {
        // Config is passed as a constructor argument here, while the comments field sets it
        // afterwards with apply; both routes end with config on the returned definition.
        val associatedAssetsAttribute = PelnetixConfig.createAttributeDefinition(
            sortOrder = 1,
            attributeId = Sequence.nextValStr,
            columnName = "assetToInspect",
            label = text(SharedRes.strings.associated_assets),
            fieldDescription = text(SharedRes.strings.associated_assets),
            readOnlyField = true,
            editable = true,
            fieldType = "FieldTypeDomainItems",
            nullable = false,
            varcharCount = 255,
            config = AttributeDefinitionData.Config(
                isRemoveDepChildrenIfCommAlreadyAvailAndRecordAddedInParent = true,
            ),
            formDefinitionId = formDefinitionId,
            parentDisplayGroupId = assetToCasesDisplayGroup._id
        )
        // The key is a literal that repeats the column name; if columnName changes, this key must
        // change too, or lookups by column name will miss the field.
        return mapOf("assetToInspect" to listOf(associatedAssetsAttribute))
    }

    /**
     * Builds the photos field for the Attachments group, with a fixed sort order of 500.
     */
    private fun createAttachmentAttribute(
        formDefinitionId: String,
        attachmentDisplayGroup: AttributeDisplayGroup
    ): Map<String, List<AttributeDefinitionData>> {
        // The label and description are the literal "Photos" rather than a text() resource, so
        // they are not localized like the other labels. varcharCount is 0 and domainId is "list".
        val attachmentsAttribute = PelnetixConfig.createAttributeDefinition(
            sortOrder = 500,
            attributeId = Sequence.nextValStr,
            columnName = "cwAttachments",
            label = "Photos",
            fieldDescription = "Photos",
            domainId = "list",
            varcharCount = 0,
            nullable = false,
            fieldType = "FieldTypePhotos",
            readOnlyField = true,
            editable = true,
            formDefinitionId = formDefinitionId,
            parentDisplayGroupId = attachmentDisplayGroup._id
        )
        // As with assetToInspect, the map key repeats the column name as a literal and must be
        // kept in step with it.
        return mapOf("cwAttachments" to listOf(attachmentsAttribute))
    }

}
