/*
 * Builds the attribute layout for the case violation form: one General display group and the field
 * definitions shown under it. createDisplayGroupsAndAttributes creates the group with a fresh id
 * from Sequence. It then passes that group to createGeneralAttributes, so every field points back
 * at the same group and form. The result maps the group to its fields, keyed by column name.
 * Labels come from SharedRes strings and are resolved when the call runs, so they follow the
 * language active at that time.
 */
package com.welvavex.data.sync.cityworkssync.cases

import com.welvavex.data.Sequence
import com.welvavex.data.repository.newAttributeDisplayGroup
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionUtil
import com.welvavex.data.sync.cityworkssync.PelnetixConfig
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.info
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import tables.forms.AttributeDisplayGroup

@Suppress("MagicNumber")
object CaseViolationAttributeDefinitions : KoinComponent {
    val credentialsServiceInterface: CredentialsServiceInterface by inject()
    private const val LOG_PREFIX = "CaseViolationAttributeDefinitions"

    /**
     * Returns a map with exactly one entry, the General group, whose value maps each column name
     * to its definitions. Every call draws new ids from Sequence, so calling twice yields distinct
     * groups and attributes rather than the same records again.
     */
    fun createDisplayGroupsAndAttributes(
        formDefinitionId: String
    ): Map<AttributeDisplayGroup, Map<String, List<AttributeDefinitionData>>> {
        info(LOG_PREFIX, "Constructing the attribute definitions")
        // Only the General group is put into this map before it is returned; another group would
        // be built and added the same way.
        val attributeDisplayGroups = mutableMapOf<AttributeDisplayGroup, Map<String, List<AttributeDefinitionData>>>()

        // The sort order comes from the enum position, so General gets 0; groups added to
        // CaseViolationDisplayGroupSortOrder take their order from where they are declared.
        val generalGroup = newAttributeDisplayGroup(
            _id = Sequence.getNextValStr(),
            description = SharedRes.strings.general.text(),
            sortorder = CaseViolationDisplayGroupSortOrder.General.ordinal.toLong(),
            formdefinition = formDefinitionId
        )

        val generalAttributes = createGeneralAttributes(
            formDefinitionId = formDefinitionId, generalGroup = generalGroup
        )
        attributeDisplayGroups[generalGroup] = generalAttributes
        return attributeDisplayGroups
    }

    /**
     * Builds ten field definitions tied to the given form and group, then groups them by column
     * name. It mixes PelnetixConfig.createAttributeDefinition, used for fields with explicit
     * length, editability and type, with AttributeDefinitionUtil.sortAndFilterAttributeData for
     * the rest. Because every column name here is unique, each list in the result holds a single
     * definition; a repeated column name would put two definitions under one key.
     */
    private fun createGeneralAttributes(
        formDefinitionId: String,
        generalGroup: AttributeDisplayGroup
    ): Map<String, List<AttributeDefinitionData>> {
        // This counter is used only by the four PelnetixConfig entries. Post-increment gives
        // completedBy 0, dateCompleted 1 and violationText 2, and remedialText reads it without
        // incrementing to get 3. A field added after remedialText needs sortOrder++ on
        // remedialText, or both fields share 3.
        var sortOrder = 0
        return mutableListOf(
            PelnetixConfig.createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "completedBy",
                aliasName = SharedRes.strings.case_violation_completed_by.text(),
                sortOrder = sortOrder++,
                description = SharedRes.strings.case_violation_completed_by.text(),
                referenceDataTable = "pelnetix_case_user",
                length = 255,
                isMandatory = false,
                isEditable = true,
                isEditableInEditMode = true,
                type = "FieldTypeInteger",
                visibility = true,
                formDefinitionId = formDefinitionId,
                displayGroupId = generalGroup._id
            ), PelnetixConfig.createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "dateCompleted",
                aliasName = SharedRes.strings.case_violation_date_completed.text(),
                sortOrder = sortOrder++,
                description = SharedRes.strings.case_violation_date_completed.text(),
                length = 255,
                isMandatory = false,
                isEditable = true,
                type = "FieldTypeDate",
                visibility = true,
                formDefinitionId = formDefinitionId,
                displayGroupId = generalGroup._id
            ), PelnetixConfig.createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "violationText",
                aliasName = SharedRes.strings.case_violation_violation_text.text(),
                sortOrder = sortOrder++,
                description = SharedRes.strings.case_violation_violation_text.text(),
                length = 255,
                isMandatory = false,
                isEditable = true,
                visibility = true,
                formDefinitionId = formDefinitionId,
                displayGroupId = generalGroup._id
            ), PelnetixConfig.createAttributeDefinition(
                id = Sequence.getNextValStr(),
                columnName = "remedialText",
                aliasName = SharedRes.strings.case_violation_remedial_text.text(),
                sortOrder = sortOrder,
                description = SharedRes.strings.case_violation_remedial_text.text(),
                length = 255,
                isMandatory = false,
                isEditable = true,
                visibility = true,
                formDefinitionId = formDefinitionId,
                displayGroupId = generalGroup._id
            ), AttributeDefinitionUtil.sortAndFilterAttributeData(
                id = Sequence.getNextValStr(),
                generalGroup._id,
                formDefinitionId,
                "caseNumber",
                "caseNumber",
                "caseNumber"
            ), AttributeDefinitionUtil.sortAndFilterAttributeData(
                id = Sequence.getNextValStr(),
                generalGroup._id,
                formDefinitionId,
                SharedRes.strings.template.text(),
                "caseTypeId",
                "caseTypeId",
                "pelnetix_case_type",
                "FieldTypeInteger"
            ), AttributeDefinitionUtil.sortAndFilterAttributeData(
                id = Sequence.getNextValStr(),
                generalGroup._id,
                formDefinitionId,
                SharedRes.strings.case_violation_issued_date.text(),
                "dateIssued",
                "dateIssued",
                type = "FieldTypeDate"
            ), AttributeDefinitionUtil.sortAndFilterAttributeData(
                id = Sequence.getNextValStr(),
                generalGroup._id,
                formDefinitionId,
                SharedRes.strings.case_violation_issued_by.text(),
                "issuedBy",
                "issuedBy",
                "pelnetix_case_user",
                "FieldTypeInteger"
            ), AttributeDefinitionUtil.sortAndFilterAttributeData(
                id = Sequence.getNextValStr(),
                generalGroup._id,
                formDefinitionId,
                "violationDesc",
                "violationDesc",
                "violationDesc"
            ), AttributeDefinitionUtil.sortAndFilterAttributeData(
                id = Sequence.getNextValStr(),
                generalGroup._id,
                formDefinitionId,
                SharedRes.strings.case_violation_violations_type.text(),
                "violationType",
                "violationType"
            )
        ).groupBy { it.columnName }
    }
}
