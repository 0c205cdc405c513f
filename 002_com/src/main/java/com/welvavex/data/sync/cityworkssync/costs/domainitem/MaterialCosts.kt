/*
 * Converts work order material cost records into MaterialCostJson entries and stores them as one
 * JSON array on a DomainItem under cw_material_json. An entry can carry a cost asset, built only
 * when the record's entity type and uid are both non-empty. It can also carry a one-element
 * storeroom materials list, built only when storeroom is both licensed and enabled.
 */
package com.welvavex.data.sync.cityworkssync.costs.domainitem

import com.welvavex.data.repository.attributedefinition.ChildAttributeStatus
import com.welvavex.data.repository.attributedefinition.attributeType.StoreroomMaterials
import com.welvavex.data.repository.domainitem.DomainItemDataHelper
import com.welvavex.data.sync.cityworkssync.costs.CostAssetJson
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.WorkOrderMaterialCost
import com.welvavex.unity.api.model.MaterialCostJson
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import tables.DomainItem

fun DomainItem.setWorkOrderMaterialCost(
    materialCostList: List<WorkOrderMaterialCost>,
    isStoreroomLicensed: Boolean,
    isStoreroomEnabled: Boolean
) {
    val materialCostJsonList: ArrayList<MaterialCostJson> = arrayListOf()
    for (material in materialCostList) {
        val costAsset: CostAssetJson? =
            if (!material.entityType.isNullOrEmpty() && !material.entityUid.isNullOrEmpty()) {
                CostAssetJson(
                    material.entityType,
                    material.entityUid
                )
            } else {
                null
            }
        // Both flags must be true; otherwise the field is null. The single StoreroomMaterials
        // reuses the description, the material sid converted to Long (or null), the source and the
        // units (null becoming 0.0), with fixed true and false flags and a null third argument.
        val storeroomMaterialsList =
            if (isStoreroomEnabled && isStoreroomLicensed) {
                arrayListOf(
                    StoreroomMaterials(
                        material.description, material.materialSid?.toLong(),
                        null, material.source, true, material.unitsRequired ?: 0.0, false
                    )
                )
            } else null

        // Unlike the labor entries, workOrderId is 0 here, and acctNum and description pass
        // through without defaults. The source joins the record's source and -1 with -=-, so a
        // source of ABC is stored as ABC-=--1.
        val json = MaterialCostJson(
            materialCostId = material.materialCostId ?: 0,
            workOrderId = 0,
            materialSid = material.materialSid,
            acctNum = material.acctNum,
            transDate = material.transDate ?: "",
            units = material.unitsRequired ?: 0.0,
            description = material.description,
            source = "${material.source}-=-${-1}",
            status = ChildAttributeStatus.SYNCED.toString(),
            entityUid = material.entityUid,
            entityType = material.entityType,
            costAsset = costAsset,
            storeroomMaterialsList = storeroomMaterialsList
        )
        materialCostJsonList.add(json)
    }

    // The encoded array is stored through the same helper call used for labor costs; an empty
    // input list stores an empty array.
    DomainItemDataHelper.set(
        this, "cw_material_json",
        Json.encodeToJsonElement(ListSerializer(MaterialCostJson.serializer()), materialCostJsonList)
    )
}
