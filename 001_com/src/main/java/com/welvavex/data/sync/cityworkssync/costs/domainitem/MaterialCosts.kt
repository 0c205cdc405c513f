/*
 * Converts work order material costs into MaterialCostJson entries and stores them as JSON on a
 * DomainItem under cw_material_json. Each cost yields one entry in input order, with a cost asset
 * only when both entity fields are present.
 */
package com.welvavex.data.sync.cityworkssync.costs.domainitem

import com.welvavex.data.repository.attributedefinition.ChildAttributeStatus
import com.welvavex.data.repository.domainitem.DomainItemDataHelper
import com.welvavex.data.sync.cityworkssync.costs.CostAssetJson
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.WorkOrderMaterialCost
import com.welvavex.unity.api.model.MaterialCostJson
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import tables.DomainItem

/**
 * Replaces the whole "cw_material_json" value with this list, each entry stored as SYNCED with
 * crew 0. Unlike labor, account and description are copied without defaults, so they can be
 * null.
 */
fun DomainItem.setWorkOrderMaterialCost(materialCostList: List<WorkOrderMaterialCost>) {
    val materialCostJsonList = mutableListOf<MaterialCostJson>()
    // Null materialCostId becomes 0, null unitsRequired 0.0 and null transDate an empty string.
    // materialSid and entityUid are copied unchanged.
    materialCostList.forEach { cost ->
        val costAsset: CostAssetJson? = if (cost.entityType.isNullOrEmpty()) {
            null
        } else if (cost.entityUid.isNullOrEmpty()) {
            null
        } else {
            CostAssetJson(cost.entityType, cost.entityUid)
        }

        materialCostJsonList.add(
            MaterialCostJson(
                costId = cost.materialCostId ?: 0,
                crew = 0,
                materialId = cost.materialSid,
                account = cost.acctNum,
                transDate = cost.transDate ?: "",
                units = cost.unitsRequired ?: 0.0,
                description = cost.description,
                entityUid = cost.entityUid,
                costStatus = ChildAttributeStatus.SYNCED.toString(),
                materialCostAsset = costAsset,
                entityType = cost.entityType,
            )
        )
    }

    val json: JsonElement = Json.encodeToJsonElement(ListSerializer(MaterialCostJson.serializer()), materialCostJsonList)
    // Writes through setValueForKey on this item's values_json, a different helper from the set
    // call used by the labor functions.
    DomainItemDataHelper.setValueForKey("cw_material_json", json, this.values_json)
}
