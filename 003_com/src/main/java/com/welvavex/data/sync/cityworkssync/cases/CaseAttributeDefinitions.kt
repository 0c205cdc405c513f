/*
 * Builds, in memory, every display group and attribute definition for the Case form against one
 * form definition id. The public entry point creates each display group with
 * newAttributeDisplayGroup and passes it to a private builder, which makes that group's
 * definitions through createAttributeDefinition. Each group and its definitions are then stored as
 * one entry in a single insertion-ordered map. The four related-activity groups are added by a
 * helper that writes into that same map. Every group and definition reads its id from
 * Sequence.nextValStr, and definitions are linked to their group through displayGroupId, except
 * comment child columns, which are linked to their parent definition instead.
 */
package com.welvavex.data.sync.cityworkssync.cases

import com.welvavex.data.Sequence
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.domainitem.FieldType
import com.welvavex.data.repository.newAttributeDisplayGroup
import com.welvavex.data.sync.cityworkssync.PelnetixConfig
import com.welvavex.data.repository.attributedefinition.ChildAttributeStatus
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.info
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import tables.forms.AttributeDisplayGroup

/**
 * Class to hold all attribute definitions related to the Case form
 */
object CaseAttributeDefinitions : KoinComponent {
    /**
     * Tag passed to info so that log lines written while building the Case form carry this
     * object's name.
     */
    private const val LOG_PREFIX = "CaseAttributeDefinitions"

    /**
     * Resolved through Koin's inject delegate, which looks the instance up lazily on first read
     * rather than when the object is initialised; the KoinComponent supertype is what makes this
     * delegate available here.
     */
    val credentialsServiceInterface: CredentialsServiceInterface by inject()

    /**
     * Create attribute definitions
     * @param formDefinitionId Form definition id to create attributes for within.
     * @return Map of display groups that contain Maps of attribute definition data lists.
     */
    fun createDisplayGroupsAndAttributes(formDefinitionId: String): Map<AttributeDisplayGroup, Map<String, List<AttributeDefinitionData>>> {
        // Builds eleven groups in a fixed sequence: seven in this method, then four in
        // createRelatedActivityAttributes. Because mutableMapOf returns a LinkedHashMap, iterating
        // the result yields groups in exactly that insertion sequence. The sort value stored on
        // each group is separate from that sequence: it is the ordinal of its
        // CaseDisplayGroupSortOrder entry, so reordering that enum changes the stored values but
        // not the map's iteration order.
        info(LOG_PREFIX, "Constructing the attribute definitions for the Case form.")

        // An ordered map for our display groups
        val attributeDisplayGroups = mutableMapOf<AttributeDisplayGroup, Map<String, List<AttributeDefinitionData>>>()

        // Create General Display Group and Attributes
        val generalGroup = newAttributeDisplayGroup(
            Sequence.nextValStr,
            text(SharedRes.strings.general),
            CaseDisplayGroupSortOrder.General.ordinal.toLong(),
            formDefinitionId
        )
        // The group has to exist first because its _id is stamped onto each definition as
        // displayGroupId; passing a different group here would leave the definitions pointing at a
        // group that is not in the returned map.
        val generalAttributes = createGeneralAttributes(
            formDefinitionId,
            generalGroup
        )
        // The group object itself is the key, and the value is the builder's map from column name
        // to definitions.
        attributeDisplayGroups[generalGroup] = generalAttributes

        // Create Location display group and attributes
        val locationGroup = newAttributeDisplayGroup(
            Sequence.nextValStr,
            text(SharedRes.strings.location),
            CaseDisplayGroupSortOrder.Location.ordinal.toLong(),
            formDefinitionId
        )
        // Location holds two columns, the free-text location and the position metadata, and both
        // carry locationGroup._id.
        val locationAttributes = createLocationAttributes(
            formDefinitionId,
            locationGroup
        )
        attributeDisplayGroups[locationGroup] = locationAttributes

        // Create Tasks display group and attributes
        val caseTaskGroup = newAttributeDisplayGroup(
            Sequence.nextValStr,
            text(SharedRes.strings.tasks),
            CaseDisplayGroupSortOrder.Tasks.ordinal.toLong(),
            formDefinitionId
        )
        // Tasks and Violations each build a single domain-items definition; they differ only in
        // column name, label and the editability flags that Violations sets.
        val taskAttributes = createTasksAttributes(
            formDefinitionId,
            caseTaskGroup
        )
        attributeDisplayGroups[caseTaskGroup] = taskAttributes

        // Create Violations display group and attributes
        val caseViolationGroup = newAttributeDisplayGroup(
            Sequence.nextValStr,
            text(SharedRes.strings.case_violation_title),
            CaseDisplayGroupSortOrder.Violations.ordinal.toLong(),
            formDefinitionId
        )
        val violationAttributes = createViolationsAttributes(
            formDefinitionId,
            caseViolationGroup
        )
        // Violations is inserted fourth, right after Tasks, which fixes its place when the result
        // is iterated.
        attributeDisplayGroups[caseViolationGroup] = violationAttributes

        // Create the Associated Assets display Group and attributes
        val associatedAssetGroup = newAttributeDisplayGroup(
            Sequence.nextValStr,
            text(SharedRes.strings.associated_assets),
            CaseDisplayGroupSortOrder.Assets.ordinal.toLong(),
            formDefinitionId
        )
        // The associated-assets builder returns a literal map rather than grouping a list, so its
        // key has to be kept equal to the definition's columnName by hand.
        val associatedAssetAttributes = createAssociatedAssetAttributes(
            formDefinitionId,
            associatedAssetGroup
        )
        attributeDisplayGroups[associatedAssetGroup] = associatedAssetAttributes

        // Create Comments display group and attributes
        val commentsGroup = newAttributeDisplayGroup(
            Sequence.nextValStr,
            text(SharedRes.strings.case_comments),
            CaseDisplayGroupSortOrder.Comments.ordinal.toLong(),
            formDefinitionId
        )
        // The comments builder returns one parent definition plus seven child columns, all in one
        // column-keyed map under this group.
        val commentsAttributes = createCommentsAttributes(
            formDefinitionId,
            commentsGroup
        )
        attributeDisplayGroups[commentsGroup] = commentsAttributes

        // Create Photos display group and attribute
        val attachmentGroup = newAttributeDisplayGroup(
            Sequence.nextValStr,
            text(SharedRes.strings.attachments),
            CaseDisplayGroupSortOrder.Attachments.ordinal.toLong(),
            formDefinitionId
        )
        // The attachment definition has sortOrder 500, a value that applies within its own group.
        val attachmentAttributes = createAttachmentAttribute(
            formDefinitionId,
            attachmentGroup
        )
        // Once this insertion is done, the seven fixed groups are in place. The related-activity
        // call below must stay after it so that its four groups come last when the map is
        // iterated.
        attributeDisplayGroups[attachmentGroup] = attachmentAttributes

        // Create Related Cases, Related Inspections, Related Service Requests, Related Work Orders
        createRelatedActivityAttributes(
            attributeDisplayGroups,
            formDefinitionId
        )

        // No copy is made: the caller receives the same map instance filled above, typed as
        // read-only.
        return attributeDisplayGroups
    }

    /**
     * Makes eight definitions with sort orders 0 through 7. Template, case number and date created
     * are passed visibility false. Initiated By, Accepted By and Assigned To share the same user
     * reference table, while template and status each name their own table, and all five are typed
     * FieldTypeInteger. Case Tag passes no type, so it gets whatever default
     * createAttributeDefinition applies.
     */
    private fun createGeneralAttributes(
        formDefinitionId: String,
        generalGroup: AttributeDisplayGroup
    ): Map<String, List<AttributeDefinitionData>> {
        // Post-increment hands out the current value and then adds one, so Case Type gets 0, Case
        // Number 1 and so on. Case Status reads sortOrder without incrementing and gets 7. A
        // definition appended after it would need sortOrder++ on Case Status, or the two would
        // share 7.
        var sortOrder = 0
        // The list's element order is the order the keys will appear in after groupBy.
        val attributeList = mutableListOf(
            // Case Type
            PelnetixConfig.createAttributeDefinition(
                id = Sequence.nextValStr,
                columnName = "caseTypeId",
                aliasName = text(SharedRes.strings.template),
                sortOrder = sortOrder++,
                description = text(SharedRes.strings.template),
                referenceDataTable = "pelnetix_case_type",
                type = "FieldTypeInteger",
                visibility = false,
                formDefinitionId = formDefinitionId,
                displayGroupId = generalGroup._id
            ),
            // Case Number
            PelnetixConfig.createAttributeDefinition(
                id = Sequence.nextValStr,
                columnName = "caseNumber",
                aliasName = text(SharedRes.strings.case_number),
                sortOrder = sortOrder++,
                description = text(SharedRes.strings.case_number),
                isMandatory = false,
                type = "FieldTypeString",
                visibility = false,
                formDefinitionId = formDefinitionId,
                displayGroupId = generalGroup._id
            ),
            // Initiated By
            PelnetixConfig.createAttributeDefinition(
                id = Sequence.nextValStr,
                columnName = "initiatedBy",
                aliasName = text(SharedRes.strings.initiated_by),
                sortOrder = sortOrder++,
                description = text(SharedRes.strings.initiated_by),
                referenceDataTable = "pelnetix_case_user",
                isMandatory = false,
                type = "FieldTypeInteger",
                formDefinitionId = formDefinitionId,
                displayGroupId = generalGroup._id
            ),
            // Case Tag
            PelnetixConfig.createAttributeDefinition(
                id = Sequence.nextValStr,
                columnName = "caseName",
                aliasName = text(SharedRes.strings.case_tag),
                sortOrder = sortOrder++,
                description = text(SharedRes.strings.case_tag),
                isMandatory = false,
                isEditable = true,
                isEditableInEditMode = true,
                formDefinitionId = formDefinitionId,
                displayGroupId = generalGroup._id
            ),
            // Accepted By
            PelnetixConfig.createAttributeDefinition(
                id = Sequence.nextValStr,
                columnName = "acceptedBy",
                aliasName = text(SharedRes.strings.case_accepted_by),
                sortOrder = sortOrder++,
                description = text(SharedRes.strings.case_accepted_by),
                referenceDataTable = "pelnetix_case_user",
                isMandatory = false,
                isEditable = true,
                isEditableInEditMode = true,
                type = "FieldTypeInteger",
                formDefinitionId = formDefinitionId,
                displayGroupId = generalGroup._id
            ),
            // Assigned To
            PelnetixConfig.createAttributeDefinition(
                id = Sequence.nextValStr,
                columnName = "caseAssignedTo",
                aliasName = text(SharedRes.strings.assigned_to),
                sortOrder = sortOrder++,
                description = text(SharedRes.strings.assigned_to),
                referenceDataTable = "pelnetix_case_user",
                isMandatory = false,
                isEditable = true,
                isEditableInEditMode = true,
                type = "FieldTypeInteger",
                formDefinitionId = formDefinitionId,
                displayGroupId = generalGroup._id
            ),
            // Date Created
            PelnetixConfig.createAttributeDefinition(
                id = Sequence.nextValStr,
                columnName = "dateCreated",
                aliasName = text(SharedRes.strings.case_date_created),
                sortOrder = sortOrder++,
                description = text(SharedRes.strings.case_date_created),
                isMandatory = false,
                type = "FieldTypeDate",
                visibility = false,
                formDefinitionId = formDefinitionId,
                displayGroupId = generalGroup._id
            ),
            // Case Status
            PelnetixConfig.createAttributeDefinition(
                id = Sequence.nextValStr,
                columnName = "caseStatusId",
                aliasName = text(SharedRes.strings.status),
                sortOrder = sortOrder,
                description = text(SharedRes.strings.status),
                referenceDataTable = "pelnetix_case_status",
                isMandatory = false,
                isEditable = true,
                isEditableInEditMode = true,
                type = "FieldTypeInteger",
                formDefinitionId = formDefinitionId,
                displayGroupId = generalGroup._id
            )
        )

        // groupBy keeps keys in first-appearance order. All eight column names here are distinct,
        // so each list holds exactly one definition; if two definitions shared a column name, both
        // would land in one list under that key.
        return attributeList.groupBy { it.columnName }
    }

    /**
     * apply runs the adds on the new list and returns the list itself, which groupBy then turns
     * into the column-keyed map, so this expression body needs no explicit return.
     */
    private fun createLocationAttributes(
        formDefinitionId: String,
        locationGroup: AttributeDisplayGroup
    ) = mutableListOf<AttributeDefinitionData>().apply {
        // The location column gets 0 and the metadata column 1. The metadata column's
        // parseValueRegex is a pipe-separated list of entries, and each entry has three
        // semicolon-separated parts: a key, a display label and a one-letter flag. The string is
        // split over two literals joined with +, so a new entry must keep the trailing pipe on the
        // first literal.
        var sortOrder = 0
        // Location
        add(
            PelnetixConfig.createAttributeDefinition(
                id = Sequence.nextValStr,
                columnName = "location",
                aliasName = text(SharedRes.strings.location),
                sortOrder = sortOrder++,
                description = text(SharedRes.strings.location),
                length = 130,
                isMandatory = false,
                isEditable = true,
                isEditableInEditMode = true,
                type = FieldType.FieldTypeString.toString(),
                formDefinitionId = formDefinitionId,
                displayGroupId = locationGroup._id
            )
        )
        // GIS
        add(
            PelnetixConfig.createAttributeDefinition(
                id = Sequence.nextValStr,
                columnName = "metadata",
                aliasName = text(SharedRes.strings.case_location),
                sortOrder = sortOrder,
                description = text(SharedRes.strings.case_location),
                parseValueRegex = "x;Longitude;b|y;Latitude;b|horizontalAccuracy;H. Acc.;b|verticalAccuracy;V. Acc.;b|fixType;Fix Type;d|source;Source;d|" +
                    "pdop;PDOP;d|hdop;HDOP;d|geoidHeight;Geoid H.;d|geoidModel;Geoid Model;d|hamsl;H. MSL;b|hae;H. Ellips.;d|satellites;Satellites;d|dateTime;Date;d",
                isEditable = true,
                isEditableInEditMode = true,
                type = "FieldTypePositionMetaData",
                formDefinitionId = formDefinitionId,
                displayGroupId = locationGroup._id
            )
        )
    }.groupBy { it.columnName }

    /**
     * A single domain-items definition with sortOrder 0 and length 10. Unlike Violations, it
     * passes no isEditable or isEditableInEditMode, so those take createAttributeDefinition's
     * defaults.
     */
    private fun createTasksAttributes(
        formDefinitionId: String,
        caseTaskGroup: AttributeDisplayGroup
    ) = mutableListOf<AttributeDefinitionData>().apply {
        // A val is enough because only one definition is made, so nothing increments it.
        val sortOrder = 0
        // An explicit Config() with its default values is attached here, rather than leaving
        // config to whatever createAttributeDefinition would assign.
        add(
            PelnetixConfig.createAttributeDefinition(
                id = Sequence.nextValStr,
                columnName = "cw_case_tasks",
                aliasName = text(SharedRes.strings.tasks),
                sortOrder = sortOrder,
                description = text(SharedRes.strings.tasks),
                length = 10,
                isMandatory = false,
                type = "FieldTypeDomainItems",
                formDefinitionId = formDefinitionId,
                displayGroupId = caseTaskGroup._id,
                config = AttributeDefinitionData.Config()
            )
        )
    }.groupBy { it.columnName }

    /**
     * This group holds a single inline domain-items list with the same shape as Tasks, except that
     * it also sets isEditable and isEditableInEditMode explicitly.
     */
    private fun createViolationsAttributes(
        formDefinitionId: String,
        caseViolationGroup: AttributeDisplayGroup
    ) = mutableListOf<AttributeDefinitionData>().apply {
        // With only one definition, the counter stays a val at 0, as in Tasks.
        val sortOrder = 0
        add(
            PelnetixConfig.createAttributeDefinition(
                id = Sequence.nextValStr,
                columnName = "cw_case_violations",
                aliasName = text(SharedRes.strings.case_violation_title),
                sortOrder = sortOrder,
                description = text(SharedRes.strings.case_violation_title),
                length = 10,
                isMandatory = false,
                isEditable = true,
                isEditableInEditMode = true,
                type = "FieldTypeDomainItems",
                formDefinitionId = formDefinitionId,
                displayGroupId = caseViolationGroup._id,
                config = AttributeDefinitionData.Config()
            )
        )
    }.groupBy { it.columnName }

    /**
     * A literal single-entry map. The definition has sortOrder 1 and length 255 and gets a default
     * Config(). The key "assetToInspect" has to match columnName for lookups by column to find it.
     */
    private fun createAssociatedAssetAttributes(
        formDefinitionId: String,
        associatedAssetGroup: AttributeDisplayGroup
    ) = mapOf(
        "assetToInspect" to listOf(
            PelnetixConfig.createAttributeDefinition(
                id = Sequence.nextValStr,
                columnName = "assetToInspect",
                aliasName = text(SharedRes.strings.associated_assets),
                sortOrder = 1,
                description = text(SharedRes.strings.associated_assets),
                length = 255,
                isMandatory = false,
                isEditable = true,
                isEditableInEditMode = true,
                type = "FieldTypeDomainItems",
                formDefinitionId = formDefinitionId,
                displayGroupId = associatedAssetGroup._id,
                config = AttributeDefinitionData.Config()
            )
        )
    )

    /**
     * The label and description are fixed strings rather than coming from SharedRes through
     * text(). parseValueRegex is "list" and the config enables isCanViewDetailScreen. The map key
     * "cwAttachments" repeats the column name and has to stay in step with it.
     */
    private fun createAttachmentAttribute(
        formDefinitionId: String,
        attachmentGroup: AttributeDisplayGroup
    ) = mapOf(
        "cwAttachments" to listOf(
            PelnetixConfig.createAttributeDefinition(
                id = Sequence.nextValStr,
                columnName = "cwAttachments",
                aliasName = "Photos",
                sortOrder = 500,
                description = "Photos",
                parseValueRegex = "list",
                isMandatory = false,
                isEditable = true,
                isEditableInEditMode = true,
                type = "FieldTypePhotos",
                formDefinitionId = formDefinitionId,
                displayGroupId = attachmentGroup._id,
                config = AttributeDefinitionData.Config(
                    isCanViewDetailScreen = true
                )
            )
        )
    )

    /**
     * Builds the parent definition first, typed FieldTypeComments, then seven child columns. The
     * children carry parent = parent.id and no displayGroupId, so they are tied to the group only
     * through the parent.
     */
    private fun createCommentsAttributes(
        formDefinitionId: String,
        commentsGroup: AttributeDisplayGroup
    ) = mutableListOf<AttributeDefinitionData>().apply {
        // Traced through the post-increments, the parent gets 0, comments_comment 1, _status 2,
        // author_name 3, date_created 4, comment_id 5 and is_public 6. parent_comment_id reads
        // sortOrder without incrementing and gets 7.
        var sortOrder = 0
        // Comments Comment Child Table
        val parent = PelnetixConfig.createAttributeDefinition(
            id = Sequence.nextValStr,
            columnName = "cw_comments_json",
            aliasName = text(SharedRes.strings.comments),
            sortOrder = sortOrder++,
            description = text(SharedRes.strings.comments),
            isMandatory = false,
            isEditable = true,
            isEditableInEditMode = true,
            type = FieldType.FieldTypeComments.toString(),
            formDefinitionId = formDefinitionId,
            displayGroupId = commentsGroup._id
        ).apply {
            // Config is assigned after construction through apply because the call above passes
            // none; this replaces whatever createAttributeDefinition set. Rows can be added but
            // not edited or deleted, and domain-item selection is off. summaryDisplayFields names
            // the comments_comment child, so renaming that column means updating this list as
            // well.
            config = AttributeDefinitionData.Config(
                isCanSelectDomainItems = false,
                isDeleteButtonVisible = false,
                isEditButtonVisible = false,
                summaryDisplayFields = listOf("comments_comment"),
                isAddButtonVisible = true
            )
        }
        // The parent goes into the list first, so after groupBy the key cw_comments_json precedes
        // every child key. Its id has already been read into parent, which each child below refers
        // to.
        add(parent)
        // Integer.MAX_VALUE, 2147483647, is the largest Int and is passed as this text column's
        // length. This is the only child that passes no visibility argument.
        add(
            PelnetixConfig.createAttributeDefinition(
                id = Sequence.nextValStr,
                columnName = "comments_comment",
                aliasName = text(SharedRes.strings.comments),
                sortOrder = sortOrder++,
                description = text(SharedRes.strings.comments),
                length = Integer.MAX_VALUE,
                isEditable = true,
                isEditableInEditMode = true,
                type = "FieldTypeString",
                formDefinitionId = formDefinitionId,
                parent = parent.id
            )
        )
        // New comment rows start with status ChildAttributeStatus.ADDED through defaultValue.
        add(
            PelnetixConfig.createAttributeDefinition(
                id = Sequence.nextValStr,
                columnName = "_status",
                aliasName = text(SharedRes.strings.status),
                sortOrder = sortOrder++,
                description = text(SharedRes.strings.status),
                defaultValue = ChildAttributeStatus.ADDED.toString(),
                isEditable = true,
                isEditableInEditMode = true,
                type = "FieldTypeString",
                visibility = false,
                formDefinitionId = formDefinitionId,
                parent = parent.id
            )
        )
        // This column and the four after it are hidden and non-editable (isEditable and isEditableInEditMode
        // false). Each comment row carries them without showing them.
        add(
            PelnetixConfig.createAttributeDefinition(
                id = Sequence.nextValStr,
                columnName = "author_name",
                aliasName = "Author Name",
                sortOrder = sortOrder++,
                description = "Author Name",
                isEditable = false,
                isEditableInEditMode = false,
                type = "FieldTypeString",
                visibility = false,
                formDefinitionId = formDefinitionId,
                parent = parent.id
            )
        )
        // Typed FieldTypeString, unlike the General group's dateCreated, which uses FieldTypeDate.
        add(
            PelnetixConfig.createAttributeDefinition(
                id = Sequence.nextValStr,
                columnName = "date_created",
                aliasName = "Date Created",
                sortOrder = sortOrder++,
                description = "Date Created",
                isEditable = false,
                isEditableInEditMode = false,
                type = "FieldTypeString",
                visibility = false,
                formDefinitionId = formDefinitionId,
                parent = parent.id
            )
        )
        // Typed FieldTypeInteger, the same as parent_comment_id below.
        add(
            PelnetixConfig.createAttributeDefinition(
                id = Sequence.nextValStr,
                columnName = "comment_id",
                aliasName = "Comment ID",
                sortOrder = sortOrder++,
                description = "Comment ID",
                isEditable = false,
                isEditableInEditMode = false,
                type = "FieldTypeInteger",
                visibility = false,
                formDefinitionId = formDefinitionId,
                parent = parent.id
            )
        )
        // The one boolean column among the comment children.
        add(
            PelnetixConfig.createAttributeDefinition(
                id = Sequence.nextValStr,
                columnName = "is_public",
                aliasName = "Is Public",
                sortOrder = sortOrder++,
                description = "Is Public",
                isEditable = false,
                isEditableInEditMode = false,
                type = "FieldTypeBoolean",
                visibility = false,
                formDefinitionId = formDefinitionId,
                parent = parent.id
            )
        )
        // This is the last child and reads sortOrder without incrementing, so it gets 7. A child
        // added after it would need sortOrder++ here first.
        add(
            PelnetixConfig.createAttributeDefinition(
                id = Sequence.nextValStr,
                columnName = "parent_comment_id",
                aliasName = "Parent Comment ID",
                sortOrder = sortOrder,
                description = "Parent Comment ID",
                isEditable = false,
                isEditableInEditMode = false,
                type = "FieldTypeInteger",
                visibility = false,
                formDefinitionId = formDefinitionId,
                parent = parent.id
            )
        )
    }.groupBy { it.columnName }

    /**
     * Writes four groups straight into the caller's map instead of returning them, which is why
     * its call has to follow the seven fixed insertions. Each group gets one domain-items
     * definition with sortOrder 1 and parseValueRegex "list". Related Cases turns domain-item
     * selection off, while the other three turn it on.
     */
    private fun createRelatedActivityAttributes(
        attributeDisplayGroups: MutableMap<AttributeDisplayGroup, Map<String, List<AttributeDefinitionData>>>,
        formDefinitionId: String
    ) {
        // Create Related Cases display group and attributes
        val relatedCasesGroup = newAttributeDisplayGroup(
            Sequence.nextValStr,
            text(SharedRes.strings.related_cases),
            CaseDisplayGroupSortOrder.RelatedCases.ordinal.toLong(),
            formDefinitionId
        )
        // Related Cases is the only related group with isCanSelectDomainItems false. Its key
        // "cw_cases" is written by hand and has to match columnName.
        val relatedCasesAttributes = mapOf(
            "cw_cases" to listOf(
                PelnetixConfig.createAttributeDefinition(
                    id = Sequence.nextValStr,
                    columnName = "cw_cases",
                    aliasName = text(SharedRes.strings.related_cases),
                    sortOrder = 1,
                    description = text(SharedRes.strings.related_cases),
                    parseValueRegex = "list",
                    isMandatory = false,
                    isEditable = true,
                    isEditableInEditMode = true,
                    type = "FieldTypeDomainItems",
                    formDefinitionId = formDefinitionId,
                    displayGroupId = relatedCasesGroup._id,
                    config = AttributeDefinitionData.Config(
                        isCanSelectDomainItems = false
                    )
                )
            )
        )
        // Eighth insertion, directly after Attachments.
        attributeDisplayGroups[relatedCasesGroup] = relatedCasesAttributes

        // Create Related Inspections
        val relatedInspectionsGroup = newAttributeDisplayGroup(
            Sequence.nextValStr,
            text(SharedRes.strings.related_inspections),
            CaseDisplayGroupSortOrder.RelatedInspections.ordinal.toLong(),
            formDefinitionId
        )
        // Same shape as Related Cases except isCanSelectDomainItems is true; the key
        // "cw_inspections" must match columnName.
        val relatedInspections = mapOf(
            "cw_inspections" to listOf(
                PelnetixConfig.createAttributeDefinition(
                    id = Sequence.nextValStr,
                    columnName = "cw_inspections",
                    aliasName = text(SharedRes.strings.related_inspections),
                    sortOrder = 1,
                    description = text(SharedRes.strings.related_inspections),
                    parseValueRegex = "list",
                    isMandatory = false,
                    isEditable = true,
                    isEditableInEditMode = true,
                    type = "FieldTypeDomainItems",
                    formDefinitionId = formDefinitionId,
                    displayGroupId = relatedInspectionsGroup._id,
                    config = AttributeDefinitionData.Config(
                        isCanSelectDomainItems = true
                    )
                )
            )
        )
        // Ninth insertion.
        attributeDisplayGroups[relatedInspectionsGroup] = relatedInspections

        // Create Related Service Requests
        val relatedSRGroup = newAttributeDisplayGroup(
            Sequence.nextValStr,
            text(SharedRes.strings.related_service_requests),
            CaseDisplayGroupSortOrder.RelatedServiceRequest.ordinal.toLong(),
            formDefinitionId
        )
        // The key "cw_servicerequests" repeats the column name and has to stay in step with it.
        val relatedSRs = mapOf(
            "cw_servicerequests" to listOf(
                PelnetixConfig.createAttributeDefinition(
                    id = Sequence.nextValStr,
                    columnName = "cw_servicerequests",
                    aliasName = text(SharedRes.strings.related_service_requests),
                    sortOrder = 1,
                    description = text(SharedRes.strings.related_service_requests),
                    parseValueRegex = "list",
                    isMandatory = false,
                    isEditable = true,
                    isEditableInEditMode = true,
                    type = "FieldTypeDomainItems",
                    formDefinitionId = formDefinitionId,
                    displayGroupId = relatedSRGroup._id,
                    config = AttributeDefinitionData.Config(
                        isCanSelectDomainItems = true
                    )
                )
            )
        )
        // Tenth insertion.
        attributeDisplayGroups[relatedSRGroup] = relatedSRs

        // Create Related Work Orders
        val relatedWOGroup = newAttributeDisplayGroup(
            Sequence.nextValStr,
            text(SharedRes.strings.related_work_orders),
            CaseDisplayGroupSortOrder.RelatedWorkOrders.ordinal.toLong(),
            formDefinitionId
        )
        // The key "cw_workorders" repeats the column name and has to stay in step with it.
        val relatedWOs = mapOf(
            "cw_workorders" to listOf(
                PelnetixConfig.createAttributeDefinition(
                    id = Sequence.nextValStr,
                    columnName = "cw_workorders",
                    aliasName = text(SharedRes.strings.related_work_orders),
                    sortOrder = 1,
                    description = text(SharedRes.strings.related_work_orders),
                    parseValueRegex = "list",
                    isMandatory = false,
                    isEditable = true,
                    isEditableInEditMode = true,
                    type = "FieldTypeDomainItems",
                    formDefinitionId = formDefinitionId,
                    displayGroupId = relatedWOGroup._id,
                    config = AttributeDefinitionData.Config(
                        isCanSelectDomainItems = true
                    )
                )
            )
        )
        // Final insertion: the caller's map now holds all eleven groups, ending with Related Work
        // Orders.
        attributeDisplayGroups[relatedWOGroup] = relatedWOs
    }
}
