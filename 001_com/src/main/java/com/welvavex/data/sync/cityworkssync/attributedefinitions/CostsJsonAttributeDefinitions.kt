/*
 * Builds the JSON-typed cost fields for a form: a labor field, an optional equipment field and a
 * material field. Each is an AttributeDefinitionData of type FieldTypeJson with its own id from
 * Sequence.getNextValStr, and its Config is assigned after construction. The equipment Config
 * lists the column names that EquipmentCostAttributeDefinitions creates as child attributes.
 */
package com.welvavex.data.sync.cityworkssync.attributedefinitions

import com.welvavex.data.Sequence
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text

object CostsJsonAttributeDefinitions {

    /**
     * Labor always comes first. The local sortOrder is post-incremented, so labor gets 0 and
     * equipment gets 1. With addEquipmentAttributes false, the list holds only labor at 0.
     */
    fun getELAttributeDefinitions(formDefinitionId: String, displayGroupId: String, addEquipmentAttributes: Boolean = true): List<AttributeDefinitionData> {
        val attributeList = mutableListOf<AttributeDefinitionData>()
        var sortOrder = 0L
        val adId = Sequence.getNextValStr()
        val laborAttributeDefinition = AttributeDefinitionData(true, text(SharedRes.strings.labor), false, displayGroupId, false, false, "cw_labor_json", null, null, null, text(SharedRes.strings.labor), null, true, true, formDefinitionId, adId, 10L, false, null, null, null, null, null, null, false, sortOrder++, false, false, "FieldTypeJson", "FieldTypeJson", 1L, true, 100.0, null, null)
        // Child field names for labor, placed in the same Config slot that
        // getMaterialAttributeDefinition fills from summaryDisplayFields.
        val config = listOf("labor_employee", "labor_start_date", "labor_finish_date", "labor_hours", "labor_account", "labor_description", "labor_cost_asset")
        laborAttributeDefinition.config = AttributeDefinitionData.Config(false, true, true, false, false, false, null, null, true, false, false, null, false, false, false, false, false, false, false, false, true, config, 0L, null, null, null, null, null, null, null, null, null, null, false, false, null, null, false, null, null, null, null, null, false, false, null, null, null, null, null, null, null)
        attributeList.add(laborAttributeDefinition)
        if (addEquipmentAttributes) {
            // This id is drawn only when the flag is set, so a labor-only call uses one Sequence
            // value instead of two.
            val adId2 = Sequence.getNextValStr()
            val equipmentAttributeDefinition = AttributeDefinitionData(true, text(SharedRes.strings.equipment), false, displayGroupId, false, false, "cw_equipment_json", null, null, null, text(SharedRes.strings.equipment), null, true, true, formDefinitionId, adId2, 10L, false, null, null, null, null, null, null, false, sortOrder++, false, false, "FieldTypeJson", "FieldTypeJson", 1L, true, 100.0, null, null)
            val config2 = listOf("equipment_equipment", "equipment_start_date", "equipment_finish_date", "equipment_hours", "equipment_units", "equipment_account", "equipment_cost_asset")
            equipmentAttributeDefinition.config = AttributeDefinitionData.Config(false, true, true, false, false, false, null, null, true, false, false, null, false, false, false, false, false, false, false, false, true, config2, 0L, null, null, null, null, null, null, null, null, null, null, false, false, null, null, false, null, null, null, null, null, false, false, null, null, null, null, null, null, null)
            attributeList.add(equipmentAttributeDefinition)
        }
        return attributeList
    }

    /**
     * Unlike the labor and equipment builders, the caller supplies both the sort position and the
     * visibility. The result is a one-element list, so it has the same List shape as
     * getELAttributeDefinitions.
     */
    fun getMaterialAttributeDefinition(formDefinitionId: String, displayGroupId: String, sortOrder: Int, isStoreroomLicensed: Boolean, visibility: Boolean, summaryDisplayFields: List<String>?, pageFields: Map<String, List<String>>?): List<AttributeDefinitionData> {
        val adId = Sequence.getNextValStr()
        val attributeDefinition = AttributeDefinitionData(true, text(SharedRes.strings.material), false, displayGroupId, false, false, "cw_material_json", null, null, null, text(SharedRes.strings.material), null, true, true, formDefinitionId, adId, 10L, false, null, null, null, null, null, null, false, sortOrder.toLong(), false, false, "FieldTypeJson", "FieldTypeJson", 1L, visibility, 100.0, null, null)
        // Both maps use the keys "1" and "2" to pair each material option with its button label:
        // "1" pairs assign-source with next, and "2" pairs add-material with add-material-cost.
        val materialTypes = mapOf("1" to text(SharedRes.strings.assign_material_source), "2" to text(SharedRes.strings.add_material))
        val buttonLabels = mapOf("1" to text(SharedRes.strings.next), "2" to text(SharedRes.strings.add_material_cost))
        // isStoreroomLicensed, materialTypes, pageFields and buttonLabels fill Config slots that
        // stay null or false in the labor and equipment configs. summaryDisplayFields and
        // pageFields may be null and are passed in as given.
        attributeDefinition.config = AttributeDefinitionData.Config(false, true, true, false, false, false, null, null, true, false, false, null, false, false, false, false, false, false, false, false, true, summaryDisplayFields, 0L, null, null, null, null, null, null, null, null, null, null, false, false, null, null, isStoreroomLicensed, materialTypes, pageFields, buttonLabels, null, null, false, false, null, null, null, null, null, null, null)
        return listOf(attributeDefinition)
    }
}
