/*
 * Extension functions that turn inspection, work order and request cost records into
 * EquipmentCostJson entries. Each encodes the list as a JSON array and stores it in the
 * DomainItem's values_json under cw_equipment_json. All three map the shared fields the same way
 * and mark each entry SYNCED. Only the work order version also fills equipmentTasks and
 * equipmentCostAsset.
 */
package com.welvavex.data.sync.cityworkssync.costs.domainitem

import com.welvavex.data.repository.domainitem.DomainItemDataHelper
import com.welvavex.data.sync.cityworkssync.costs.CostAssetJson
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.InspectionEquipmentCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.WorkOrderEquipmentCost
import com.welvavex.kmp.pelnetix.api.models.costs.request.RequestEquipmentCost
import com.welvavex.unity.api.model.EquipmentCostJson
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import tables.DomainItem

fun DomainItem.setInspectionEquipmentCosts(
    equipmentCostList: List<InspectionEquipmentCost>
) {
    // Null fields become 0, 0.0 or "" so every entry carries a value; crew is
    // always -1.
    val jsonList = equipmentCostList.map {
        EquipmentCostJson(
            costId = it.equipmentCostId ?: 0,
            crew = "-1".toInt(),//todo:move to common
            equipmentId = it.equipmentSid,
            operatorId = it.operatorId,
            hours = it.hoursRequired ?: 0.0,
            units = it.unitsRequired ?: 0.0,
            account = it.acctNum?: "",
            startDate = it.startDate?: "",
            finishDate = it.finishDate?: "",
            costStatus = "SYNCED", //todo:move to common
            entityUid = it.entityUid,
            entityType = it.entityType
        )
    }
    // Encodes with the element serializer given explicitly, producing a JsonElement array rather
    // than a string, which setValueForKey then receives.
    val jsonElement = Json.encodeToJsonElement(
        ListSerializer(EquipmentCostJson.serializer()),
        jsonList
    )
    // Writes into this item's values_json under the same key the other two functions use.
    DomainItemDataHelper.setValueForKey("cw_equipment_json", jsonElement, this.values_json)
}

/**
 * Same mapping as the inspection version, plus task and asset fields taken from the work order
 * cost.
 */
fun DomainItem.setWorkOrderEquipmentCosts(
    equipmentCostList: List<WorkOrderEquipmentCost>
) {
    val jsonList = equipmentCostList.map {
        // The task id goes through toInt and back to text, giving a one-element list, or null when
        // woTaskId is null. An asset is attached only when both entityType and entityUid are
        // non-empty, so a set type with an empty uid gives null.
        EquipmentCostJson(
            costId = it.equipmentCostId ?: 0,
            crew = "-1".toInt(),//todo:move to common
            equipmentId = it.equipmentSid,
            operatorId = it.operatorId,
            hours = it.hoursRequired ?: 0.0,
            units = it.unitsRequired ?: 0.0,
            account = it.acctNum?: "",
            startDate = it.startDate?: "",
            finishDate = it.finishDate?: "",
            costStatus = "SYNCED", //todo:move to common
            equipmentTasks = it.woTaskId?.let { taskId -> listOf(taskId.toInt().toString()) },
            equipmentCostAsset = if(!it.entityType.isNullOrEmpty() && !it.entityUid.isNullOrEmpty()) CostAssetJson(it.entityType, it.entityUid) else null,
            entityUid = it.entityUid,
            entityType = it.entityType
        )
    }
    val jsonElement = Json.encodeToJsonElement(
        ListSerializer(EquipmentCostJson.serializer()),
        jsonList
    )
    DomainItemDataHelper.setValueForKey("cw_equipment_json", jsonElement, this.values_json)
}

/**
 * Same mapping as the inspection version over RequestEquipmentCost records, with no task or asset
 * fields.
 */
fun DomainItem.setRequestEquipmentCosts(
    equipmentCostList: List<RequestEquipmentCost>
) {
    val jsonList = equipmentCostList.map {
        EquipmentCostJson(
            costId = it.equipmentCostId ?: 0,
            crew = "-1".toInt(),//todo:move to common
            equipmentId = it.equipmentSid,
            operatorId = it.operatorId,
            hours = it.hoursRequired ?: 0.0,
            units = it.unitsRequired ?: 0.0,
            account = it.acctNum?: "",
            startDate = it.startDate?: "",
            finishDate = it.finishDate?: "",
            costStatus = "SYNCED", //todo:move to common
            entityUid = it.entityUid,
            entityType = it.entityType,
        )
    }
    val jsonElement = Json.encodeToJsonElement(
        ListSerializer(EquipmentCostJson.serializer()),
        jsonList
    )
    // Empty input still writes an empty JSON array under the key.
    DomainItemDataHelper.setValueForKey("cw_equipment_json", jsonElement, this.values_json)
}
