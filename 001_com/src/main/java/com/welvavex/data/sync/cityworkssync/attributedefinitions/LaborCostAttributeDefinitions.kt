/*
 * Builds the fixed set of child attribute definitions for a labor cost entry, each tied to the
 * given form definition and parent attribute. Every definition draws a fresh id from
 * Sequence.nextValStr and a sort order from a local counter that goes up by one per construction,
 * so reordering the constructions changes both ids and sort orders. A few definitions have their
 * config replaced after construction, and one takes its visibility from the domain item source.
 * The caller receives the definitions in a list order of its own, which puts the hidden id and
 * status fields last.
 */
package com.welvavex.data.sync.cityworkssync.attributedefinitions

import com.welvavex.data.Sequence
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.attributedefinition.ChildAttributeStatus
import com.welvavex.data.sync.cityworkssync.PelnetixDomainItemSource
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text

/**
 * Holds no state; each call constructs new definition objects.
 */
internal object LaborCostAttributeDefinitions {
    /**
     * All eleven definitions are built and returned on every call whatever the source; typeSource
     * only decides whether the asset field is visible.
     */
    fun getAttributeDefinitions(
        formDefinitionId: String,
        parentAttribute: AttributeDefinitionData,
        typeSource: PelnetixDomainItemSource
    ): List<AttributeDefinitionData> {
        // Ids and sort orders are assigned in creation order, which differs from the order of the returned list.
        var sortOrder = 0L

        // Hidden integer field with sort order 0 and default "0"; it is built first but returned
        // next to last.
        val laborCostId = AttributeDefinitionData(
            id = Sequence.nextValStr,
            aliasName = text(SharedRes.strings.labor_cost_id),
            description = text(SharedRes.strings.labor_cost_id),
            sortOrder = sortOrder++,
            active = true,
            columnName = "labor_cost_id",
            type = "FieldTypeInteger",
            formdefinition = formDefinitionId,
            editable = true,
            editableInEditMode = true,
            visibility = false,
            mandatory = false,
            defaultValue = "0",
            length = 10L,
            version = 1L,
            weighting = 100.0,
            parent = parentAttribute
        )
        // Mandatory single-select integer drawn from the cw_labor_crew reference table; its sort
        // order is 1.
        val laborCrew = AttributeDefinitionData(
            id = Sequence.nextValStr,
            aliasName = text(SharedRes.strings.crew),
            description = text(SharedRes.strings.crew),
            sortOrder = sortOrder++,
            active = true,
            columnName = "labor_crew",
            type = "FieldTypeInteger",
            formdefinition = formDefinitionId,
            referenceDataTable = "cw_labor_crew",
            parent = parentAttribute,
            allowMultiSelect = false,
            editable = true,
            editableInEditMode = true,
            visibility = true,
            mandatory = true,
            length = 10L,
            version = 1L,
            weighting = 100.0
        )
        // Assigned after construction; this Config sets only isFilterEditable to false, the same
        // setting given to the account field below.
        laborCrew.config = AttributeDefinitionData.Config(
            isFilterEditable = false
        )
        // Same shape as the crew field, but it reads from cw_employee and is given no config of
        // its own.
        val laborEmployee = AttributeDefinitionData(
            id = Sequence.nextValStr,
            aliasName = text(SharedRes.strings.employee),
            description = text(SharedRes.strings.employee),
            sortOrder = sortOrder++,
            active = true,
            columnName = "labor_employee",
            type = "FieldTypeInteger",
            formdefinition = formDefinitionId,
            referenceDataTable = "cw_employee",
            parent = parentAttribute,
            allowMultiSelect = false,
            editable = true,
            editableInEditMode = true,
            visibility = true,
            mandatory = true,
            length = 10L,
            version = 1L,
            weighting = 100.0
        )
        // Decimal hours defaulting to "1.0"; its config names labor_cost_asset, the column of the
        // asset field built last, so renaming that column must be mirrored here.
        val laborHours = AttributeDefinitionData(
            id = Sequence.nextValStr,
            aliasName = text(SharedRes.strings.hours),
            description = text(SharedRes.strings.hours),
            sortOrder = sortOrder++,
            config = AttributeDefinitionData.Config(splitChildAttributeValueByAttribute = "labor_cost_asset"),
            active = true,
            columnName = "labor_hours",
            type = "FieldTypeDouble",
            formdefinition = formDefinitionId,
            parent = parentAttribute,
            editable = true,
            editableInEditMode = true,
            visibility = true,
            mandatory = true,
            defaultValue = "1.0",
            length = 10L,
            version = 1L,
            weighting = 100.0
        )
        // The only definition set to multi-select here; its default is JSON array text with one
        // element rather than a bare value.
        val laborRates = AttributeDefinitionData(
            id = Sequence.nextValStr,
            aliasName = text(SharedRes.strings.rates),
            description = text(SharedRes.strings.rates),
            sortOrder = sortOrder++,
            active = true,
            columnName = "labor_rates",
            type = "FieldTypeString",
            formdefinition = formDefinitionId,
            referenceDataTable = "cw_labor_rates",
            parent = parentAttribute,
            editable = true,
            editableInEditMode = true,
            visibility = true,
            mandatory = false,
            allowMultiSelect = true,
            defaultValue = "[\"Regular\"]",
            length = 10L,
            version = 1L,
            weighting = 100.0
        )
        // This sets the config after construction, replacing any config passed to the constructor.
        laborRates.config = AttributeDefinitionData.Config()
        // Optional single-select string from cw_account with sort order 5.
        val laborAccount = AttributeDefinitionData(
            id = Sequence.nextValStr,
            aliasName = text(SharedRes.strings.account),
            description = text(SharedRes.strings.account),
            sortOrder = sortOrder++,
            active = true,
            columnName = "labor_account",
            type = "FieldTypeString",
            formdefinition = formDefinitionId,
            referenceDataTable = "cw_account",
            parent = parentAttribute,
            allowMultiSelect = false,
            editable = true,
            editableInEditMode = true,
            visibility = true,
            mandatory = false,
            length = 10L,
            version = 1L,
            weighting = 100.0
        )
        // As with the crew field, filter editing is turned off by replacing the config after
        // construction.
        laborAccount.config = AttributeDefinitionData.Config(isFilterEditable = false)
        // Mandatory date whose default is the literal text "now" rather than a computed date, with
        // length 255.
        val laborStartDate = AttributeDefinitionData(
            id = Sequence.nextValStr,
            aliasName = text(SharedRes.strings.start_date),
            description = text(SharedRes.strings.start_date),
            sortOrder = sortOrder++,
            active = true,
            columnName = "labor_start_date",
            type = "FieldTypeDate",
            formdefinition = formDefinitionId,
            parent = parentAttribute,
            editable = true,
            editableInEditMode = true,
            visibility = true,
            mandatory = true,
            defaultValue = "now",
            length = 255L,
            version = 1L,
            weighting = 100.0
        )
        // Optional finish date whose config names labor_start_date, the column of the start date
        // above, which ties the two fields together; its length is 30, not the 255 used by the
        // start date.
        val laborFinishDate = AttributeDefinitionData(
            id = Sequence.nextValStr,
            aliasName = text(SharedRes.strings.finish_date),
            description = text(SharedRes.strings.finish_date),
            config = AttributeDefinitionData.Config(startDateColumnName = "labor_start_date"),
            sortOrder = sortOrder++,
            active = true,
            columnName = "labor_finish_date",
            type = "FieldTypeDate",
            formdefinition = formDefinitionId,
            parent = parentAttribute,
            editable = true,
            editableInEditMode = true,
            visibility = true,
            mandatory = false,
            length = 30L,
            version = 1L,
            weighting = 100.0
        )
        // Optional free-text string with no reference table and sort order 8.
        val laborDescription = AttributeDefinitionData(
            id = Sequence.nextValStr,
            aliasName = text(SharedRes.strings.description),
            description = text(SharedRes.strings.description),
            sortOrder = sortOrder++,
            active = true,
            columnName = "labor_description",
            type = "FieldTypeString",
            formdefinition = formDefinitionId,
            parent = parentAttribute,
            editable = true,
            editableInEditMode = true,
            visibility = true,
            mandatory = false,
            length = 255L,
            version = 1L,
            weighting = 100.0
        )
        // One name serves as alias, description and column, so the status field gets no translated
        // label.
        val columnName = "_status"
        // Hidden field with sort order 9, created just before the asset field (10); its default is
        // the text of ChildAttributeStatus.ADDED, so a new row starts with that status.
        val costStatus = AttributeDefinitionData(
            id = Sequence.nextValStr,
            defaultValue = ChildAttributeStatus.ADDED.toString(),
            sortOrder = sortOrder++,
            aliasName = columnName,
            description = columnName,
            active = true,
            columnName = columnName,
            type = "FieldTypeString",
            formdefinition = formDefinitionId,
            parent = parentAttribute,
            editable = true,
            editableInEditMode = true,
            visibility = false,
            mandatory = false,
            length = 255L,
            version = 1L,
            weighting = 100.0
        )
        // This field is visible only for PELNETIX_WORKORDER sources, but it is returned and saved
        // for every source.
        val assets = AttributeDefinitionData(
            id = Sequence.nextValStr,
            aliasName = text(SharedRes.strings.entity),
            description = text(SharedRes.strings.entity),
            visibility = typeSource == PelnetixDomainItemSource.PELNETIX_WORKORDER,
            sortOrder = sortOrder++,
            config = AttributeDefinitionData.Config(relatedDomainItemAttributeColumnName = "assetToInspect",
                relatedDomainItemProperties = listOf("entityType", "entityUid"),
                displayTextTemplate = "#\${entityType} \${entityUid}",
                valueTemplate = "{\"entityType\":\"\${entityType}\",\"entityUid\":\"\${entityUid}\"}"),
            active = true,
            columnName = "labor_cost_asset",
            type = "CODED_VALUE",
            formdefinition = formDefinitionId,
            referenceDataTable = "domain_item_child_assets",
            parent = parentAttribute,
            allowMultiSelect = false,
            editable = true,
            editableInEditMode = true,
            mandatory = false,
            length = 255L,
            version = 1L,
            weighting = 100.0
        )

        // Return order does not follow sort order: crew through description carry 1 to 8, then the
        // asset field 10, the id 0 and the status 9. The asset field's templates escape the dollar
        // sign, so the strings keep literal ${entityType} and ${entityUid} placeholders that name
        // its two related properties.
        return listOf(
            laborCrew,
            laborEmployee,
            laborHours,
            laborRates,
            laborAccount,
            laborStartDate,
            laborFinishDate,
            laborDescription,
            assets,
            laborCostId,
            costStatus
        )
    }
}
