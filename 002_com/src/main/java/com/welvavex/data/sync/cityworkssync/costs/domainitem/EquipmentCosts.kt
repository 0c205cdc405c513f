/*
 * Converts equipment cost records from three API model types into EquipmentCostJson entries and
 * writes them, encoded as one JSON array, into a DomainItem under the key cw_equipment_json. Each
 * extension walks its list in order and builds one entry per record, keeping duplicates as
 * separate entries. Only after the loop does it hand the whole array, together with the item's
 * values_json, to DomainItemDataHelper. An empty input list therefore still produces an empty
 * array. The three functions map the shared fields the same way; only the work order version also
 * attaches a cost asset built from the record's entity type and uid.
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

/**
 * Inspection costs carry their entity uid and type onto each entry but never get a cost asset.
 */
fun DomainItem.setInspectionEquipmentCosts(equipmentCostList: List<InspectionEquipmentCost>) {
    val equipmentCostJsonList: ArrayList<EquipmentCostJson> = arrayListOf()
    for (equipmentCost in equipmentCostList) {
        // A null id, hours or units becomes 0, and a null account or date becomes an empty string.
        // crew is always -1 and status is always SYNCED.
        val json = EquipmentCostJson(
            costId = equipmentCost.equipmentCostId ?: 0,
            crew = "-1".toInt(),
            equipmentId = equipmentCost.equipmentSid,
            hours = equipmentCost.hoursRequired ?: 0.0,
            units = equipmentCost.unitsRequired ?: 0.0,
            account = equipmentCost.acctNum ?: "",
            startDate = equipmentCost.startDate ?: "",
            finishDate = equipmentCost.finishDate ?: "",
            costStatus = "SYNCED",
            entityUid = equipmentCost.entityUid,
            entityType = equipmentCost.entityType
        )
        equipmentCostJsonList.add(json)
    }

    // ListSerializer with the EquipmentCostJson serializer turns the list into a JsonArray of
    // objects, which is passed with this item's values_json to the helper under cw_equipment_json.
    DomainItemDataHelper.setValueForKey("cw_equipment_json", Json.encodeToJsonElement(ListSerializer(EquipmentCostJson.serializer()), equipmentCostJsonList), this.values_json)
}

fun DomainItem.setRequestEquipmentCosts(equipmentCostList: List<RequestEquipmentCost>) {
    val equipmentCostJsonList: ArrayList<EquipmentCostJson> = arrayListOf()
    for (equipmentCost in equipmentCostList) {
        // Field for field this matches the inspection mapping, with the same defaults, fixed crew
        // and SYNCED status; request costs also get no cost asset.
        val json = EquipmentCostJson(
            costId = equipmentCost.equipmentCostId ?: 0,
            crew = "-1".toInt(),
            equipmentId = equipmentCost.equipmentSid,
            hours = equipmentCost.hoursRequired ?: 0.0,
            units = equipmentCost.unitsRequired ?: 0.0,
            account = equipmentCost.acctNum ?: "",
            startDate = equipmentCost.startDate ?: "",
            finishDate = equipmentCost.finishDate ?: "",
            costStatus = "SYNCED",
            entityUid = equipmentCost.entityUid,
            entityType = equipmentCost.entityType
        )
        equipmentCostJsonList.add(json)
    }

    DomainItemDataHelper.setValueForKey("cw_equipment_json", Json.encodeToJsonElement(ListSerializer(EquipmentCostJson.serializer()), equipmentCostJsonList), this.values_json)
}

fun DomainItem.setWorkOrderEquipmentCosts(equipmentCostList: List<WorkOrderEquipmentCost>) {
    val equipmentCostJsonList: ArrayList<EquipmentCostJson> = arrayListOf()
    for (equipmentCost in equipmentCostList) {
        // An asset is made only when entityType and entityUid are both non-null and non-empty. For
        // example, a type of X with an empty uid gives a null asset, while the entry still copies
        // both raw values into entityUid and entityType.
        val costAsset: CostAssetJson? =
            if (!equipmentCost.entityType.isNullOrEmpty() && !equipmentCost.entityUid.isNullOrEmpty()) {
                CostAssetJson(
                    equipmentCost.entityType,
                    equipmentCost.entityUid
                )
            } else {
                null
            }
        val json = EquipmentCostJson(
            costId = equipmentCost.equipmentCostId ?: 0,
            crew = "-1".toInt(),
            equipmentId = equipmentCost.equipmentSid,
            hours = equipmentCost.hoursRequired ?: 0.0,
            units = equipmentCost.unitsRequired ?: 0.0,
            account = equipmentCost.acctNum ?: "",
            startDate = equipmentCost.startDate ?: "",
            finishDate = equipmentCost.finishDate ?: "",
            costStatus = "SYNCED",
            entityUid = equipmentCost.entityUid,
            entityType = equipmentCost.entityType,
            equipmentCostAsset = costAsset
        )
        equipmentCostJsonList.add(json)
    }

    // The same key as the other two functions is written, so whichever of them runs last decides
    // what is passed to the helper for this item.
    DomainItemDataHelper.setValueForKey("cw_equipment_json", Json.encodeToJsonElement(ListSerializer(EquipmentCostJson.serializer()), equipmentCostJsonList), this.values_json)
}
