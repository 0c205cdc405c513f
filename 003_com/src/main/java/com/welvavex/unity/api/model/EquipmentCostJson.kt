/*
 * Holds one equipment cost record as JSON, mapping the wire keys onto Kotlin properties through
 * kotlinx.serialization. Every property is nullable and defaults to null, so a missing key decodes
 * to null instead of failing. The asset details nest as a CostAssetJson.
 */
package com.welvavex.unity.api.model

import com.welvavex.data.sync.cityworkssync.costs.CostAssetJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only entityType and entityUid are var, so they can be set on an instance after it is built or
 * decoded, while the other properties are fixed.
 */
@Serializable
data class EquipmentCostJson(
    @SerialName("equipment_cost_id")
    val costId: Int? = null,
    @SerialName("equipment_crew")
    val crew: Int? = null,
    @SerialName("equipment_equipment")
    val equipmentId: Int? = null,
    @SerialName("equipment_operator")
    val operatorId: Int? = null,
    @SerialName("equipment_hours")
    val hours: Double? = null,
    @SerialName("equipment_units")
    val units: Double? = null,
    @SerialName("equipment_account")
    val account: String? = null,
    @SerialName("equipment_start_date")
    val startDate: String? = null,
    @SerialName("equipment_finish_date")
    val finishDate: String? = null,
    @SerialName("_status")
    val costStatus: String? = null,
    @SerialName("equipment_tasks")
    val equipmentTasks: List<String>? = null,
    @SerialName("equipment_cost_asset")
    val equipmentCostAsset: CostAssetJson? = null,
    @SerialName("EntityType")
    var entityType: String? = null,
    @SerialName("EntityUid")
    var entityUid: String? = null
)
