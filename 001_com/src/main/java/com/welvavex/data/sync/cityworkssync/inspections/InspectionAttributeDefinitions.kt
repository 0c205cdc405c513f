/*
 * Builds, in memory, the attribute definitions and display groups that make up the inspection form
 * for one form definition, and returns them as a map from each display group to its definitions
 * keyed by column name. createDisplayGroupsAndAttributes is the only public builder: it creates
 * each group with an id from Sequence.nextValStr, passes that group to a private builder that
 * fills in the group's definitions, and stores the result. The related-activity builder instead
 * writes its three groups straight into the caller's map. Definitions are tied to their group
 * through displayGroupId and to a parent definition through parent. Stored preferences supply
 * JSON-encoded start and completion statuses, and the injected credentials service supplies the
 * current employee id used as a default.
 */
package com.welvavex.data.sync.cityworkssync.inspections

import com.welvavex.data.Sequence
import com.welvavex.data.repository.newAttributeDisplayGroup
import com.welvavex.data.UserPrefUtils
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.domainitem.FieldType
import com.welvavex.data.sync.cityworkssync.PelnetixConfig
import com.welvavex.data.sync.cityworkssync.PelnetixDomainItemSource
import com.welvavex.data.repository.attributedefinition.ChildAttributeStatus
import com.welvavex.data.sync.cityworkssync.InspectionDisplayGroupSortOrder
import com.welvavex.data.sync.cityworkssync.attributedefinitions.CostsJsonAttributeDefinitions
import com.welvavex.data.sync.cityworkssync.attributedefinitions.EquipmentCostAttributeDefinitions
import com.welvavex.data.sync.cityworkssync.attributedefinitions.LaborCostAttributeDefinitions
import com.welvavex.kmp.pelnetix.api.models.CodeDesc
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.debug
import com.welvavex.shared.resources.text
import com.welvavex.shared.resources.SharedRes
import kotlinx.serialization.json.Json
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import tables.forms.AttributeDisplayGroup

/**
 * Apart from the lazily injected credentials service, the object keeps no state between calls, so
 * each call to createDisplayGroupsAndAttributes builds new groups and definitions with ids drawn
 * fresh from Sequence.nextValStr.
 */
object InspectionAttributeDefinitions : KoinComponent {

    /**
     * by inject() resolves the service through Koin on first access, not when the object loads.
     * Koin must therefore be started before the general attributes are built. The service's
     * employee id becomes the default for both the initiated-by and submit-to fields.
     */
    val credentialsServiceInterface: CredentialsServiceInterface by inject()
    /**
     * Returns the start status stored as JSON in preferences, or null when nothing usable is
     * stored. createGeneralAttributes uses its code as the status field's default, so a missing
     * preference leaves that default null.
     */
    fun getInspectionStartStatus(): CodeDesc? {
        val statusString = UserPrefUtils.getStringPref("pk_pelnetix_insp_start_status", "")
        // A blank value and an absent key both return null. Only a non-blank string reaches the
        // decoder.
        return if (statusString.isNotBlank()) {
            // If the stored string is not valid JSON for CodeDesc, decodeFromString throws.
            // Nothing here catches it, so the exception reaches whoever asked for the status or
            // built the form.
            Json.decodeFromString(CodeDesc.serializer(), statusString)
        } else {
            null
        }
    }

    /**
     * Follows the same read-then-decode steps as getInspectionStartStatus but reads the
     * completion-status key. It returns null when that preference is blank and throws on malformed
     * JSON.
     */
    fun getInspectionCompleteStatus(): CodeDesc? {
        val statusString = UserPrefUtils.getStringPref("pk_pelnetix_insp_end_status", "")
        return if (statusString.isNotBlank()) {
            Json.decodeFromString(CodeDesc.serializer(), statusString)
        } else {
            null
        }
    }

    /**
     * Builds nine display groups for the given form definition and returns them with their
     * attribute definitions. Groups are inserted in this order: general, location, associated
     * assets, attachments, signature, costs, then the three related-activity groups; mutableMapOf
     * keeps insertion order. Each group also carries its own position from
     * InspectionDisplayGroupSortOrder. defaultPriority becomes the default of the priority field
     * and may be null.
     */
    fun createDisplayGroupsAndAttributes(formDefinitionId: String, defaultPriority: String?): Map<AttributeDisplayGroup, Map<String, List<AttributeDefinitionData>>> {
        debug("Constructing the AttributeDefinitions for Pelnetix Inspection form")

        // Keyed by the group objects themselves. Each inner map goes from a column name to the
        // definitions that share it. In every group built entirely in this file, each of those
        // lists holds exactly one definition.
        val map: MutableMap<AttributeDisplayGroup, Map<String, List<AttributeDefinitionData>>> =
            mutableMapOf()

        // GENERAL
        val adgGeneral = newAttributeDisplayGroup(
            Sequence.nextValStr,
            text(SharedRes.strings.general),
            InspectionDisplayGroupSortOrder.General.position,
            formDefinitionId
        )
        // The general group is passed down so each definition can record its _id as
        // displayGroupId. The comment child definitions inside this group use parent instead.
        val generalAttributes = createGeneralAttributes(formDefinitionId, adgGeneral, defaultPriority)
        map[adgGeneral] = generalAttributes

        // LOCATION
        val adgLocation = newAttributeDisplayGroup(
            Sequence.nextValStr,
            text(SharedRes.strings.location),
            InspectionDisplayGroupSortOrder.Location.position,
            formDefinitionId
        )
        // All four location definitions, including the position-metadata field, are attached to
        // this group's id.
        val locationAttributes = createLocationAttributes(formDefinitionId, adgLocation)
        map[adgLocation] = locationAttributes

        // ASSET
        val adgAssets = newAttributeDisplayGroup(
            Sequence.nextValStr,
            text(SharedRes.strings.associated_assets),
            InspectionDisplayGroupSortOrder.AssociatedAsset.position,
            formDefinitionId
        )
        // The builder returns a one-entry map for the single linked-asset field.
        map[adgAssets] = createAssociatedAssetAttributes(formDefinitionId, adgAssets)

        // ATTACHMENT
        val adgAttachments = newAttributeDisplayGroup(
            Sequence.nextValStr,
            text(SharedRes.strings.attachments),
            InspectionDisplayGroupSortOrder.Attachments.position,
            formDefinitionId
        )
        // A single photos definition, with fixed labels and sort order 500.
        map[adgAttachments] = createAttachmentAttribute(formDefinitionId, adgAttachments)

        // SIGNATURE
        val adgSignatures = newAttributeDisplayGroup(
            Sequence.nextValStr,
            text(SharedRes.strings.signature),
            InspectionDisplayGroupSortOrder.Signatures.position,
            formDefinitionId
        )
        // A single signature definition, shaped like the attachments one.
        map[adgSignatures] = createSignatureAttribute(formDefinitionId, adgSignatures)

        //COSTS
        val adgCosts = newAttributeDisplayGroup(
            Sequence.nextValStr,
            text(SharedRes.strings.costs),
            InspectionDisplayGroupSortOrder.Costs.position,
            formDefinitionId
        )
        // Costs combine a web-app link with parent and child definitions produced by the shared
        // cost builders.
        map[adgCosts] = createCostAttributes(formDefinitionId, adgCosts)

        // Related Activity
        createRelatedActivityAttributes(map, formDefinitionId)
        // createRelatedActivityAttributes has already added its three groups to map, so the
        // returned map holds all nine groups.
        return map
    }

    /**
     * Creates the general group's 21 definitions and numbers their sort orders 0 to 20 through n,
     * in the order they are added. The last one, resolution, reads n without incrementing it.
     * Definitions marked visibility = false, such as work order type, geometry, description and
     * inspection id, are still created and grouped with the rest.
     */
    private fun createGeneralAttributes(
        formDefinitionId: String,
        generalGroup: AttributeDisplayGroup,
        defaultPriority: String?
    ): Map<String, List<AttributeDefinitionData>> {
        // Insertion order here fixes both the key order of the grouped result and, through n, each
        // definition's sort order.
        val ads = mutableListOf<AttributeDefinitionData>()
        // n++ passes the current value and then advances it, so the first definition gets 0.
        // Inserting a field in the middle shifts the sort order of every field after it by one.
        var n = 0
        ads.add(
            PelnetixConfig.createAttributeDefinition(
                Sequence.nextValStr,
                "workOrderType",
                text(SharedRes.strings.type), n++,
                text(SharedRes.strings.type),
                length = 10,
                referenceDataTable = "work_order_type",
                type = FieldType.FieldTypeInteger.name,
                formDefinitionId = formDefinitionId,
                visibility = false,
                displayGroupId = generalGroup._id
            )
        )
        // When a start status is stored, its code is the default; otherwise the field has no
        // default. Choices come from city_works_inspection_status, and the field is editable in
        // both modes.
        ads.add(
            PelnetixConfig.createAttributeDefinition(
                Sequence.nextValStr,
                "status",
                text(SharedRes.strings.status),
                n++, text(SharedRes.strings.status),
                defaultValue = getInspectionStartStatus()?.code,
                referenceDataTable = "city_works_inspection_status",
                length = 10,
                isEditable = true,
                isEditableInEditMode = true,
                type = FieldType.FieldTypeString.name,
                formDefinitionId = formDefinitionId,
                isMandatory = false,
                displayGroupId = generalGroup._id
            )
        )
        // A hidden geometry field that is editable in both modes and has no reference table.
        ads.add(
            PelnetixConfig.createAttributeDefinition(
                Sequence.nextValStr,
                "geometry",
                text(SharedRes.strings.geometry),
                n++, text(SharedRes.strings.geometry),
                length = 10,
                isEditableInEditMode = true,
                isEditable = true,
                type = FieldType.FieldTypeGeometry.name,
                formDefinitionId = formDefinitionId,
                isMandatory = false,
                visibility = false,
                displayGroupId = generalGroup._id
            )
        )

        // Stored under the description column but labelled with the display-name string. It is
        // hidden and limited to length 255.
        ads.add(
            PelnetixConfig.createAttributeDefinition(
                Sequence.nextValStr,
                "description",
                text(SharedRes.strings.display_name),
                n++, text(SharedRes.strings.display_name),
                length = 255,
                isEditable = true,
                type = FieldType.FieldTypeString.name,
                formDefinitionId = formDefinitionId,
                isMandatory = false,
                visibility = false,
                displayGroupId = generalGroup._id
            )
        )

        // The template comes from city_works_inspection_template and is not editable.
        // isEditableInEditMode is not passed, so the default from createAttributeDefinition
        // applies.
        ads.add(
            PelnetixConfig.createAttributeDefinition(
                Sequence.nextValStr,
                "inspectionTemplate",
                text(SharedRes.strings.template),
                n++, text(SharedRes.strings.template),
                length = 55,
                referenceDataTable = "city_works_inspection_template",
                type = FieldType.FieldTypeInteger.name,
                formDefinitionId = formDefinitionId,
                isEditable = false,
                displayGroupId = generalGroup._id
            )
        )

        // Defaults to the employee id from the credentials service and is editable in neither
        // mode. It shares its reference table with submitToEmployeeSid and with the signature
        // field.
        ads.add(
            PelnetixConfig.createAttributeDefinition(
                Sequence.nextValStr,
                "initiatedBySid",
                text(SharedRes.strings.initiated_by),
                n++, text(SharedRes.strings.initiated_by),
                defaultValue = credentialsServiceInterface.pelnetixEmployeeSid,
                referenceDataTable = "cw_employee_inspection_submit_to",
                length = 100,
                type = FieldType.FieldTypeString.name,
                formDefinitionId = formDefinitionId,
                isMandatory = false,
                isEditable = false,
                isEditableInEditMode = false,
                displayGroupId = generalGroup._id
            )
        )

        // The default is passed as the literal string "now" rather than a date value.
        ads.add(
            PelnetixConfig.createAttributeDefinition(
                Sequence.nextValStr,
                "prjStartDate",
                text(SharedRes.strings.projected_start),
                n++,
                text(SharedRes.strings.projected_start),
                defaultValue = "now",
                length = 30,
                isEditable = true,
                isEditableInEditMode = true,
                type = FieldType.FieldTypeDate.name,
                formDefinitionId = formDefinitionId,
                isMandatory = false,
                displayGroupId = generalGroup._id
            )
        )

        // startDateColumnName names the projected start field by its column name. Renaming
        // prjStartDate therefore means changing this config as well.
        ads.add(
            PelnetixConfig.createAttributeDefinition(
                id = Sequence.nextValStr,
                columnName = "prjFinishDate",
                description = text(SharedRes.strings.projected_finish),
                sortOrder = n++,
                aliasName = text(SharedRes.strings.projected_finish),
                length = 30,
                isEditable = true,
                isEditableInEditMode = true,
                type = FieldType.FieldTypeDate.name,
                formDefinitionId = formDefinitionId,
                isMandatory = false,
                displayGroupId = generalGroup._id,
                config = AttributeDefinitionData.Config(
                    startDateColumnName = "prjStartDate",
                )
            )
        )
        // Unlike projected finish, actual finish has no startDateColumnName link.
        ads.add(
            PelnetixConfig.createAttributeDefinition(
                Sequence.nextValStr,
                "actFinishDate",
                text(SharedRes.strings.actual_finish),
                n++,
                text(SharedRes.strings.actual_finish),
                length = 30,
                isEditable = true,
                isEditableInEditMode = true,
                type = FieldType.FieldTypeDate.name,
                formDefinitionId = formDefinitionId,
                isMandatory = false,
                displayGroupId = generalGroup._id
            )
        )

        // defaultPriority comes from the caller and may be null. Choices come from
        // city_works_inspection_priority.
        ads.add(
            PelnetixConfig.createAttributeDefinition(
                Sequence.nextValStr,
                "priority",
                text(SharedRes.strings.priority),
                n++,
                text(SharedRes.strings.priority),
                defaultValue = defaultPriority,
                length = 10,
                isEditable = true,
                isEditableInEditMode = true,
                referenceDataTable = "city_works_inspection_priority",
                type = FieldType.FieldTypeString.name,
                formDefinitionId = formDefinitionId,
                isMandatory = false,
                displayGroupId = generalGroup._id
            )
        )


        // This JSON-typed parent holds the comment rows. The two definitions after it point to its
        // id through parent and carry no displayGroupId of their own.
        val commentsParentAttribute = PelnetixConfig.createAttributeDefinition(
            Sequence.nextValStr,
            "cw_comments_json",
            text(SharedRes.strings.comments),
            n++,
            text(SharedRes.strings.comments),
            isEditable = true,
            isEditableInEditMode = true,
            type = FieldType.FieldTypeJson.toString(),
            formDefinitionId = formDefinitionId,
            isMandatory = false,
            displayGroupId = generalGroup._id
        )
        // The config is set after construction because the child rows below need this parent's id.
        // The entry in summaryDisplayFields must match the column name "comments_comment"
        // exactly.
        commentsParentAttribute.config = AttributeDefinitionData.Config(
            summaryDisplayFields = listOf("comments_comment")
        )
        // The parent is added before its children, so its sort order 10 comes before their 11 and
        // 12. It also comes first among the three in the grouped result.
        ads.add(
            commentsParentAttribute
        )
        // A mandatory comment text with length Int.MAX_VALUE, which sets no practical limit. Its
        // column name is the one listed in the parent's summaryDisplayFields.
        ads.add(
            PelnetixConfig.createAttributeDefinition(
                Sequence.nextValStr,
                "comments_comment",
                text(SharedRes.strings.comments),
                n++,
                text(SharedRes.strings.comments),
                length = Int.MAX_VALUE,
                isEditableInEditMode = true,
                isEditable = true,
                parent = commentsParentAttribute.id,
                visibility = true,
                type = FieldType.FieldTypeString.name,
                isMandatory = true,
                formDefinitionId = formDefinitionId,
                isAllowMultiSelect = false,
            )
        )
        // "_status" is a child of the comments JSON parent, not the general "status" field. Its
        // columnName is distinct, so it gets its own key in the grouped result. New comment rows
        // start with ChildAttributeStatus.ADDED.
        ads.add(
            PelnetixConfig.createAttributeDefinition(
                Sequence.nextValStr,
                "_status",
                text(SharedRes.strings.status),
                n++,
                text(SharedRes.strings.status),
                defaultValue = ChildAttributeStatus.ADDED.toString(),
                length = 30,
                isEditable = true,
                isEditableInEditMode = true,
                type = FieldType.FieldTypeString.name,
                formDefinitionId = formDefinitionId,
                isMandatory = true,
                visibility = false,
                parent = commentsParentAttribute.id
            )
        )

        // Uses the same employee default and reference table as initiatedBySid but, unlike it, is
        // editable in both modes.
        ads.add(
            PelnetixConfig.createAttributeDefinition(
                Sequence.nextValStr,
                "submitToEmployeeSid",
                text(SharedRes.strings.submit_to),
                n++,
                text(SharedRes.strings.submit_to),
                defaultValue = credentialsServiceInterface.pelnetixEmployeeSid,
                referenceDataTable = "cw_employee_inspection_submit_to",
                length = 100,
                isEditable = true,
                isEditableInEditMode = true,
                type = FieldType.FieldTypeString.name,
                formDefinitionId = formDefinitionId,
                isMandatory = false,
                displayGroupId = generalGroup._id
            )
        )

        // Inspection Info
        ads.add(
            PelnetixConfig.createAttributeDefinition(
                Sequence.nextValStr,
                "inspectionId",
                text(SharedRes.strings.inspection_name),
                n++,
                text(SharedRes.strings.inspection_name),
                type = FieldType.FieldTypeInteger.toString(),
                formDefinitionId = formDefinitionId,
                visibility = false,
                displayGroupId = generalGroup._id
            )
        )

        // No type, length or isEditable is passed, so the defaults from createAttributeDefinition
        // apply. repairsMade and foremanRecomnd below also omit type and length.
        ads.add(
            PelnetixConfig.createAttributeDefinition(
                Sequence.nextValStr,
                "inspectedBy",
                text(SharedRes.strings.inspected_by),
                n++,
                text(SharedRes.strings.inspected_by),
                formDefinitionId = formDefinitionId,
                isMandatory = false,
                displayGroupId = generalGroup._id
            )
        )

        // A date field with no isEditable argument, so its editability also comes from the
        // createAttributeDefinition defaults.
        ads.add(
            PelnetixConfig.createAttributeDefinition(
                Sequence.nextValStr,
                "inspDate",
                text(SharedRes.strings.inspection_date),
                n++,
                text(SharedRes.strings.inspection_date),
                type = FieldType.FieldTypeDate.toString(),
                formDefinitionId = formDefinitionId,
                isMandatory = false,
                displayGroupId = generalGroup._id
            )
        )

        // The observation summary is a string field, editable in both modes, with no length or
        // reference table passed.
        ads.add(
            PelnetixConfig.createAttributeDefinition(
                Sequence.nextValStr,
                "observationSum",
                text(SharedRes.strings.observations),
                n++,
                text(SharedRes.strings.observations),
                isEditable = true,
                isEditableInEditMode = true,
                type = FieldType.FieldTypeString.toString(),
                formDefinitionId = formDefinitionId,
                isMandatory = false,
                displayGroupId = generalGroup._id
            )
        )

        ads.add(
            PelnetixConfig.createAttributeDefinition(
                Sequence.nextValStr,
                "repairsMade",
                text(SharedRes.strings.repairs),
                n++,
                text(SharedRes.strings.repairs),
                isEditable = true,
                isEditableInEditMode = true,
                formDefinitionId = formDefinitionId,
                isMandatory = false,
                displayGroupId = generalGroup._id
            )
        )

        ads.add(
            PelnetixConfig.createAttributeDefinition(
                Sequence.nextValStr,
                "foremanRecomnd",
                text(SharedRes.strings.recommendations),
                n++,
                text(SharedRes.strings.recommendations),
                isEditable = true,
                isEditableInEditMode = true,
                formDefinitionId = formDefinitionId,
                isMandatory = false,
                displayGroupId = generalGroup._id
            )
        )

        // This is the last general field: n is read without ++ because nothing follows, giving
        // sort order 20. Values come from cw_ct_inspreso.
        ads.add(
            PelnetixConfig.createAttributeDefinition(
                Sequence.nextValStr,
                "resolution",
                text(SharedRes.strings.resolution),
                n,
                text(SharedRes.strings.resolution),
                referenceDataTable = "cw_ct_inspreso",
                isEditable = true,
                isEditableInEditMode = true,
                type = FieldType.FieldTypeString.toString(),
                formDefinitionId = formDefinitionId,
                isMandatory = false,
                displayGroupId = generalGroup._id
            )
        )

        // groupBy keeps first-seen order and puts definitions that share a columnName into one
        // list. All 21 column names here differ, so every list has one element.
        return ads.groupBy { it.columnName }
    }

    /**
     * Builds four location definitions with sort orders 0 to 3. The last, metadata, reads n
     * without incrementing it.
     */
    private fun createLocationAttributes(
        formDefinitionId: String,
        locationGroup: AttributeDisplayGroup
    ): Map<String, List<AttributeDefinitionData>> {
        val locationAttributes = mutableListOf<AttributeDefinitionData>()
        // The counter is local, so location sort orders restart at 0, independent of the general
        // group's numbering.
        var n = 0
        locationAttributes.add(
            PelnetixConfig.createAttributeDefinition(
                Sequence.nextValStr,
                "location",
                text(SharedRes.strings.address),
                n++,
                text(SharedRes.strings.address),
                length = 130,
                isEditable = true,
                isEditableInEditMode = true,
                type = FieldType.FieldTypeString.toString(),
                formDefinitionId = formDefinitionId,
                isMandatory = false,
                displayGroupId = locationGroup._id
            )
        )
        locationAttributes.add(
            PelnetixConfig.createAttributeDefinition(
                Sequence.nextValStr,
                "facility_Id",
                text(SharedRes.strings.facility_id),
                n++,
                text(SharedRes.strings.facility_id),
                isEditable = true,
                isEditableInEditMode = true,
                type = FieldType.FieldTypeString.toString(),
                formDefinitionId = formDefinitionId,
                isMandatory = false,
                displayGroupId = locationGroup._id
            )
        )
        locationAttributes.add(
            PelnetixConfig.createAttributeDefinition(
                Sequence.nextValStr,
                "level_Id",
                text(SharedRes.strings.level_id),
                n++,
                text(SharedRes.strings.level_id),
                isEditable = true,
                isEditableInEditMode = true,
                type = FieldType.FieldTypeString.toString(),
                formDefinitionId = formDefinitionId,
                isMandatory = false,
                displayGroupId = locationGroup._id
            )
        )
        // parseValueRegex holds 14 entries separated by "|". Each entry has three ";"-separated
        // parts: a key, a display label and a one-letter code, b or d. For example,
        // "x;Longitude;b" pairs key x with label Longitude and code b. Adding or renaming a shown
        // value means editing this one string.
        locationAttributes.add(
            PelnetixConfig.createAttributeDefinition(
                Sequence.nextValStr,
                "metadata",
                text(SharedRes.strings.inspection_location),
                n,
                text(SharedRes.strings.inspection_location),
                isEditable = true,
                isEditableInEditMode = true,
                type = FieldType.FieldTypePositionMetaData.name,
                formDefinitionId = formDefinitionId,
                displayGroupId = locationGroup._id,
                parseValueRegex = "x;Longitude;b|y;Latitude;b|horizontalAccuracy;H. Acc.;b|verticalAccuracy;V. Acc.;b|fixType;Fix Type;d|source;Source;d|pdop;PDOP;d|hdop;HDOP;d|geoidHeight;Geoid H.;d|geoidModel;Geoid Model;d|hamsl;H. MSL;b|hae;H. Ellips.;d|satellites;Satellites;d|dateTime;Date;d"
            )
        )

        // Column names are unique here, so each key maps to a one-element list.
        return locationAttributes.groupBy { it.columnName }
    }

    private fun createAssociatedAssetAttributes(
        formDefinitionId: String,
        associatedAssetGroup: AttributeDisplayGroup
    ): Map<String, List<AttributeDefinitionData>> {
        // All definitions here are fixed at sort order 1 because this group has only one field.
        // maxNumberOfRelatedDomainItems = 1 allows at most one asset to be linked.
        val n = 1
        // The map is filled by hand rather than with groupBy. With a single definition, the result
        // is the same.
        val map: MutableMap<String, List<AttributeDefinitionData>> = mutableMapOf()
        // A domain-items field with parseValueRegex "list", the same setting used by the
        // attachments field and the three related-activity fields.
        val assetToInspect = PelnetixConfig.createAttributeDefinition(
            Sequence.nextValStr,
            "assetToInspect",
            text(SharedRes.strings.associated_assets),
            n,
            text(SharedRes.strings.associated_assets),
            length = 255,
            isEditable = true,
            isEditableInEditMode = true,
            type = FieldType.FieldTypeDomainItems.name,
            formDefinitionId = formDefinitionId,
            isMandatory = false,
            displayGroupId = associatedAssetGroup._id,
            parseValueRegex = "list",
            config = AttributeDefinitionData.Config(maxNumberOfRelatedDomainItems = 1)
        )
        // Keying by assetToInspect.columnName keeps the map key equal to the column name without
        // repeating the literal.
        map[assetToInspect.columnName] =
            listOf(assetToInspect)
        return map

    }

    /**
     * Returns a single photos definition. Its labels are the fixed text "Photos" rather than a
     * SharedRes string, and it has sort order 500 and length 0.
     */
    private fun createAttachmentAttribute(
        formDefinitionId: String,
        attachmentGroup: AttributeDisplayGroup
    ): Map<String, List<AttributeDefinitionData>> {
        // The map key is typed separately from the columnName argument, so both "cwAttachments"
        // literals must change together to keep key and column name equal, as the groupBy-based
        // builders do automatically.
        return mapOf(
            "cwAttachments" to listOf(
                PelnetixConfig.createAttributeDefinition(
                    Sequence.nextValStr,
                    "cwAttachments",
                    "Photos",
                    500,
                    "Photos",
                    parseValueRegex = "list",
                    length = 0,
                    isEditable = true,
                    isEditableInEditMode = true,
                    type = FieldType.FieldTypePhotos.name,
                    formDefinitionId = formDefinitionId,
                    isMandatory = false,
                    displayGroupId = attachmentGroup._id,

                    )
            )
        )
    }

    /**
     * Returns a single signature definition with fixed "Signature" labels, sort order 500 and
     * length 0. It also carries the employee reference table used by the initiated-by and
     * submit-to fields.
     */
    private fun createSignatureAttribute(
        formDefinitionId: String,
        signatureGroup: AttributeDisplayGroup
    ): Map<String, List<AttributeDefinitionData>> {
        // As with attachments, the key "cwSignature" is written twice and both copies must stay
        // equal.
        return mapOf(
            "cwSignature" to listOf(
                PelnetixConfig.createAttributeDefinition(
                    Sequence.nextValStr,
                    "cwSignature",
                    "Signature",
                    500,
                    "Signature",
                    referenceDataTable = "cw_employee_inspection_submit_to",
                    length = 0,
                    isEditable = true,
                    isEditableInEditMode = true,
                    type = FieldType.FieldTypeSignature.name,
                    formDefinitionId = formDefinitionId,
                    isMandatory = false,
                    displayGroupId = signatureGroup._id,

                    )
            )
        )
    }

    /**
     * Assembles the costs group from three parts: a web-app link field that is not editable in
     * either mode, the parent definitions from CostsJsonAttributeDefinitions, and, for each
     * parent, the child definitions from the labor or equipment builder.
     */
    private fun createCostAttributes(
        formDefinitionId: String, costGroup: AttributeDisplayGroup
    ): Map<String, List<AttributeDefinitionData>> {
        // Sort order 0 and editable in neither mode; the field type is an external URL.
        var viewInWebAppElmUrlAttributeList: AttributeDefinitionData = PelnetixConfig.createAttributeDefinition(
                Sequence.nextValStr,
                "cw_elm_url",
                text(SharedRes.strings.open_in_web_app),
                0,
                text(SharedRes.strings.open_in_web_app),
                isEditable = false,
                isEditableInEditMode = false,
                type = FieldType.FieldTypeExternalUrl.toString(),
                formDefinitionId = formDefinitionId,
                isMandatory = false,
                displayGroupId = costGroup._id)

        // Each parent returned here is later handed to one child builder as parentAttribute, along
        // with the inspection domain-item source.
        var getELAttributeList = CostsJsonAttributeDefinitions.getELAttributeDefinitions(
            formDefinitionId = formDefinitionId,
            displayGroupId = costGroup._id
        )

        // Children are collected parent by parent, in the order the parents were returned.
        var getSubLabelAttributeList: MutableList<AttributeDefinitionData> = mutableListOf()
        getELAttributeList.forEach {
            // Only the parent with column name cw_labor_json gets labor children. Every other
            // parent, whatever its column name, gets equipment children, so a new kind of cost
            // parent would be routed to the equipment builder unless this check changes.
            if (it.columnName == "cw_labor_json") {
                getSubLabelAttributeList.addAll(
                    LaborCostAttributeDefinitions.getAttributeDefinitions(
                        formDefinitionId = formDefinitionId,
                        parentAttribute = it,
                        typeSource = PelnetixDomainItemSource.PELNETIX_INSPECTION
                    )
                )
            } else {
                // Reached for every parent that is not cw_labor_json.
                getSubLabelAttributeList.addAll(
                    EquipmentCostAttributeDefinitions.getAttributeDefinitions(
                        formDefinitionId = formDefinitionId,
                        parentAttribute = it,
                        typeSource = PelnetixDomainItemSource.PELNETIX_INSPECTION
                    )
                )
            }
        }

        // The concatenation puts the URL field first, then the parents, then the children, and
        // groupBy keeps that first-seen order. If two child definitions share a column name, for
        // example one from the labor builder and one from the equipment builder, both go into one
        // list under that key and neither replaces the other.
        return (listOf(
            viewInWebAppElmUrlAttributeList
        ) + getELAttributeList + getSubLabelAttributeList).groupBy { it.columnName }
    }

    /**
     * Unlike the other builders, this one writes straight into the caller's map instead of
     * returning a result. It adds three groups, each holding one domain-items list definition with
     * sort order 1, isEditable false and isEditableInEditMode true.
     */
    private fun createRelatedActivityAttributes(
        map: MutableMap<AttributeDisplayGroup, Map<String, List<AttributeDefinitionData>>>,
        formDefinitionId: String
    ) {
        // RELATED INSPECTIONS
        val adgRelatedInspections = newAttributeDisplayGroup(
            Sequence.nextValStr,
            text(SharedRes.strings.related_inspections),
            InspectionDisplayGroupSortOrder.RelatedInspections.position,
            formDefinitionId
        )
        // The key cw_inspections repeats the columnName literal, so the two must change together.
        // Both entries below follow the same pattern.
        map[adgRelatedInspections] = mapOf(
            "cw_inspections" to listOf(
                PelnetixConfig.createAttributeDefinition(
                    Sequence.nextValStr,
                    "cw_inspections",
                    text(SharedRes.strings.related_inspections),
                    1,
                    text(SharedRes.strings.related_inspections),
                    length = 255,
                    isEditable = false,
                    isEditableInEditMode = true,
                    type = FieldType.FieldTypeDomainItems.name,
                    formDefinitionId = formDefinitionId,
                    isMandatory = false,
                    displayGroupId = adgRelatedInspections._id,
                    parseValueRegex = "list"
                )
            )
        )

        // RELATED WORK ORDERS
        val adgRelatedWorkOrders = newAttributeDisplayGroup(
            Sequence.nextValStr,
            text(SharedRes.strings.related_work_orders),
            InspectionDisplayGroupSortOrder.RelatedWorkOrders.position,
            formDefinitionId
        )
        // Same shape as the related inspections entry, for work orders, with its own group id and
        // position.
        map[adgRelatedWorkOrders] = mapOf(
            "cw_workorders" to listOf(
                PelnetixConfig.createAttributeDefinition(
                    Sequence.nextValStr,
                    "cw_workorders",
                    text(SharedRes.strings.related_work_orders),
                    1,
                    text(SharedRes.strings.related_work_orders),
                    length = 255,
                    isEditable = false,
                    isEditableInEditMode = true,
                    type = FieldType.FieldTypeDomainItems.name,
                    formDefinitionId = formDefinitionId,
                    isMandatory = false,
                    displayGroupId = adgRelatedWorkOrders._id,
                    parseValueRegex = "list"
                )
            )
        )

        // RELATED SERVICE REQUESTS
        val adgRelatedServiceRequests = newAttributeDisplayGroup(
            Sequence.nextValStr,
            text(SharedRes.strings.related_service_requests),
            InspectionDisplayGroupSortOrder.RelatedServiceRequest.position,
            formDefinitionId
        )
        // The third and last related group covers service requests. After this,
        // createDisplayGroupsAndAttributes returns the filled map.
        map[adgRelatedServiceRequests] = mapOf(
            "cw_servicerequests" to listOf(
                PelnetixConfig.createAttributeDefinition(
                    Sequence.nextValStr,
                    "cw_servicerequests",
                    text(SharedRes.strings.related_service_requests),
                    1,
                    text(SharedRes.strings.related_service_requests),
                    length = 255,
                    isEditable = false,
                    isEditableInEditMode = true,
                    type = FieldType.FieldTypeDomainItems.name,
                    formDefinitionId = formDefinitionId,
                    isMandatory = false,
                    displayGroupId = adgRelatedServiceRequests._id,
                    parseValueRegex = "list"
                )
            )
        )
    }

}
