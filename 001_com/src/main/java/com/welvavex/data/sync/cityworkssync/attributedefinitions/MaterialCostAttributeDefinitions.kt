/*
 * Builds the fixed set of child attribute definitions that describe one material cost row, all
 * tied to a caller-supplied parent attribute and form definition. A single function creates each
 * definition with the same active, editable, version and weighting values. It numbers most of them
 * from a running sort counter and switches their visibility by storeroom licensing and by the
 * domain item source. It returns them together as one list. Several definitions get their config
 * by assignment after construction rather than as a constructor argument.
 */
package com.welvavex.data.sync.cityworkssync.attributedefinitions

import com.welvavex.data.Sequence
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.attributedefinition.ChildAttributeStatus
import com.welvavex.data.sync.cityworkssync.PelnetixDomainItemSource
import com.welvavex.kmp.util.invertSign
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text

/**
 * Stateless holder: nothing is kept between calls, and every call constructs a fresh set of
 * AttributeDefinitionData objects with new ids.
 */
object MaterialCostAttributeDefinitions {

    /**
     * The licensing flag works as a switch between two field sets. When it is true, the storeroom
     * and storeroom stock list fields are visible and the asset field carries an info message.
     * When it is false, the crew and material fields are visible instead. Every id comes from
     * Sequence.nextValStr except the units field, which passes Sequence.nextVal through invertSign
     * before turning it into a string.
     */
    fun getAttributeDefinitions(
        formDefinition: String,
        parentAttribute: AttributeDefinitionData,
        typeSource: PelnetixDomainItemSource,
        isStoreroomLicensed: Boolean,
    ): List<AttributeDefinitionData> {
        // The running counter gives sortOrder values in construction order: cost id 0, crew 1,
        // storeroom stock list 2, storeroom 3, account 4, material 5, date 6, units 7, status 8,
        // asset 9. The hidden stock items field is set to 0 by hand, so it shares 0 with the cost
        // id.
        var index = 0L

        // Material Cost Id Attribute
        val costAttribute = AttributeDefinitionData(
            active = true,
            aliasName = text(SharedRes.strings.material_cost_id),
            columnName = "material_cost_id",
            defaultValue = "0",
            description = text(SharedRes.strings.material_cost_id),
            editable = true,
            editableInEditMode = true,
            formdefinition = formDefinition,
            id = Sequence.nextValStr,
            length = 10L,
            mandatory = false,
            parent = parentAttribute,
            sortOrder = index++,
            type = "FieldTypeInteger",
            version = 1L,
            visibility = false,
            weighting = 100.0
        )

        // Material Storeroom Stock Items Id Attribute (Do not show in UI)
        // Its order is fixed at 0 and does not advance the running index.
        val materialStockItemsAttribute = AttributeDefinitionData(
            active = true,
            aliasName = text(SharedRes.strings.storeroom_stock_invisible),
            allowMultiSelect = false,
            columnName = "material_storeroom_invisible",
            description = text(SharedRes.strings.storeroom_stock_invisible),
            editable = true,
            editableInEditMode = true,
            formdefinition = formDefinition,
            id = Sequence.nextValStr,
            length = 10L,
            mandatory = true,
            parent = parentAttribute,
            referenceDataTable = null,
            sortOrder = 0L,
            type = "FieldTypeStockItems",
            version = 1L,
            visibility = false,
            weighting = 100.0
        )
        // Config is a mutable property here, so an empty default Config is attached after
        // construction. The account field gets the same default Config through the constructor
        // instead.
        materialStockItemsAttribute.config = AttributeDefinitionData.Config()

        // Crew Id Attribute
        val crewAttribute = AttributeDefinitionData(
            active = true,
            aliasName = text(SharedRes.strings.crew),
            allowMultiSelect = false,
            columnName = "material_crew",
            description = text(SharedRes.strings.crew),
            editable = true,
            editableInEditMode = true,
            formdefinition = formDefinition,
            id = Sequence.nextValStr,
            length = 10L,
            mandatory = true,
            parent = parentAttribute,
            referenceDataTable = "cw_material_crew",
            sortOrder = index++,
            type = "FieldTypeInteger",
            version = 1L,
            visibility = !isStoreroomLicensed,
            weighting = 100.0
        )
        // Crew and storeroom are the only two definitions whose config sets
        // isOverrideChildMultiSelectValue to false. Both also pass allowMultiSelect as false.
        crewAttribute.config = AttributeDefinitionData.Config(
            isOverrideChildMultiSelectValue = false
        )

        // Material Storeroom Stock Id Attribute
        val materialStoreRoomAttribute = AttributeDefinitionData(
            active = true,
            aliasName = text(SharedRes.strings.storeroom),
            allowMultiSelect = false,
            columnName = "material_storeroom_stock",
            description = text(SharedRes.strings.storeroom),
            editable = true,
            editableInEditMode = true,
            formdefinition = formDefinition,
            id = Sequence.nextValStr,
            length = 10L,
            mandatory = true,
            parent = parentAttribute,
            referenceDataTable = "cw_material",
            sortOrder = index++,
            type = "FieldTypeStockItemList",
            version = 1L,
            visibility = isStoreroomLicensed,
            weighting = 100.0
        )
        // Like the hidden stock items field, the storeroom stock list gets only a default Config.
        // It is visible exactly when the storeroom is licensed, opposite to the crew field above.
        materialStoreRoomAttribute.config = AttributeDefinitionData.Config()

        // Storeroom Id Attribute
        val storeRoomAttribute = AttributeDefinitionData(
            active = true,
            aliasName = text(SharedRes.strings.storeroom),
            allowMultiSelect = false,
            columnName = "material_storeroom",
            description = text(SharedRes.strings.storeroom),
            editable = true,
            editableInEditMode = true,
            formdefinition = formDefinition,
            id = Sequence.nextValStr,
            length = 10L,
            mandatory = true,
            parent = parentAttribute,
            referenceDataTable = "cw_crew_storeroom",
            sortOrder = index++,
            type = "FieldTypeString",
            version = 1L,
            visibility = isStoreroomLicensed,
            weighting = 100.0
        )
        // The storeroom field mirrors the crew config but uses the storeroom lookup table. Its
        // visibility follows the licensing flag directly, not its negation.
        storeRoomAttribute.config = AttributeDefinitionData.Config(
            isOverrideChildMultiSelectValue = false
        )

        // Account Id Attribute
        val acctAttribute = AttributeDefinitionData(
            active = true,
            aliasName = text(SharedRes.strings.account),
            allowMultiSelect = false,
            columnName = "material_account",
            config = AttributeDefinitionData.Config(),
            description = text(SharedRes.strings.account),
            editable = true,
            editableInEditMode = true,
            formdefinition = formDefinition,
            id = Sequence.nextValStr,
            length = 10L,
            mandatory = false,
            parent = parentAttribute,
            referenceDataTable = "cw_account",
            sortOrder = index++,
            type = "FieldTypeString",
            version = 1L,
            visibility = true,
            weighting = 100.0
        )

        // Material Id Attribute
        val materialAttribute = AttributeDefinitionData(
            active = true,
            aliasName = text(SharedRes.strings.material),
            allowMultiSelect = false,
            columnName = "material_material",
            description = text(SharedRes.strings.material),
            editable = true,
            editableInEditMode = true,
            formdefinition = formDefinition,
            id = Sequence.nextValStr,
            length = 10L,
            mandatory = true,
            parent = parentAttribute,
            referenceDataTable = "cw_material",
            sortOrder = index++,
            type = "FieldTypeInteger",
            version = 1L,
            visibility = !isStoreroomLicensed,
            weighting = 100.0
        )

        // Date Attribute
        val dateAttribute = AttributeDefinitionData(
            active = true,
            aliasName = text(SharedRes.strings.date),
            columnName = "material_date",
            defaultValue = "now",
            description = text(SharedRes.strings.date),
            editable = true,
            editableInEditMode = true,
            formdefinition = formDefinition,
            id = Sequence.nextValStr,
            length = 30L,
            mandatory = true,
            parent = parentAttribute,
            sortOrder = index++,
            type = "FieldTypeDate",
            version = 1L,
            visibility = true,
            weighting = 100.0
        )

        // UnitsUsed Attribute
        val unitsAttribute = AttributeDefinitionData(
            active = true,
            aliasName = text(SharedRes.strings.units),
            columnName = "material_units",
            defaultValue = "1.0",
            description = text(SharedRes.strings.units),
            editable = true,
            editableInEditMode = true,
            formdefinition = formDefinition,
            id = invertSign(Sequence.nextVal).toString(),
            length = 10L,
            mandatory = true,
            parent = parentAttribute,
            sortOrder = index++,
            type = "FieldTypeDouble",
            version = 1L,
            visibility = true,
            weighting = 100.0
        )

        // Status of the child cost row
        val columnName = "_status"
        // Unlike the other fields, the status column name is reused as its alias and description,
        // so no localized text is looked up. Each new row defaults to the ADDED status string, and
        // the field is never shown.
        val statusAttribute = AttributeDefinitionData(
            active = true,
            aliasName = columnName,
            columnName = columnName,
            defaultValue = ChildAttributeStatus.ADDED.toString(),
            description = columnName,
            editable = true,
            editableInEditMode = true,
            formdefinition = formDefinition,
            id = Sequence.nextValStr,
            length = 30L,
            mandatory = true,
            parent = parentAttribute,
            sortOrder = index++,
            type = "FieldTypeString",
            version = 1L,
            visibility = false,
            weighting = 100.0
        )

        // The alias text uses the asset string, while the description uses the entity string. The
        // escaped dollar signs leave the placeholders as literal text rather than Kotlin
        // interpolations. For example, displayTextTemplate holds the characters #${entityType}
        // ${entityUid}, and valueTemplate holds a JSON object whose two values are those
        // placeholders. The field is visible only when typeSource is PELNETIX_WORKORDER.
        // fieldInfoMessage is null unless the storeroom is licensed.
        val assetAttribute = AttributeDefinitionData(
            active = true,
            aliasName = text(SharedRes.strings.asset),
            allowMultiSelect = false,
            columnName = "material_cost_asset",
            description = text(SharedRes.strings.entity),
            editable = true,
            editableInEditMode = true,
            formdefinition = formDefinition,
            id = Sequence.nextValStr,
            length = 255L,
            mandatory = false,
            parent = parentAttribute,
            referenceDataTable = "domain_item_child_assets",
            sortOrder = index++,
            config = AttributeDefinitionData.Config(
                relatedDomainItemAttributeColumnName = "assetToInspect",
                relatedDomainItemProperties = listOf("entityType", "entityUid"),
                displayTextTemplate = "#\${entityType} \${entityUid}",
                valueTemplate = """{"entityType":"${'$'}{entityType}","entityUid":"${'$'}{entityUid}"}""",
                fieldInfoMessage = if (isStoreroomLicensed) text(SharedRes.strings.splittable_material_info) else null,
            ),
            type = "FieldTypeString",
            version = 1L,
            visibility = typeSource == PelnetixDomainItemSource.PELNETIX_WORKORDER,
            weighting = 100.0
        )

        // List position does not follow sortOrder. For example, the account field has sortOrder 4
        // but sits eighth, and units has 7 but sits seventh. The storeroom field, with 3, comes
        // before the stock list field, with 2. Code that orders the fields must read sortOrder
        // rather than the list index.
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
