/*
 * Maps one material cost record between its snake_case JSON keys and Kotlin properties through
 * kotlinx.serialization, with every field optional so partial records still decode.
 */
package com.welvavex.unity.api.model

import com.welvavex.data.repository.attributedefinition.attributeType.ChoiceWithInput
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Keys missing from the input take the declared defaults: null for most fields and 0.0 for units.
 * The asset field stays a raw JsonElement, so any JSON shape decodes without a fixed schema. The
 * entity fields and the storeroom stock list are var, so they can be set after decoding.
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

    @SerialName("material_cost_task")
    val materialTasks: List<String>? = null,
    @SerialName("material_cost_asset")
    val materialCostAsset: JsonElement? = null,

    @SerialName("EntityType")
    var entityType: String? = null,

    @SerialName("EntityUid")
    var entityUid: String? = null,

    @SerialName("material_storeroom_stock")
    var materialStoreroomStock: ArrayList<ChoiceWithInput>?= null,



)
