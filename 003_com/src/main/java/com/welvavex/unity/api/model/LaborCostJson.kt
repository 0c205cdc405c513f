/*
 * Describes one labor cost record as kotlinx.serialization JSON, mapping each wire key through its
 * SerialName and nesting a CostAssetJson for the related asset.
 */
package com.welvavex.unity.api.model

import com.welvavex.data.sync.cityworkssync.costs.CostAssetJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so a JSON object lacking any key still decodes; jobCodes and
 * rates accept null elements while laborTasks does not, and only entityType and entityUid are var,
 * so they can be set after decoding.
 */
@Serializable
data class LaborCostJson(
    @SerialName("labor_cost_id")
    val costId: Int? = null,

    @SerialName("labor_crew")
    val crew: Int? = null,

    @SerialName("labor_employee")
    val employeeId: Int? = null,

    @SerialName("labor_hours")
    val hours: Double? = null,

    @SerialName("labor_job_codes")
    val jobCodes: List<String?>? = null,

    @SerialName("labor_rates")
    val rates: List<String?>? = null,

    @SerialName("labor_account")
    val account: String? = null,

    @SerialName("labor_start_date")
    val startDate: String? = null,

    @SerialName("labor_finish_date")
    val finishDate: String? = null,

    @SerialName("labor_description")
    val description: String? = null,

    @SerialName("_status")
    val costStatus: String? = null,

    @SerialName("labor_tasks")
    val laborTasks: List<String>? = null,

    @SerialName("labor_cost_asset")
    val laborCostAsset: CostAssetJson? = null,

    @SerialName("EntityType")
    var entityType: String? = null,

    @SerialName("EntityUid")
    var entityUid: String? = null
)
