package com.welvavex.data.sync.cityworkssync.attributedefinitions

import com.welvavex.data.Sequence
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.attributedefinition.ChildAttributeStatus
import com.welvavex.data.sync.cityworkssync.PelnetixDomainItemSource
import com.welvavex.kmp.util.invertSign
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text

/**
 * Fixed set of attribute definitions for material cost child rows. Date defaults to "now", units
 * to "1.0" and the cost id to "0".
 */
object MaterialCostAttributeDefinitions {

    /**
     * Builds the child cost columns under parentAttribute for one form. isStoreroomLicensed makes
     * crew and material editable or makes the storeroom fields editable, never both sets. Each
     * attribute draws its own id from Sequence when it is constructed.
     */
    fun getAttributeDefinitions(
        formDefinition: String,
        parentAttribute: AttributeDefinitionData,
        typeSource: PelnetixDomainItemSource,
        isStoreroomLicensed: Boolean,
    ): List<AttributeDefinitionData> {
        // Running display order. Cost takes 0, crew 1, storeroom stock list 2, storeroom 3,
        // account 4, material 5, date 6, units 7, status 8 and asset 9. The hidden stock items
        // field also holds 0.
        var index = 0L

        // Material Cost Id Attribute
        val costAttribute = AttributeDefinitionData(
            isActive = true,
            label = text(SharedRes.strings.material_cost_id),
            alias = "material_cost_id",
            defaultValue = "0",
            name = text(SharedRes.strings.material_cost_id),
            isSearchable = true,
            isSortable = true,
            formDefId = formDefinition,
            id = Sequence.nextValStr,
            maxLength = 10L,
            isRequired = false,
            parentAttributeId = parentAttribute,
            order = index++,
            fieldType = "FieldTypeInteger",
            columnSpan = 1L,
            isEditable = false,
            widthPercent = 100.0
        )

        // Material Storeroom Stock Items Id Attribute (Do not show in UI)
        // Its order is fixed at 0 and does not advance the running index.
        val materialStockItemsAttribute = AttributeDefinitionData(
            isActive = true,
            label = text(SharedRes.strings.storeroom_stock_invisible),
            isUnique = false,
            alias = "material_storeroom_invisible",
            name = text(SharedRes.strings.storeroom_stock_invisible),
            isSearchable = true,
            isSortable = true,
            formDefId = formDefinition,
            id = Sequence.nextValStr,
            maxLength = 10L,
            isRequired = true,
            parentAttributeId = parentAttribute,
            externalSyncName = null,
            order = 0L,
            fieldType = "FieldTypeStockItems",
            columnSpan = 1L,
            isEditable = false,
            widthPercent = 100.0
        )
        // The config is assigned after construction, so any config from the constructor is
        // replaced. Only isHidden is set here.
        materialStockItemsAttribute.config = AttributeDefinitionData.Config(isHidden = true)

        // Crew Id Attribute
        val crewAttribute = AttributeDefinitionData(
            isActive = true,
            label = text(SharedRes.strings.crew),
            isUnique = false,
            alias = "material_crew",
            name = text(SharedRes.strings.crew),
            isSearchable = true,
            isSortable = true,
            formDefId = formDefinition,
            id = Sequence.nextValStr,
            maxLength = 10L,
            isRequired = true,
            parentAttributeId = parentAttribute,
            externalSyncName = "cw_material_crew",
            order = index++,
            fieldType = "FieldTypeInteger",
            columnSpan = 1L,
            isEditable = !isStoreroomLicensed,
            widthPercent = 100.0
        )
        // Crew takes one value and cannot be split. It is editable only without a storeroom
        // license.
        crewAttribute.config = AttributeDefinitionData.Config(
            isSplittable = false,
            isMultiSelect = false
        )

        // Material Storeroom Stock Id Attribute
        val materialStoreRoomAttribute = AttributeDefinitionData(
            isActive = true,
            label = text(SharedRes.strings.storeroom),
            isUnique = false,
            alias = "material_storeroom_stock",
            name = text(SharedRes.strings.storeroom),
            isSearchable = true,
            isSortable = true,
            formDefId = formDefinition,
            id = Sequence.nextValStr,
            maxLength = 10L,
            isRequired = true,
            parentAttributeId = parentAttribute,
            externalSyncName = "cw_material",
            order = index++,
            fieldType = "FieldTypeStockItemList",
            columnSpan = 1L,
            isEditable = isStoreroomLicensed,
            widthPercent = 100.0
        )
        // The storeroom stock list and the material field share the sync name "cw_material". The
        // license flag gives them opposite editability, and a selection is required only when
        // licensed.
        materialStoreRoomAttribute.config = AttributeDefinitionData.Config(
            isSplittable = false,
            requiresSelection = isStoreroomLicensed
        )

        // Storeroom Id Attribute
        val storeRoomAttribute = AttributeDefinitionData(
            isActive = true,
            label = text(SharedRes.strings.storeroom),
            isUnique = false,
            alias = "material_storeroom",
            name = text(SharedRes.strings.storeroom),
            isSearchable = true,
            isSortable = true,
            formDefId = formDefinition,
            id = Sequence.nextValStr,
            maxLength = 10L,
            isRequired = true,
            parentAttributeId = parentAttribute,
            externalSyncName = "cw_crew_storeroom",
            order = index++,
            fieldType = "FieldTypeString",
            columnSpan = 1L,
            isEditable = isStoreroomLicensed,
            widthPercent = 100.0
        )
        // Storeroom takes one value, cannot be split, and is editable only with a storeroom
        // license.
        storeRoomAttribute.config = AttributeDefinitionData.Config(
            isSplittable = false,
            isMultiSelect = false
        )

        // Account Id Attribute
        val acctAttribute = AttributeDefinitionData(
            isActive = true,
            label = text(SharedRes.strings.account),
            isUnique = false,
            alias = "material_account",
            config = AttributeDefinitionData.Config(
                isSplittable = false
            ),
            name = text(SharedRes.strings.account),
            isSearchable = true,
            isSortable = true,
            formDefId = formDefinition,
            id = Sequence.nextValStr,
            maxLength = 10L,
            isRequired = false,
            parentAttributeId = parentAttribute,
            externalSyncName = "cw_account",
            order = index++,
            fieldType = "FieldTypeString",
            columnSpan = 1L,
            isEditable = true,
            widthPercent = 100.0
        )

        // Material Id Attribute
        val materialAttribute = AttributeDefinitionData(
            isActive = true,
            label = text(SharedRes.strings.material),
            isUnique = false,
            alias = "material_material",
            name = text(SharedRes.strings.material),
            isSearchable = true,
            isSortable = true,
            formDefId = formDefinition,
            id = Sequence.nextValStr,
            maxLength = 10L,
            isRequired = true,
            parentAttributeId = parentAttribute,
            externalSyncName = "cw_material",
            order = index++,
            fieldType = "FieldTypeInteger",
            columnSpan = 1L,
            isEditable = !isStoreroomLicensed,
            widthPercent = 100.0
        )

        // Date Attribute
        val dateAttribute = AttributeDefinitionData(
            isActive = true,
            label = text(SharedRes.strings.date),
            alias = "material_date",
            defaultValue = "now",
            name = text(SharedRes.strings.date),
            isSearchable = true,
            isSortable = true,
            formDefId = formDefinition,
            id = Sequence.nextValStr,
            maxLength = 30L,
            isRequired = true,
            parentAttributeId = parentAttribute,
            order = index++,
            fieldType = "FieldTypeDate",
            columnSpan = 1L,
            isEditable = true,
            widthPercent = 100.0
        )

        // UnitsUsed Attribute
        val unitsAttribute = AttributeDefinitionData(
            isActive = true,
            label = text(SharedRes.strings.units),
            alias = "material_units",
            defaultValue = "1.0",
            name = text(SharedRes.strings.units),
            isSearchable = true,
            isSortable = true,
            formDefId = formDefinition,
            id = Sequence.nextVal.invertSign().toString(),
            maxLength = 10L,
            isRequired = true,
            parentAttributeId = parentAttribute,
            order = index++,
            fieldType = "FieldTypeDouble",
            columnSpan = 1L,
            isEditable = true,
            widthPercent = 100.0
        )

        // Status of the child cost row
        val columnName = "_status"
        // Every new row starts as ADDED. The label, alias and name all use the literal "_status"
        // rather than a localized string, and the field is not editable.
        val statusAttribute = AttributeDefinitionData(
            isActive = true,
            label = columnName,
            alias = columnName,
            defaultValue = ChildAttributeStatus.ADDED.toString(),
            name = columnName,
            isSearchable = true,
            isSortable = true,
            formDefId = formDefinition,
            id = Sequence.nextValStr,
            maxLength = 30L,
            isRequired = true,
            parentAttributeId = parentAttribute,
            order = index++,
            fieldType = "FieldTypeString",
            columnSpan = 1L,
            isEditable = false,
            widthPercent = 100.0
        )

        // The \$ escapes and the ${'$'} in the raw string keep the placeholders literal, so the
        // label is stored as "#${entityType} ${entityUid}" and the JSON as
        // {"entityType":"${entityType}","entityUid":"${entityUid}"}. Only a work order source
        // makes this editable; splitting and the info message appear only with a storeroom
        // license.
        val assetAttribute = AttributeDefinitionData(
            isActive = true,
            label = text(SharedRes.strings.asset),
            isUnique = false,
            alias = "material_cost_asset",
            name = text(SharedRes.strings.entity),
            isSearchable = true,
            isSortable = true,
            formDefId = formDefinition,
            id = Sequence.nextValStr,
            maxLength = 255L,
            isRequired = false,
            parentAttributeId = parentAttribute,
            externalSyncName = "domain_item_child_assets",
            order = index++,
            config = AttributeDefinitionData.Config(
                isSplittable = isStoreroomLicensed,
                childrenEntityType = "assetToInspect",
                keys = listOf("entityType", "entityUid"),
                defaultSearchResultLabel = "#\${entityType} \${entityUid}",
                defaultSearchFetchJson = """{"entityType":"${'$'}{entityType}","entityUid":"${'$'}{entityUid}"}""",
                infoMessage = if (isStoreroomLicensed) text(SharedRes.strings.splittable_material_info) else null,
            ),
            fieldType = "FieldTypeString",
            columnSpan = 1L,
            isEditable = typeSource == PelnetixDomainItemSource.PELNETIX_WORKORDER,
            widthPercent = 100.0
        )

        // List position differs from the order values: the storeroom (order 3) comes before the
        // storeroom stock list (order 2), and the stock items field (order 0) comes after both.
        // The order values follow declaration order, because index++ runs as each attribute is
        // built. Moving an entry here leaves its order value unchanged.
        return listOf(
            costAttribute,
            crewAttribute,
            storeRoomAttribute,
            materialStoreRoomAttribute,
            materialStockItemsAttribute,
            materialAttribute,
            unitsAttribute,
            acctAttribute,
            dateAttribute,
            statusAttribute,
            assetAttribute,
        )
    }
}
