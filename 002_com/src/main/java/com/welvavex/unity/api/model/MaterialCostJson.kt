/*
 * Holds one material cost record as kotlinx.serialization maps it to and from JSON, with
 * @SerialName linking each property to its wire key. The nested cost asset and the storeroom stock
 * list are carried inside the record, and the stock list goes through its own custom serializer.
 */
package com.welvavex.unity.api.model

import com.welvavex.data.repository.attributedefinition.attributeType.StoreroomMaterials
import com.welvavex.data.sync.cityworkssync.costs.CostAssetJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload missing any key still decodes. Missing ids and
 * strings come out as null, and missing units become 0.0. Only entityType, entityUid and
 * materialStoreroomStock are var, so they are the only fields that can be set after decoding.
 */
@Serializable
data class MaterialCostJson(
    @SerialName("material_cost_id")
    val costId: Int? = null,
    @SerialName("material_crew")
    val crew: Int? = null,
    @SerialName("material_material")
    val materialId: Int? = null,
    @SerialName("material_account")
    val account: String? = null,
    @SerialName("material_date")
    val transDate: String? = null,
    @SerialName("material_units")
    val units: Double = 0.0,
    @SerialName("material_description")
    val description: String? = null,
    @SerialName("material_storeroom")
    val source: String? = null,
    @SerialName("_status")
    val costStatus: String? = null,
    @SerialName("material_cost_asset")
    val materialCostAsset: CostAssetJson? = null,
    @SerialName("EntityType")
    var entityType: String? = null,
    @SerialName("EntityUid")
    var entityUid: String? = null,
    @SerialName("material_storeroom_stock")
    @Serializable(with = StoreroomMaterialsArrayListAsStringSerializer::class)
    var materialStoreroomStock: ArrayList<StoreroomMaterials>? = null,
)
