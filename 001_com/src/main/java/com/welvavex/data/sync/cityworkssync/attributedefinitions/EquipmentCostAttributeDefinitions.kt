/*
 * Builds the ten child attribute definitions for one equipment cost entry under a parent
 * attribute. Every definition gets its own id from Sequence.getNextValStr, the same
 * formDefinitionId and a reference to parentAttribute. All of them share one sortOrder counter
 * that is post-incremented in declaration order. Some fields point at siblings by column name in
 * their Config: hours names equipment_cost_asset, and finish date names equipment_start_date.
 * typeSource is used only to decide whether the entity field is visible.
 */
package com.welvavex.data.sync.cityworkssync.attributedefinitions

import com.welvavex.data.Sequence
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.attributedefinition.ChildAttributeStatus
import com.welvavex.data.sync.cityworkssync.PelnetixDomainItemSource
import com.welvavex.kmp.util.invertSign
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text

object EquipmentCostAttributeDefinitions {

    fun getAttributeDefinitions(formDefinitionId: String, parentAttribute: AttributeDefinitionData, typeSource: PelnetixDomainItemSource): List<AttributeDefinitionData> {
        var sortOrder = 0L
        val adId = Sequence.getNextValStr()
        // Declared first, so it takes sortOrder 0. It defaults to "0" and is created hidden.
        val equipmentCostId = AttributeDefinitionData(true, text(SharedRes.strings.equipment_cost_id), false, null, false, false, "equipment_cost_id", null, "0", null, text(SharedRes.strings.equipment_cost_id), null, true, true, formDefinitionId, adId, 10L, false, null, null, parentAttribute, null, null, null, false, sortOrder++, false, false, "FieldTypeInteger", "FieldTypeInteger", 1L, false, 100.0, null, null)
        val adId2 = Sequence.getNextValStr()
        // Crew's Config is assigned after construction, while hours, account, finish date and the
        // entity field pass theirs to the constructor. Each call still creates a separate Config
        // instance per definition.
        val equipmentCrew = AttributeDefinitionData(true, text(SharedRes.strings.crew), false, null, false, false, "equipment_crew", null, null, null, text(SharedRes.strings.crew), null, true, true, formDefinitionId, adId2, 10L, true, null, null, parentAttribute, null, null, "cw_equipment_crew", false, sortOrder++, false, false, "FieldTypeInteger", "FieldTypeInteger", 1L, true, 100.0, null, null)
        equipmentCrew.config = AttributeDefinitionData.Config(false, false, false, false, false, false, null, null, false, false, false, null, false, false, false, false, false, false, false, false, true, null, 0L, null, null, null, null, null, null, null, null, null, null, false, false, null, null, false, null, null, null, null, null, false, false, null, null, null, null, null, null, null)
        val adId3 = Sequence.getNextValStr()
        val equipmentEquipment = AttributeDefinitionData(true, text(SharedRes.strings.equipment), false, null, false, false, "equipment_equipment", null, null, null, text(SharedRes.strings.equipment), null, true, true, formDefinitionId, adId3, 10L, true, null, null, parentAttribute, null, null, "cw_equipment", false, sortOrder++, false, false, "FieldTypeInteger", "FieldTypeInteger", 1L, true, 100.0, null, null)
        val adId4 = Sequence.getNextValStr()
        // The Config names the sibling column equipment_cost_asset, which is the entity field
        // declared last. The default value is the string "1.0".
        val equipmentHours = AttributeDefinitionData(true, text(SharedRes.strings.hours), false, null, false, false, "equipment_hours", AttributeDefinitionData.Config(false, false, false, false, false, false, null, null, false, false, false, "equipment_cost_asset", false, false, false, false, false, false, false, false, true, null, 0L, null, null, null, null, null, null, null, null, null, null, false, false, null, null, false, null, null, null, null, null, false, false, null, null, null, null, null, null, null), "1.0", null, text(SharedRes.strings.hours), null, true, true, formDefinitionId, adId4, 10L, true, null, null, parentAttribute, null, null, null, false, sortOrder++, false, false, "FieldTypeDouble", "FieldTypeDouble", 1L, true, 100.0, null, null)
        // Units uses a sign-inverted sequence id
        val adId5 = Sequence.getNextValStr().invertSign()
        // Units has no Config and takes the same "1.0" default as hours.
        val equipmentUnits = AttributeDefinitionData(true, text(SharedRes.strings.units), false, null, false, false, "equipment_units", null, "1.0", null, text(SharedRes.strings.units), null, true, true, formDefinitionId, adId5, 10L, true, null, null, parentAttribute, null, null, null, false, sortOrder++, false, false, "FieldTypeDouble", "FieldTypeDouble", 1L, true, 100.0, null, null)
        val adId6 = Sequence.getNextValStr()
        // Crew, equipment, account and the entity field carry a named source string (here
        // cw_account) in the slot two places after parentAttribute. Hours, units, the dates and
        // the status field leave that slot null.
        val equipmentAccount = AttributeDefinitionData(true, text(SharedRes.strings.account), false, null, false, false, "equipment_account", AttributeDefinitionData.Config(false, false, false, false, false, false, null, null, false, false, false, null, false, false, false, false, false, false, false, false, true, null, 0L, null, null, null, null, null, null, null, null, null, null, false, false, null, null, false, null, null, null, null, null, false, false, null, null, null, null, null, null, null), null, null, text(SharedRes.strings.account), null, true, true, formDefinitionId, adId6, 10L, false, null, null, parentAttribute, null, null, "cw_account", false, sortOrder++, false, false, "FieldTypeString", "FieldTypeString", 1L, true, 100.0, null, null)
        val adId7 = Sequence.getNextValStr()
        // The default is the literal string "now". No time is computed here.
        val equipmentStartDate = AttributeDefinitionData(true, text(SharedRes.strings.start_date), false, null, false, false, "equipment_start_date", null, "now", null, text(SharedRes.strings.start_date), null, true, true, formDefinitionId, adId7, 30L, true, null, null, parentAttribute, null, null, null, false, sortOrder++, false, false, "FieldTypeDate", "FieldTypeDate", 1L, true, 100.0, null, null)
        val adId8 = Sequence.getNextValStr()
        // Finish date has no default, and its Config names equipment_start_date, tying it to the
        // start field built just above.
        val equipmentFinishDate = AttributeDefinitionData(true, text(SharedRes.strings.finish_date), false, null, false, false, "equipment_finish_date", AttributeDefinitionData.Config(false, false, false, false, false, false, null, null, false, false, false, null, false, false, false, false, false, false, false, false, true, null, 0L, null, null, null, "equipment_start_date", null, null, null, null, null, null, false, false, null, null, false, null, null, null, null, null, false, false, null, null, null, null, null, null, null), null, null, text(SharedRes.strings.finish_date), null, true, true, formDefinitionId, adId8, 30L, false, null, null, parentAttribute, null, null, null, false, sortOrder++, false, false, "FieldTypeDate", "FieldTypeDate", 1L, true, 100.0, null, null)
        val adId9 = Sequence.getNextValStr()
        // A hidden field whose column name and both labels are the literal "_status" rather than
        // localized text. Its default is the string form of ChildAttributeStatus.ADDED, so a
        // freshly built entry starts with that value.
        val costStatus = AttributeDefinitionData(true, "_status", false, null, false, false, "_status", null, ChildAttributeStatus.ADDED.toString(), null, "_status", null, true, true, formDefinitionId, adId9, 30L, true, null, null, parentAttribute, null, null, null, false, sortOrder++, false, false, "FieldTypeString", "FieldTypeString", 1L, false, 100.0, null, null)
        val adId10 = Sequence.getNextValStr()
        // The \$ escapes keep ${entityType} and ${entityUid} as literal placeholders instead of
        // Kotlin interpolation. Filled with entityType "A" and entityUid "42", the templates would
        // read "#A 42" and {"entityType":"A","entityUid":"42"}. The field is visible only when
        // typeSource is PELNETIX_WORKORDER.
        val assets = AttributeDefinitionData(true, text(SharedRes.strings.entity), false, null, false, false, "equipment_cost_asset", AttributeDefinitionData.Config(false, false, false, false, false, false, null, null, false, false, false, null, false, false, false, false, false, false, false, false, true, null, 0L, null, null, null, null, null, null, "assetToInspect", listOf("entityType", "entityUid"), "#\${entityType} \${entityUid}", "{\"entityType\":\"\${entityType}\",\"entityUid\":\"\${entityUid}\"}", false, false, null, null, false, null, null, null, null, null, false, false, null, null, null, null, null, null, null), null, null, text(SharedRes.strings.entity), null, true, true, formDefinitionId, adId10, 255L, false, null, null, parentAttribute, null, null, "domain_item_child_assets", false, sortOrder++, false, false, "CODED_VALUE", "CODED_VALUE", 1L, typeSource == PelnetixDomainItemSource.PELNETIX_WORKORDER, 100.0, null, null)
        // List order differs from sortOrder. For example, equipment_cost_id has sortOrder 0 but
        // sits at index 7, and _status has sortOrder 8 at index 8. Crew, with sortOrder 1, comes
        // first. equipment_cost_id and _status are hidden, the entity field follows typeSource,
        // and the other seven are visible.
        return listOf(equipmentCrew, equipmentEquipment, equipmentHours, equipmentUnits, equipmentAccount, equipmentStartDate, equipmentFinishDate, equipmentCostId, costStatus, assets)
    }
}
