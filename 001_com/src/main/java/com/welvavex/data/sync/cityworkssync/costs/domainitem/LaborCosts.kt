/*
 * Converts labor cost records fetched for inspections, work orders and service requests into
 * LaborCostJson entries and stores the encoded list on a DomainItem under the cw_labor_json key.
 * Each of the three extension functions builds its own list, one entry per input cost in input
 * order, and all three write to the same key. Every entry is marked SYNCED with syncId 0. Null
 * numbers are replaced with zero and null text with empty strings, so stored entries carry no
 * nulls in those fields.
 */
package com.welvavex.data.sync.cityworkssync.costs.domainitem

import com.welvavex.data.repository.attributedefinition.ChildAttributeStatus
import com.welvavex.data.repository.domainitem.DomainItemDataHelper
import com.welvavex.data.sync.cityworkssync.costs.CostAssetJson
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.InspectionLaborCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.RequestLaborCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.WorkOrderLaborCost
import com.welvavex.unity.api.model.LaborCostJson
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import tables.DomainItem

/**
 * Null laborCostId becomes 0, null hours 0.0, and null account, dates and description become empty
 * strings. laborSid, entityType and entityUid are copied as they are, and no costAsset is passed
 * here, unlike the work order variant.
 */
fun DomainItem.setInspectionLaborCosts(laborCostList: List<InspectionLaborCost>) {
    val laborCostJsonList = mutableListOf<LaborCostJson>()
    laborCostList.forEach { cost ->
        laborCostJsonList.add(
            LaborCostJson(
                laborCostSid = cost.laborCostId ?: 0,
                syncId = 0,
                laborSid = cost.laborSid,
                hours = cost.hours ?: 0.0,
                acctNum = cost.acctNum ?: "",
                startDate = cost.startDate ?: "",
                finishDate = cost.finishDate ?: "",
                description = cost.description ?: "",
                syncStatus = ChildAttributeStatus.SYNCED.toString(),
                entityType = cost.entityType,
                entityUid = cost.entityUid,
            )
        )
    }

    // Encodes the whole list as one JSON array element, so an empty input list still writes an
    // empty array rather than skipping the write.
    val json: JsonElement = Json.encodeToJsonElement(ListSerializer(LaborCostJson.serializer()), laborCostJsonList)
    DomainItemDataHelper.set(this, "cw_labor_json", json)
}


fun DomainItem.setWorkorderLaborCosts(laborCostList: List<WorkOrderLaborCost>) {
    val laborCostJsonList = mutableListOf<LaborCostJson>()
    laborCostList.forEach { cost ->
        val costAsset: CostAssetJson? = if (cost.entityType.isNullOrEmpty()) {
            null
        } else if (cost.entityUid.isNullOrEmpty()) {
            null
        } else {
            CostAssetJson(cost.entityType, cost.entityUid)
        }

        laborCostJsonList.add(
            LaborCostJson(
                laborCostSid = cost.laborCostId ?: 0,
                syncId = 0,
                laborSid = cost.laborSid,
                hours = cost.hours ?: 0.0,
                acctNum = cost.acctNum ?: "",
                startDate = cost.startDate ?: "",
                finishDate = cost.finishDate ?: "",
                description = cost.description ?: "",
                syncStatus = ChildAttributeStatus.SYNCED.toString(),
                costAsset = costAsset,
                entityType = cost.entityType,
                entityUid = cost.entityUid,
            )
        )
    }

    val json: JsonElement = Json.encodeToJsonElement(ListSerializer(LaborCostJson.serializer()), laborCostJsonList)
    DomainItemDataHelper.set(this, "cw_labor_json", json)
}

/**
 * Service request costs carry startTime and finishTime, which are stored in the startDate and
 * finishDate fields. costAsset is always null, and entityType and entityUid are not passed at all.
 */
fun DomainItem.setServiceRequestLaborCosts(laborCostList: List<RequestLaborCost>) {
    val laborCostJsonList = mutableListOf<LaborCostJson>()
    laborCostList.forEach { cost ->
        val costAsset: CostAssetJson? = null

        laborCostJsonList.add(
            LaborCostJson(
                laborCostSid = cost.laborCostId ?: 0,
                syncId = 0,
                laborSid = cost.laborSid,
                hours = cost.hours ?: 0.0,
                acctNum = cost.acctNum ?: "",
                startDate = cost.startTime ?: "",
                finishDate = cost.finishTime ?: "",
                description = cost.description ?: "",
                syncStatus = ChildAttributeStatus.SYNCED.toString(),
                costAsset = costAsset,
            )
        )
    }

    val json: JsonElement = Json.encodeToJsonElement(ListSerializer(LaborCostJson.serializer()), laborCostJsonList)
    DomainItemDataHelper.set(this, "cw_labor_json", json)
}
