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
 * syncId 0. Unlike labor, acctNum and description are copied without defaults, so they can be
 * null.
 */
fun DomainItem.setWorkOrderMaterialCost(materialCostList: List<WorkOrderMaterialCost>) {
    val materialCostJsonList = mutableListOf<MaterialCostJson>()
    // A cost asset is attached only when both entityType and entityUid are non-empty.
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
                materialCostSid = cost.materialCostId ?: 0,
                syncId = 0,
                materialSid = cost.materialSid,
                acctNum = cost.acctNum,
                transDate = cost.transDate ?: "",
                unitsRequired = cost.unitsRequired ?: 0.0,
                description = cost.description,
                entityUid = cost.entityUid,
                syncStatus = ChildAttributeStatus.SYNCED.toString(),
                costAsset = costAsset,
                entityType = cost.entityType,
            )
        )
    }

    val json: JsonElement = Json.encodeToJsonElement(ListSerializer(MaterialCostJson.serializer()), materialCostJsonList)
    DomainItemDataHelper.set(this, "cw_material_json", json)
}
