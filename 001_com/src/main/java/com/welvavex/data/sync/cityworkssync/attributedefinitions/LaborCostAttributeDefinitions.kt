package com.welvavex.data.sync.cityworkssync.attributedefinitions

import com.welvavex.data.Sequence
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.attributedefinition.ChildAttributeStatus
import com.welvavex.data.sync.cityworkssync.PelnetixDomainItemSource
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text

internal object LaborCostAttributeDefinitions {
    /**
     * Each call consumes eleven new Sequence values. Calling it twice for the same parent yields a
     * second set of children with different ids.
     */
    fun getAttributeDefinitions(
        formDefinitionId: String,
        parentAttribute: AttributeDefinitionData,
        typeSource: PelnetixDomainItemSource
    ): List<AttributeDefinitionData> {
        // Ids and sort orders are assigned in creation order, which differs from the order of the returned list.
        var sortOrder = 0L

        // This definition is created first, so it gets sortOrder 0 and the first id, even though
        // it is returned second to last. It stays hidden, with "0" as its default.
        val laborCostId = AttributeDefinitionData(
            id = Sequence.nextValStr,
            title = text(SharedRes.strings.labor_cost_id),
            summary = text(SharedRes.strings.labor_cost_id),
            sortOrder = sortOrder++,
            isActive = true,
            name = "labor_cost_id",
            type = "FieldTypeInteger",
            formId = formDefinitionId,
            isEditable = true,
            isEnabled = true,
            isVisible = false,
            isRequired = false,
            defaultValue = "0",
            maxLength = 10L,
            version = 1L,
            width = 100.0,
            parentDefinition = parentAttribute
        )
        val laborCrew = AttributeDefinitionData(
            id = Sequence.nextValStr,
            title = text(SharedRes.strings.crew),
            summary = text(SharedRes.strings.crew),
            sortOrder = sortOrder++,
            isActive = true,
            name = "labor_crew",
            type = "FieldTypeInteger",
            formId = formDefinitionId,
            valueListId = "cw_labor_crew",
            parentDefinition = parentAttribute,
            isArray = false,
            isEditable = true,
            isEnabled = true,
            isVisible = true,
            isRequired = true,
            maxLength = 10L,
            version = 1L,
            width = 100.0
        )
        // The config is assigned after construction, so it replaces any config the constructor
        // might have set.
        laborCrew.config = AttributeDefinitionData.Config(
            colorCodingEnabled = false,
            filterEnabled = false
        )
        val laborEmployee = AttributeDefinitionData(
            id = Sequence.nextValStr,
            title = text(SharedRes.strings.employee),
            summary = text(SharedRes.strings.employee),
            sortOrder = sortOrder++,
            isActive = true,
            name = "labor_employee",
            type = "FieldTypeInteger",
            formId = formDefinitionId,
            valueListId = "cw_employee",
            parentDefinition = parentAttribute,
            isArray = false,
            isEditable = true,
            isEnabled = true,
            isVisible = true,
            isRequired = true,
            maxLength = 10L,
            version = 1L,
            width = 100.0
        )
        // "labor_cost_asset" must equal the name given to the assets definition below. Renaming
        // either one breaks this link.
        val laborHours = AttributeDefinitionData(
            id = Sequence.nextValStr,
            title = text(SharedRes.strings.hours),
            summary = text(SharedRes.strings.hours),
            sortOrder = sortOrder++,
            config = AttributeDefinitionData.Config(hiddenField = "labor_cost_asset", hiddenWhenFieldEmpty = true),
            isActive = true,
            name = "labor_hours",
            type = "FieldTypeDouble",
            formId = formDefinitionId,
            parentDefinition = parentAttribute,
            isEditable = true,
            isEnabled = true,
            isVisible = true,
            isRequired = true,
            defaultValue = "1.0",
            maxLength = 10L,
            version = 1L,
            width = 100.0
        )
        // This is an array field, so its default is a JSON array string holding one element rather
        // than a bare value.
        val laborRates = AttributeDefinitionData(
            id = Sequence.nextValStr,
            title = text(SharedRes.strings.rates),
            summary = text(SharedRes.strings.rates),
            sortOrder = sortOrder++,
            isActive = true,
            name = "labor_rates",
            type = "FieldTypeString",
            formId = formDefinitionId,
            valueListId = "cw_labor_rates",
            parentDefinition = parentAttribute,
            isEditable = true,
            isEnabled = true,
            isVisible = true,
            isRequired = false,
            isArray = true,
            defaultValue = "[\"Regular\"]",
            maxLength = 10L,
            version = 1L,
            width = 100.0
        )
        // This sets configObjectValue after construction. It is a separate property from the
        // config passed to the constructor or assigned to laborCrew.
        laborRates.configObjectValue = AttributeDefinitionData.Config(multiSelect = true, colorCodingEnabled = false)
        val laborAccount = AttributeDefinitionData(
            id = Sequence.nextValStr,
            title = text(SharedRes.strings.account),
            summary = text(SharedRes.strings.account),
            sortOrder = sortOrder++,
            isActive = true,
            name = "labor_account",
            type = "FieldTypeString",
            formId = formDefinitionId,
            valueListId = "cw_account",
            parentDefinition = parentAttribute,
            isArray = false,
            isEditable = true,
            isEnabled = true,
            isVisible = true,
            isRequired = false,
            maxLength = 10L,
            version = 1L,
            width = 100.0
        )
        laborAccount.configObjectValue = AttributeDefinitionData.Config(filterEnabled = false)
        // The "now" default is a keyword string, not a date value, and the type is FieldTypeDate.
        val laborStartDate = AttributeDefinitionData(
            id = Sequence.nextValStr,
            title = text(SharedRes.strings.start_date),
            summary = text(SharedRes.strings.start_date),
            sortOrder = sortOrder++,
            isActive = true,
            name = "labor_start_date",
            type = "FieldTypeDate",
            formId = formDefinitionId,
            parentDefinition = parentAttribute,
            isEditable = true,
            isEnabled = true,
            isVisible = true,
            isRequired = true,
            defaultValue = "now",
            maxLength = 255L,
            version = 1L,
            width = 100.0
        )
        // timeFrameEarlyDate names the start date field by its name string, so it must stay equal
        // to "labor_start_date".
        val laborFinishDate = AttributeDefinitionData(
            id = Sequence.nextValStr,
            title = text(SharedRes.strings.finish_date),
            summary = text(SharedRes.strings.finish_date),
            config = AttributeDefinitionData.Config(timeFrameEarlyDate = "labor_start_date"),
            sortOrder = sortOrder++,
            isActive = true,
            name = "labor_finish_date",
            type = "FieldTypeDate",
            formId = formDefinitionId,
            parentDefinition = parentAttribute,
            isEditable = true,
            isEnabled = true,
            isVisible = true,
            isRequired = false,
            maxLength = 30L,
            version = 1L,
            width = 100.0
        )
        val laborDescription = AttributeDefinitionData(
            id = Sequence.nextValStr,
            title = text(SharedRes.strings.description),
            summary = text(SharedRes.strings.description),
            sortOrder = sortOrder++,
            isActive = true,
            name = "labor_description",
            type = "FieldTypeString",
            formId = formDefinitionId,
            parentDefinition = parentAttribute,
            isEditable = true,
            isEnabled = true,
            isVisible = true,
            isRequired = false,
            maxLength = 255L,
            version = 1L,
            width = 100.0
        )
        // The same "_status" string is used as name, title and summary, so this hidden field shows
        // no localized label.
        val columnName = "_status"
        val costStatus = AttributeDefinitionData(
            id = Sequence.nextValStr,
            defaultValue = ChildAttributeStatus.ADDED.toString(),
            sortOrder = sortOrder++,
            title = columnName,
            summary = columnName,
            isActive = true,
            name = columnName,
            type = "FieldTypeString",
            formId = formDefinitionId,
            parentDefinition = parentAttribute,
            isEditable = true,
            isEnabled = true,
            isVisible = false,
            isRequired = false,
            maxLength = 255L,
            version = 1L,
            width = 100.0
        )
        // This field is visible only for PELNETIX_WORKORDER sources, but it is returned and saved
        // for every source.
        val assets = AttributeDefinitionData(
            id = Sequence.nextValStr,
            title = text(SharedRes.strings.entity),
            summary = text(SharedRes.strings.entity),
            isVisible = typeSource == PelnetixDomainItemSource.PELNETIX_WORKORDER,
            sortOrder = sortOrder++,
            config = AttributeDefinitionData.Config(assetsWithTypeConfigurationName = "assetToInspect",
                primaryKeyFieldNames = listOf("entityType", "entityUid"),
                concatenatedPrimaryKeyFormatString = "#\${entityType} \${entityUid}",
                primaryKeyFormatString = "{\"entityType\":\"\${entityType}\",\"entityUid\":\"\${entityUid}\"}"),
            isActive = true,
            name = "labor_cost_asset",
            type = "CODED_VALUE",
            formId = formDefinitionId,
            valueListId = "domain_item_child_assets",
            parentDefinition = parentAttribute,
            isArray = false,
            isEditable = true,
            isEnabled = true,
            isRequired = false,
            maxLength = 255L,
            version = 1L,
            width = 100.0
        )

        // The returned order differs from sortOrder: crew 1, employee 2, hours 3, rates 4, account
        // 5, start date 6, finish date 7, description 8, assets 10, cost id 0 and status 9. The
        // two hidden fields come last.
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
