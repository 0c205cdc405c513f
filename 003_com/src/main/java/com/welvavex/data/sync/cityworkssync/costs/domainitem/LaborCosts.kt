/*
 * Converts three kinds of labor cost records (inspection, work order and service request) into
 * LaborCostJson entries and stores the encoded list on the DomainItem under the key
 * "cw_labor_json". Each extension walks its input in order and asks buildLaborRateList for labels
 * of the positive cost components, then appends the non-blank detail cost codes to them. It wraps
 * the occupation code as a one-element job code list, fills missing ids, hours and texts with 0,
 * 0.0 or an empty string, and marks every entry SYNCED. Work order entries also carry a task list
 * and an asset, while service request entries get a null asset.
 */
package com.welvavex.data.sync.cityworkssync.costs.domainitem

import com.welvavex.data.repository.attributedefinition.ChildAttributeStatus
import com.welvavex.data.repository.domainitem.DomainItemDataHelper
import com.welvavex.data.sync.cityworkssync.costs.CostAssetJson
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.InspectionLaborCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.RequestLaborCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.WorkOrderLaborCost
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import com.welvavex.unity.api.model.LaborCostJson
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import tables.DomainItem

/**
 * Inspection entries pass entity type and uid by name, so the task list and asset parameters that
 * sit before them in LaborCostJson keep their declared defaults.
 */
fun DomainItem.setInspectionLaborCosts(laborCostList: List<InspectionLaborCost>) {
    val laborCostJsonList = ArrayList<LaborCostJson>()
    laborCostList.forEach { laborCost ->
        val laborRateList = buildLaborRateList(
            laborCost.regularCost, laborCost.benefitCost, laborCost.holidayCost,
            laborCost.overheadCost, laborCost.overtimeCost, laborCost.shiftDiffCost,
            laborCost.standbyCost, laborCost.otherCost
        )
        // A null occupation code yields a null job code list, not an empty one.
        val jobCodes = laborCost.occupationCode?.let { listOf(it) }
        // Non-blank cost codes of the details are listed after the rates
        val costCodes = laborCost.laborCostDetails
            ?.mapNotNull { detail -> detail.costCode }
            ?.filter { it.isNotBlank() }
        // ifEmpty turns an empty combination into null, so entries with no rates and no codes
        // store null. Example: regularCost 12.5, overtimeCost 0.0 and detail codes ["A1", " "]
        // give [regular label, "A1"].
        val allRates = (laborRateList + (costCodes ?: emptyList())).ifEmpty { null }
        laborCostJsonList.add(
            LaborCostJson(
                laborCost.laborCostId ?: 0,
                "-1".toInt(),
                laborCost.laborSid,
                laborCost.hours ?: 0.0,
                jobCodes,
                allRates,
                laborCost.acctNum ?: "",
                laborCost.startDate ?: "",
                laborCost.finishDate ?: "",
                laborCost.description ?: "",
                ChildAttributeStatus.SYNCED.toString(),
                entityType = laborCost.entityType,
                entityUid = laborCost.entityUid
            )
        )
    }
    // The entries are encoded as a JSON array with the default Json instance, so an empty input
    // list produces an empty array.
    val laborCostJson = Json.encodeToJsonElement(
        ListSerializer(LaborCostJson.serializer()), laborCostJsonList
    )
    // The whole array goes to setValueForKey under "cw_labor_json" on each call, together with
    // this item's values_json.
    DomainItemDataHelper.setValueForKey("cw_labor_json", laborCostJson, this.values_json)
}

fun DomainItem.setWorkorderLaborCosts(laborCostList: List<WorkOrderLaborCost>) {
    val laborCostJsonList = ArrayList<LaborCostJson>()
    laborCostList.forEach { laborCost ->
        val assetJson = if (laborCost.entityType.isNullOrEmpty().not() && laborCost.entityUid.isNullOrEmpty().not()) {
            CostAssetJson(entityType = laborCost.entityType, entityUid = laborCost.entityUid)
        } else null
        val laborRateList = buildLaborRateList(
            laborCost.regularCost, laborCost.benefitCost, laborCost.holidayCost,
            laborCost.overheadCost, laborCost.overtimeCost, laborCost.shiftDiffCost,
            laborCost.standbyCost, laborCost.otherCost
        )
        val jobCodes = laborCost.occupationCode?.let { listOf(it) }
        // Non-blank cost codes of the details are listed after the rates
        val costCodes = laborCost.laborCostDetails
            ?.mapNotNull { detail -> detail.costCode }
            ?.filter { it.isNotBlank() }
        val allRates = (laborRateList + (costCodes ?: emptyList())).ifEmpty { null }
        // A woTaskId becomes a one-element list holding its string form, and a null id leaves the
        // task list null.
        val laborTasks = laborCost.woTaskId?.let { taskId -> listOf(taskId.toString()) }
        // These arguments are positional, so tasks, asset, entity type and uid must stay in the
        // order the LaborCostJson constructor declares them.
        laborCostJsonList.add(
            LaborCostJson(
                laborCost.laborCostId ?: 0,
                "-1".toInt(),
                laborCost.laborSid,
                laborCost.hours ?: 0.0,
                jobCodes,
                allRates,
                laborCost.acctNum ?: "",
                laborCost.startDate ?: "",
                laborCost.finishDate ?: "",
                laborCost.description ?: "",
                ChildAttributeStatus.SYNCED.toString(),
                laborTasks,
                assetJson,
                laborCost.entityType,
                laborCost.entityUid
            )
        )
    }
    val laborCostJson = Json.encodeToJsonElement(
        ListSerializer(LaborCostJson.serializer()), laborCostJsonList
    )
    DomainItemDataHelper.setValueForKey("cw_labor_json", laborCostJson, this.values_json)
}

/**
 * Service request costs read startTime and finishTime into the slots where the other variants put
 * startDate and finishDate.
 */
fun DomainItem.setServiceRequestLaborCosts(laborCostList: List<RequestLaborCost>) {
    val laborCostJsonList = ArrayList<LaborCostJson>()
    laborCostList.forEach { laborCost ->
        val laborRateList = buildLaborRateList(
            laborCost.regularCost, laborCost.benefitCost, laborCost.holidayCost,
            laborCost.overheadCost, laborCost.overtimeCost, laborCost.shiftDiffCost,
            laborCost.standbyCost, laborCost.otherCost
        )
        val jobCodes = laborCost.occupationCode?.let { listOf(it) }
        // Non-blank cost codes of the details are listed after the rates
        val costCodes = laborCost.laborCostDetails
            ?.mapNotNull { detail -> detail.costCode }
            ?.filter { it.isNotBlank() }
        val allRates = (laborRateList + (costCodes ?: emptyList())).ifEmpty { null }
        val asset: CostAssetJson? = null // Service request labor costs do not have asset
        laborCostJsonList.add(
            LaborCostJson(
                laborCost.laborCostId ?: 0,
                "-1".toInt(),
                laborCost.laborSid,
                laborCost.hours ?: 0.0,
                jobCodes,
                allRates,
                laborCost.acctNum ?: "",
                laborCost.startTime ?: "",
                laborCost.finishTime ?: "",
                laborCost.description ?: "",
                ChildAttributeStatus.SYNCED.toString(),
                laborCostAsset = asset
            )
        )
    }
    val laborCostJson = Json.encodeToJsonElement(
        ListSerializer(LaborCostJson.serializer()), laborCostJsonList
    )
    DomainItemDataHelper.setValueForKey("cw_labor_json", laborCostJson, this.values_json)
}

/**
 * Returns one localized label for each cost strictly above zero, always in the order regular,
 * benefit, holiday, overhead, overtime, shift differential, standby and other. Null, zero and
 * negative costs are left out. Example: benefit 3.0, holiday null and other -1.0 give only
 * [benefit label].
 */
private fun buildLaborRateList(
    regularCost: Double?,
    benefitCost: Double?,
    holidayCost: Double?,
    overheadCost: Double?,
    overtimeCost: Double?,
    shiftDiffCost: Double?,
    standbyCost: Double?,
    otherCost: Double?
): List<String> {
    val laborRateList = ArrayList<String>()
    if ((regularCost ?: 0.0) > 0.0) laborRateList.add(SharedRes.strings.labor_rate_regular.text())
    if ((benefitCost ?: 0.0) > 0.0) laborRateList.add(SharedRes.strings.labor_rate_benefit.text())
    if ((holidayCost ?: 0.0) > 0.0) laborRateList.add(SharedRes.strings.labor_rate_holiday.text())
    if ((overheadCost ?: 0.0) > 0.0) laborRateList.add(SharedRes.strings.labor_rate_overhead.text())
    if ((overtimeCost ?: 0.0) > 0.0) laborRateList.add(SharedRes.strings.labor_rate_overtime.text())
    if ((shiftDiffCost ?: 0.0) > 0.0) laborRateList.add(SharedRes.strings.labor_rate_shift_drift.text())
    if ((standbyCost ?: 0.0) > 0.0) laborRateList.add(SharedRes.strings.labor_rate_standby.text())
    if ((otherCost ?: 0.0) > 0.0) laborRateList.add(SharedRes.strings.labor_rate_other.text())
    return laborRateList
}
