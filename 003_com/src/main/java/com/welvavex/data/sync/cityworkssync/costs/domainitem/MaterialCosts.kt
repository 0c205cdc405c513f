/*
 * Converts work order material cost records into MaterialCostJson entries and stores the encoded
 * list on the DomainItem under "cw_material_json". For each record, the asset is encoded to a JSON
 * string and wrapped in a string list, and the task id becomes a one-string list. A storeroom
 * stock choice is added only when both storeroom flags are true. Encoding uses the shared json
 * instance, not the default Json.
 */
package com.welvavex.data.sync.cityworkssync.costs.domainitem

import com.welvavex.data.repository.attributedefinition.ChildAttributeStatus
import com.welvavex.data.repository.attributedefinition.attributeType.ChoiceWithInput
import com.welvavex.data.repository.domainitem.DomainItemDataHelper
import com.welvavex.data.repository.util.json
import com.welvavex.data.sync.cityworkssync.costs.CostAssetJson
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.WorkOrderMaterialCost
import com.welvavex.unity.api.model.MaterialCostJson
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import tables.DomainItem

/**
 * The two flags have no effect on which records are kept; they only control whether
 * materialStoreroomStock is filled.
 */
fun DomainItem.setWorkOrderMaterialCost(
    materialCostList: List<WorkOrderMaterialCost>,
    isStoreroomLicensed: Boolean,
    isStoreroomEnabled: Boolean
) {
    val materialCostJsonList = ArrayList<MaterialCostJson>()
    materialCostList.forEach { materialCost ->
        val assetJson =
            if (materialCost.entityType.isNullOrEmpty().not() && materialCost.entityUid.isNullOrEmpty().not()) {
                // The asset is serialized to a string here, so the stored asset is a JSON string
                // inside an array, not a nested object.
                json.encodeToString(
                    CostAssetJson.serializer(), CostAssetJson(
                        entityType = materialCost.entityType,
                        entityUid = materialCost.entityUid
                    )
                )
            } else null
        // A null woTaskId leaves materialTasks null, while any other id becomes a single string.
        val woTask = materialCost.woTaskId?.let { listOf(it.toString()) }
        // listOfNotNull gives an empty list when there is no asset, so materialCostAsset is an
        // empty JSON array rather than null.
        val assetJsonList = listOfNotNull(assetJson)
        val asset = json.encodeToJsonElement(
            ListSerializer(String.serializer()),
            assetJsonList
        )
        // Stock choices are filled only when storeroom is both licensed and enabled; otherwise
        // materialStoreroomStock is null. The choice reuses the material id, description and required units, with
        // units defaulting to 0.0.
        materialCostJsonList.add(
            MaterialCostJson(
                costId = materialCost.materialCostId ?: 0,
                crew = 0,
                materialId = materialCost.materialSid,
                account = materialCost.acctNum,
                transDate = materialCost.transDate ?: "",
                units = materialCost.unitsRequired ?: 0.0,
                description = materialCost.description,
                source = "${materialCost.source}-=--1",
                costStatus = ChildAttributeStatus.SYNCED.toString(),
                materialTasks = woTask,
                materialCostAsset = asset,
                entityType = materialCost.entityType,
                entityUid = materialCost.entityUid,
                materialStoreroomStock = if (isStoreroomEnabled && isStoreroomLicensed) {
                    // The list holds exactly one choice per material cost.
                    arrayListOf(
                        ChoiceWithInput(
                            id = materialCost.materialSid,
                            displayName = materialCost.description,
                            input = materialCost.unitsRequired ?: 0.0
                        )
                    )
                } else {
                    null
                }
            )
        )
    }
    // An empty input list encodes to an empty JSON array, which is still passed to setValueForKey.
    val materialCostJson = json.encodeToJsonElement(
        ListSerializer(MaterialCostJson.serializer()), materialCostJsonList
    )
    DomainItemDataHelper.setValueForKey("cw_material_json", materialCostJson, this.values_json)
}
