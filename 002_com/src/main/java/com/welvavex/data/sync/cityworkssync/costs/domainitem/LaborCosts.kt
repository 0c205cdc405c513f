/*
 * Converts labor cost records from inspection, work order and service request API models into
 * LaborCostJson entries and stores them as one JSON array on a DomainItem under cw_labor_json
 * through DomainItemDataHelper.set. For each record, buildLaborRateList first turns the eight
 * optional cost amounts into a list of localized rate labels. The entry is then assembled with
 * nulls defaulted, workOrderId -1 and status ChildAttributeStatus.SYNCED. Only the work order path
 * can attach a CostAssetJson. The service request path always passes a null asset and reads
 * startTime and finishTime instead of startDate and finishDate.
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

fun DomainItem.setInspectionLaborCosts(laborCostList: List<InspectionLaborCost>) {
    val laborCostJsonList: ArrayList<LaborCostJson> = arrayListOf()
    for (laborCost in laborCostList) {
        // Only the labels of rates with a positive amount are kept, so the entry records which
        // rates apply, not how much they cost.
        val laborRateList = buildLaborRateList(
            laborCost.regularCost, laborCost.benefitCost, laborCost.holidayCost, laborCost.overheadCost,
            laborCost.overtimeCost, laborCost.shiftDiffCost, laborCost.standbyCost, laborCost.otherCost
        )

        // A null id or hours becomes 0, and a null account, start, finish or description becomes
        // an empty string.
        val json = LaborCostJson(
            laborCostId = laborCost.laborCostId ?: 0,
            workOrderId = "-1".toInt(),
            laborSid = laborCost.laborSid,
            hours = laborCost.hours ?: 0.0,
            laborCostRates = laborRateList,
            acctNum = laborCost.acctNum ?: "",
            startDateTimeUtc = laborCost.startDate ?: "",
            finishDateTimeUtc = laborCost.finishDate ?: "",
            description = laborCost.description ?: "",
            status = ChildAttributeStatus.SYNCED.toString(),
            entityUid = laborCost.entityUid,
            entityType = laborCost.entityType
        )
        laborCostJsonList.add(json)
    }

    // The whole list is encoded at once, and the helper is called even for an empty input list,
    // receiving an empty JSON array.
    DomainItemDataHelper.set(
        this, "cw_labor_json",
        Json.encodeToJsonElement(ListSerializer(LaborCostJson.serializer()), laborCostJsonList)
    )
}

fun DomainItem.setWorkorderLaborCosts(laborCostList: List<WorkOrderLaborCost>) {
    val laborCostJsonList: ArrayList<LaborCostJson> = arrayListOf()
    for (laborCost in laborCostList) {
        // Both entityType and entityUid must be non-null and non-empty. These checks also let the
        // compiler treat them as non-null in the constructor call. For example, a type with a null
        // uid gives no asset.
        val costAsset: CostAssetJson? =
            if (!laborCost.entityType.isNullOrEmpty() && !laborCost.entityUid.isNullOrEmpty()) {
                CostAssetJson(
                    laborCost.entityType,
                    laborCost.entityUid
                )
            } else {
                null
            }

        val laborRateList = buildLaborRateList(
            laborCost.regularCost, laborCost.benefitCost, laborCost.holidayCost, laborCost.overheadCost,
            laborCost.overtimeCost, laborCost.shiftDiffCost, laborCost.standbyCost, laborCost.otherCost
        )

        val json = LaborCostJson(
            laborCostId = laborCost.laborCostId ?: 0,
            workOrderId = "-1".toInt(),
            laborSid = laborCost.laborSid,
            hours = laborCost.hours ?: 0.0,
            laborCostRates = laborRateList,
            acctNum = laborCost.acctNum ?: "",
            startDateTimeUtc = laborCost.startDate ?: "",
            finishDateTimeUtc = laborCost.finishDate ?: "",
            description = laborCost.description ?: "",
            status = ChildAttributeStatus.SYNCED.toString(),
            entityUid = laborCost.entityUid,
            entityType = laborCost.entityType,
            costAsset = costAsset
        )
        laborCostJsonList.add(json)
    }

    DomainItemDataHelper.set(
        this, "cw_labor_json",
        Json.encodeToJsonElement(ListSerializer(LaborCostJson.serializer()), laborCostJsonList)
    )
}

fun DomainItem.setServiceRequestLaborCosts(laborCostList: List<RequestLaborCost>) {
    val laborCostJsonList: ArrayList<LaborCostJson> = arrayListOf()
    for (laborCost in laborCostList) {

        // Request costs never carry an asset. entityUid and entityType are not passed either, so
        // those fields take the LaborCostJson constructor defaults.
        val costAsset: CostAssetJson? = null

        val laborRateList = buildLaborRateList(
            laborCost.regularCost, laborCost.benefitCost, laborCost.holidayCost, laborCost.overheadCost,
            laborCost.overtimeCost, laborCost.shiftDiffCost, laborCost.standbyCost, laborCost.otherCost
        )

        // This model supplies its times through startTime and finishTime, which fill the same UTC
        // date fields the other two paths fill from startDate and finishDate.
        val json = LaborCostJson(
            laborCostId = laborCost.laborCostId ?: 0,
            workOrderId = "-1".toInt(),
            laborSid = laborCost.laborSid,
            hours = laborCost.hours ?: 0.0,
            laborCostRates = laborRateList,
            acctNum = laborCost.acctNum ?: "",
            startDateTimeUtc = laborCost.startTime ?: "",
            finishDateTimeUtc = laborCost.finishTime ?: "",
            description = laborCost.description ?: "",
            status = ChildAttributeStatus.SYNCED.toString(),
            costAsset = costAsset
        )
        laborCostJsonList.add(json)
    }

    DomainItemDataHelper.set(
        this, "cw_labor_json",
        Json.encodeToJsonElement(ListSerializer(LaborCostJson.serializer()), laborCostJsonList)
    )
}

/**
 * Checks the eight amounts in a fixed order (regular, benefit, holiday, overhead, overtime, shift
 * differential, standby, other) and adds the localized label for each one that is non-null and
 * strictly greater than 0. Null, zero and negative amounts are skipped. For example, regular 20.0,
 * overtime 0.0 and other 5.5 with the rest null yield the regular and other labels in that order.
 * All-null input yields an empty list.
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

    val laborRateList: ArrayList<String> = arrayListOf()

    regularCost?.let {
        if (it > 0) laborRateList.add(text(SharedRes.strings.labor_rate_regular))
    }

    benefitCost?.let {
        if (it > 0) laborRateList.add(text(SharedRes.strings.labor_rate_benefit))
    }

    holidayCost?.let {
        if (it > 0) laborRateList.add(text(SharedRes.strings.labor_rate_holiday))
    }

    overheadCost?.let {
        if (it > 0) laborRateList.add(text(SharedRes.strings.labor_rate_overhead))
    }

    overtimeCost?.let {
        if (it > 0) laborRateList.add(text(SharedRes.strings.labor_rate_overtime))
    }

    shiftDiffCost?.let {
        if (it > 0) laborRateList.add(text(SharedRes.strings.labor_rate_shift_drift))
    }

    standbyCost?.let {
        if (it > 0) laborRateList.add(text(SharedRes.strings.labor_rate_standby))
    }

    otherCost?.let {
        if (it > 0) laborRateList.add(text(SharedRes.strings.labor_rate_other))
    }

    return laborRateList
}
