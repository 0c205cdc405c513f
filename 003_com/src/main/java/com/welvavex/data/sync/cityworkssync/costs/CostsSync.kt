/*
 * Pushes locally changed cost rows for work orders, inspections and service requests to the
 * Pelnetix service. Each push method walks the modified domain items and reads the labor and
 * equipment JSON arrays from values_json, plus the material array for work orders only. For each
 * category it first issues delete calls for entries marked DELETED and then EDITED, then sends one
 * add call per ADDED or EDITED entry that builds into the expected request type, so an edit is
 * pushed as a delete followed by a re-add. The private builders choose the request type from the
 * cached type source of the domain item. Material JSON is normalized before decoding, turning
 * string-encoded storeroom stock and cost asset fields into structured JSON.
 */
package com.welvavex.data.sync.cityworkssync.costs

import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.attributedefinition.ChildAttributeStatus
import com.welvavex.data.repository.attributedefinition.attributeType.ChoiceWithInput
import com.welvavex.data.repository.attributedefinition.attributeType.StoreroomMaterials
import com.welvavex.data.repository.domainitem.DomainItemDataHelper
import com.welvavex.data.repository.util.json
import com.welvavex.data.sync.cityworkssync.PelnetixDomainItemSource
import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.AddInspectionEquipmentCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.AddInspectionLaborCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.AddRequestLaborCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.AddWorkOrderEquipmentCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.AddWorkOrderLaborCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.AddWorkOrderMaterialCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.EquipmentCostBase
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.LaborCostBase
import com.welvavex.kmp.pelnetix.api.models.costs.request.AddRequestEquipmentCost
import com.welvavex.kmp.pelnetix.api.models.workorder.entities.WorkOrderEntity
import com.welvavex.kmp.util.info
import com.welvavex.kmp.util.warn
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import com.welvavex.unity.api.model.EquipmentCostJson
import com.welvavex.unity.api.model.LaborCostJson
import com.welvavex.unity.api.model.MaterialCostJson

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement

import tables.DomainItem
import tables.pelnetix.Material

/**
 * configCache supplies two lookups used by the builders: the domain item type source keyed by
 * domainitemtype_id, which decides which request class is created, and materials keyed by material
 * sid, which decides whether a material cost may span several tasks.
 */
class CostsSync(private val configCache: ConfigCacheInterface) : CostsSyncInterface {

    /**
     * Sends at most one delete call, carrying every qualifying work order labor cost id for the
     * given status; when no id qualifies no request is made, so items with only new costs cause no
     * delete traffic.
     */
    suspend fun deleteWOLaborCosts(
        deleteForStatus: ChildAttributeStatus,
        pelnetixService: PelnetixServiceInterface,
        laborCostJson: List<LaborCostJson>
    ) {
        // Net effect of the filter and mapNotNull: only entries with a matching status and a
        // non-null, non-zero costId are sent. A null id passes the filter but is dropped by
        // mapNotNull. Example: ids [null, 0, 12] with matching status give [12].
        val deleteCostIds = laborCostJson.filter { laborCost ->
            laborCost.costStatus == deleteForStatus.toString() &&
                    (laborCost.costId == null || laborCost.costId != 0)
        }.mapNotNull { it.costId }

        if (deleteCostIds.isNotEmpty()) {
            info("Deleting WorkOrder Labor Costs - $deleteCostIds")
            pelnetixService.deleteWorkOrderLaborCosts(deleteCostIds)
        }
    }

    /**
     * Same selection as the labor variant, applied to equipment entries and sent as one work order
     * equipment delete call.
     */
    suspend fun deleteWOEquipmentCosts(
        deleteForStatus: ChildAttributeStatus,
        pelnetixService: PelnetixServiceInterface,
        equipmentCostJson: List<EquipmentCostJson>
    ) {
        val deleteEquipmentCostIds = equipmentCostJson.filter { equipmentCost ->
            equipmentCost.costStatus == deleteForStatus.toString() &&
                    (equipmentCost.costId == null || equipmentCost.costId != 0)
        }.mapNotNull { it.costId }

        if (deleteEquipmentCostIds.isNotEmpty()) {
            info("Deleting WorkOrder Equipment Costs - $deleteEquipmentCostIds")
            pelnetixService.deleteWorkOrderEquipmentCosts(deleteEquipmentCostIds)
        }
    }

    /**
     * Same selection applied to material entries; only status and costId are read, so the
     * normalization done before this call does not affect which ids are deleted.
     */
    suspend fun deleteWOMaterialCosts(
        deleteForStatus: ChildAttributeStatus,
        pelnetixService: PelnetixServiceInterface,
        materialCostJson: List<MaterialCostJson>
    ) {
        val deleteMaterialCostIds = materialCostJson.filter { materialCost ->
            materialCost.costStatus == deleteForStatus.toString() &&
                    (materialCost.costId == null || materialCost.costId != 0)
        }.mapNotNull { it.costId }

        if (deleteMaterialCostIds.isNotEmpty()) {
            info("Deleting WorkOrder Material Costs - $deleteMaterialCostIds")
            pelnetixService.deleteWorkOrderMaterialCosts(deleteMaterialCostIds)
        }
    }

    /**
     * Same selection as the work order labor variant, but the ids go to the inspection labor
     * delete endpoint.
     */
    suspend fun deleteInspLaborCosts(
        deleteForStatus: ChildAttributeStatus,
        pelnetixService: PelnetixServiceInterface,
        laborCostJson: List<LaborCostJson>
    ) {
        val deleteCostIds = laborCostJson.filter { laborCost ->
            laborCost.costStatus == deleteForStatus.toString() &&
                    (laborCost.costId == null || laborCost.costId != 0)
        }.mapNotNull { it.costId }

        if (deleteCostIds.isNotEmpty()) {
            info("Deleting Inspection Labor Costs - $deleteCostIds")
            pelnetixService.deleteInspectionLaborCosts(deleteCostIds)
        }
    }

    /**
     * Selects non-null, non-zero cost ids of the given status and sends them in one inspection
     * equipment delete call.
     */
    suspend fun deleteInspEquipmentCosts(
        deleteForStatus: ChildAttributeStatus,
        pelnetixService: PelnetixServiceInterface,
        equipmentCostJson: List<EquipmentCostJson>
    ) {
        val deleteEquipmentCostIds = equipmentCostJson.filter { equipmentCost ->
            equipmentCost.costStatus == deleteForStatus.name && (equipmentCost.costId == null || equipmentCost.costId != 0)
        }.mapNotNull { it.costId }

        if (deleteEquipmentCostIds.isNotEmpty()) {
            info("Deleting Inspection Equipment Costs - $deleteEquipmentCostIds")
            pelnetixService.deleteInspectionEquipmentCosts(deleteEquipmentCostIds)
        }
    }

    /**
     * Same selection as the other labor variants, sent to the service request labor delete
     * endpoint.
     */
    suspend fun deleteSRLaborCosts(
        deleteForStatus: ChildAttributeStatus,
        pelnetixService: PelnetixServiceInterface,
        laborCostJson: List<LaborCostJson>
    ) {
        val deleteCostIds = laborCostJson.filter { laborCost ->
            laborCost.costStatus == deleteForStatus.toString() &&
                    (laborCost.costId == null || laborCost.costId != 0)
        }.mapNotNull { it.costId }

        if (deleteCostIds.isNotEmpty()) {
            info("Deleting ServiceRequest Labor Costs - $deleteCostIds")
            pelnetixService.deleteRequestLaborCosts(deleteCostIds)
        }
    }

    /**
     * Selects non-null, non-zero cost ids of the given status and sends them in one request
     * equipment delete call.
     */
    suspend fun deleteSREquipmentCosts(
        deleteForStatus: ChildAttributeStatus,
        pelnetixService: PelnetixServiceInterface,
        equipmentCostJson: List<EquipmentCostJson>
    ) {
        val deleteEquipmentCostIds = equipmentCostJson.filter { equipmentCost ->
            equipmentCost.costStatus == deleteForStatus.name && (equipmentCost.costId == null || equipmentCost.costId != 0)
        }.mapNotNull { it.costId }

        if (deleteEquipmentCostIds.isNotEmpty()) {
            info("Deleting Request Equipment Costs - $deleteEquipmentCostIds")
            pelnetixService.deleteRequestEquipmentCosts(deleteEquipmentCostIds)
        }
    }

    /**
     * updatedTaskIds maps task ids stored in the cost JSON to the ids to send, and is passed to
     * all three builders. Items and categories are handled one after another with each call
     * awaited, and nothing here catches, so an exception from any service call ends the push for
     * the remaining items.
     */
    override suspend fun workOrderCostsPush(
        pelnetixService: PelnetixServiceInterface,
        modifiedDomainItem: List<DomainItem>,
        updatedTaskIds: Map<String, String>
    ) {
        modifiedDomainItem.forEach { domainItem ->
            // Push Labor data
            val cwLaborJson = DomainItemDataHelper.getValueForKey("cw_labor_json", domainItem.values_json)
            // Skips a missing key, an empty string and a literal empty array, so items without
            // labor rows make no calls.
            if (cwLaborJson != null && cwLaborJson.toString().isNotEmpty() && cwLaborJson.toString() != "[]") {
                val laborCostJson = Json.decodeFromString<List<LaborCostJson>>(cwLaborJson.toString())
                // DELETED entries are removed first, then EDITED ones; the EDITED entries are sent
                // again by the add loop below, so an edited cost is replaced rather than updated
                // in place.
                listOf(ChildAttributeStatus.DELETED, ChildAttributeStatus.EDITED).forEach {
                    deleteWOLaborCosts(it, pelnetixService, laborCostJson)
                }
                // The as? cast keeps only entries that getLaborCostBase built as a work order
                // cost. If the type cache does not resolve this domain item type to
                // PELNETIX_WORKORDER, an inspection or request cost is built instead, and the
                // entry is skipped without a log line.
                val laborRequestList = laborCostJson.filter { laborCost ->
                    laborCost.costStatus == ChildAttributeStatus.ADDED.toString() ||
                            laborCost.costStatus == ChildAttributeStatus.EDITED.toString()
                }.mapNotNull { laborCost ->
                    getLaborCostBase(laborCost, domainItem, updatedTaskIds) as? AddWorkOrderLaborCost
                }

                // One add call per cost, awaited in list order.
                laborRequestList.forEach {
                    pelnetixService.addWorkOrderLaborCosts(it)
                }
            }

            // Push Equipment data
            val cwEquipmentJson = DomainItemDataHelper.getValueForKey("cw_equipment_json", domainItem.values_json)
            // Same guard as for labor, but isNotBlank also skips a whitespace-only value.
            if (cwEquipmentJson != null && cwEquipmentJson.toString().isNotBlank() && cwEquipmentJson.toString() != "[]") {
                val equipmentCostJson = Json.decodeFromString<List<EquipmentCostJson>>(cwEquipmentJson.toString())
                listOf(ChildAttributeStatus.DELETED, ChildAttributeStatus.EDITED).forEach {
                    deleteWOEquipmentCosts(it, pelnetixService, equipmentCostJson)
                }
                // As with labor, the cast drops entries that were built as inspection or request
                // costs because the item type did not resolve to PELNETIX_WORKORDER.
                val equipmentRequestList = equipmentCostJson.filter { equipmentCost ->
                    equipmentCost.costStatus == ChildAttributeStatus.ADDED.toString() ||
                            equipmentCost.costStatus == ChildAttributeStatus.EDITED.toString()
                }.mapNotNull { equipmentCost ->
                    getEquipmentCostBase(equipmentCost, domainItem, updatedTaskIds) as? AddWorkOrderEquipmentCost
                }

                equipmentRequestList.forEach {
                    pelnetixService.addWorkOrderEquipmentCosts(it)
                }
            }

            // Push Material data
            val cwMaterialJson = DomainItemDataHelper.getValueForKey("cw_material_json", domainItem.values_json)
            // Material costs are pushed only from this work order method.
            if (cwMaterialJson != null && cwMaterialJson.toString().isNotBlank() && cwMaterialJson.toString() != "[]") {
                // Storeroom stock fields are rewritten first, then each materialCostAsset is
                // reduced to a JSON array of zero or one CostAssetJson, the shape
                // getMaterialCostBase decodes. Example: an asset stored as a string holding an
                // object becomes a one-element array, and one that cannot be read becomes an empty
                // array.
                val materialCostJson = json.decodeFromString<List<MaterialCostJson>>(
                    normalizeMaterialCostJsonForLegacyStoreroomStock(cwMaterialJson.toString()),
                ).map { materialCostJson ->
                    materialCostJson.copy(
                        materialCostAsset = json.encodeToJsonElement(
                            ListSerializer(CostAssetJson.serializer()),
                            listOfNotNull(decodeMaterialCostAsset(json, materialCostJson.materialCostAsset)),
                        ),
                    )
                }
                // Deletion runs before the source trimming below; it reads only ids and statuses,
                // so the trimming does not change which costs are deleted.
                listOf(ChildAttributeStatus.DELETED, ChildAttributeStatus.EDITED).forEach {
                    deleteWOMaterialCosts(it, pelnetixService, materialCostJson)
                }
                // Example: source "XYZ-=-42" becomes "XYZ"; a source without the marker is kept
                // whole and null stays null. No cast follows, because getMaterialCostBase always
                // builds a work order material cost.
                val materialRequestList = materialCostJson.map {
                    // Older materials may have "-=-" and a task id appended to the source; keep only the source itself.
                    it.copy(source = it.source?.substringBefore("-=-"))
                }.filter { materialCost ->
                    materialCost.costStatus == ChildAttributeStatus.ADDED.toString() ||
                            materialCost.costStatus == ChildAttributeStatus.EDITED.toString()
                }.map { materialCost ->
                    getMaterialCostBase(domainItem, materialCost, updatedTaskIds)
                }

                // One add call per material cost, awaited in order.
                materialRequestList.forEach {
                    pelnetixService.addWorkOrderMaterialCosts(it)
                }
            }
        }
    }

    /**
     * Handles labor and equipment only; a material array on an inspection item is not read here.
     * No task id map is passed, so the builders fall back to their empty default.
     */
    override suspend fun inspectionCostsPush(
        pelnetixService: PelnetixServiceInterface,
        modifiedDomainItem: List<DomainItem>
    ) {
        modifiedDomainItem.forEach { domainItem ->
            // Push Labor data
            val cwLaborJson = DomainItemDataHelper.getValueForKey("cw_labor_json", domainItem.values_json)
            if (cwLaborJson != null && cwLaborJson.toString().isNotEmpty() && cwLaborJson.toString() != "[]") {
                val laborCostJson = json.decodeFromString<List<LaborCostJson>>(cwLaborJson.toString())
                listOf(ChildAttributeStatus.DELETED, ChildAttributeStatus.EDITED).forEach {
                    // Same order as for work orders: DELETED entries first, then EDITED ones,
                    // which the add loop sends again.
                    deleteInspLaborCosts(it, pelnetixService, laborCostJson)
                }
                // The cast keeps only entries whose domain item type resolves to
                // PELNETIX_INSPECTION. Task ids are not passed because only work orders use them.
                val laborRequestList = laborCostJson.filter { laborCost ->
                    laborCost.costStatus == ChildAttributeStatus.ADDED.toString() ||
                            laborCost.costStatus == ChildAttributeStatus.EDITED.toString()
                }.mapNotNull { laborCost ->
                    getLaborCostBase(laborCost, domainItem) as? AddInspectionLaborCost
                }

                laborRequestList.forEach {
                    pelnetixService.addInspectionLaborCosts(it)
                }
            }

            // Push Equipment data
            val cwEquipmentJson = DomainItemDataHelper.getValueForKey("cw_equipment_json", domainItem.values_json)
            if (cwEquipmentJson != null && cwEquipmentJson.toString().isNotBlank() && cwEquipmentJson.toString() != "[]") {
                // Decoded like the work order equipment array, with the same blank and empty-array
                // guard.
                val equipmentCostJson = Json.decodeFromString<List<EquipmentCostJson>>(cwEquipmentJson.toString())
                listOf(ChildAttributeStatus.DELETED, ChildAttributeStatus.EDITED).forEach {
                    deleteInspEquipmentCosts(it, pelnetixService, equipmentCostJson)
                }
                // The cast keeps only entries built as AddInspectionEquipmentCost, which needs the
                // item type to resolve to PELNETIX_INSPECTION.
                val laborRequestList = equipmentCostJson.filter { equipmentCost ->
                    equipmentCost.costStatus == ChildAttributeStatus.ADDED.toString() ||
                            equipmentCost.costStatus == ChildAttributeStatus.EDITED.toString()
                }.mapNotNull { equipmentCost ->
                    getEquipmentCostBase(equipmentCost, domainItem) as? AddInspectionEquipmentCost
                }

                laborRequestList.forEach {
                    pelnetixService.addInspectionEquipmentCosts(it)
                }
            }
        }
    }

    /**
     * Request costs are built for every type source other than inspection and work order,
     * including a type that is missing from the cache, so this path's casts also keep entries
     * whose item type is unresolved.
     */
    override suspend fun serviceRequestCostsPush(
        pelnetixService: PelnetixServiceInterface,
        modifiedDomainItem: List<DomainItem>
    ) {
        modifiedDomainItem.forEach { domainItem ->
            // Push Labor data
            val cwLaborJson = DomainItemDataHelper.getValueForKey("cw_labor_json", domainItem.values_json)
            if (cwLaborJson != null && cwLaborJson.toString().isNotEmpty() && cwLaborJson.toString() != "[]") {
                val laborCostJson = Json.decodeFromString<List<LaborCostJson>>(cwLaborJson.toString())
                listOf(ChildAttributeStatus.DELETED, ChildAttributeStatus.EDITED).forEach {
                    // EDITED costs are deleted here and re-added by the loop below.
                    deleteSRLaborCosts(it, pelnetixService, laborCostJson)
                }
                // Keeps only entries that the builder turned into AddRequestLaborCost.
                val laborRequestList = laborCostJson.filter { laborCost ->
                    laborCost.costStatus == ChildAttributeStatus.ADDED.toString() ||
                            laborCost.costStatus == ChildAttributeStatus.EDITED.toString()
                }.mapNotNull { laborCost ->
                    getLaborCostBase(laborCost, domainItem) as? AddRequestLaborCost
                }

                laborRequestList.forEach {
                    pelnetixService.addRequestLaborCosts(it)
                }
            }

            // Push Equipment data
            val cwEquipmentJson = DomainItemDataHelper.getValueForKey("cw_equipment_json", domainItem.values_json)
            if (cwEquipmentJson != null && cwEquipmentJson.toString().isNotBlank() && cwEquipmentJson.toString() != "[]") {
                val equipmentCostJson = Json.decodeFromString<List<EquipmentCostJson>>(cwEquipmentJson.toString())
                listOf(ChildAttributeStatus.DELETED, ChildAttributeStatus.EDITED).forEach {
                    deleteSREquipmentCosts(it, pelnetixService, equipmentCostJson)
                }
                // Keeps only entries that the builder turned into AddRequestEquipmentCost.
                val equipmentRequestList = equipmentCostJson.filter { equipmentCost ->
                    equipmentCost.costStatus == ChildAttributeStatus.ADDED.toString() ||
                            equipmentCost.costStatus == ChildAttributeStatus.EDITED.toString()
                }.mapNotNull { equipmentCost ->
                    getEquipmentCostBase(equipmentCost, domainItem) as? AddRequestEquipmentCost
                }

                equipmentRequestList.forEach {
                    pelnetixService.addRequestEquipmentCosts(it)
                }
            }
        }
    }

    /**
     *  Convert the API object
     */
    private fun getLaborCostBase(
        laborCost: LaborCostJson,
        domainItem: DomainItem,
        updatedTaskIds: Map<String, String> = emptyMap()
    ): LaborCostBase {
        // A null cache result matches neither branch below and so produces a request cost.
        val currentTypeSource = configCache.pelnetixDomainItemTypeSourceCache.get(domainItem.domainitemtype_id) as PelnetixDomainItemSource?
        val laborCostBase: LaborCostBase = if (currentTypeSource == PelnetixDomainItemSource.PELNETIX_INSPECTION) {
            // The inspection and request classes take externalid converted to Int, while the work
            // order class keeps it as workOrderId and also converts it to Long for assetId.
            AddInspectionLaborCost(inspectionRequestId = domainItem.externalid?.toInt())
        } else if (currentTypeSource == PelnetixDomainItemSource.PELNETIX_WORKORDER) {
            AddWorkOrderLaborCost(workOrderId = domainItem.externalid, assetId = domainItem.externalid?.toLong())
        } else {
            AddRequestLaborCost(srrId = domainItem.externalid?.toInt())
        }
        // A missing employee id is sent as the single sid 0 rather than as an empty list.
        laborCostBase.employeeSids = listOf(laborCost.employeeId ?: 0)
        laborCostBase.hours = laborCost.hours
        laborCostBase.acctNum = laborCost.account
        laborCostBase.startDate = laborCost.startDate
        laborCostBase.finishDate = laborCost.finishDate
        laborCostBase.description = laborCost.description

        // Only WO uses cost asset entities and taskIds.
        // Other modules use entityUid and entityType stored on the domain item.
        val costAssets = laborCost.laborCostAsset
        // laborCostAsset is a single object, so at most one entity is sent; in this branch the
        // base was built as AddWorkOrderLaborCost above, so the as? casts below succeed.
        if (currentTypeSource == PelnetixDomainItemSource.PELNETIX_WORKORDER) {
            if (costAssets != null) {
                (laborCostBase as? AddWorkOrderLaborCost)?.apply {
                    entities = listOf(
                        WorkOrderEntity().apply {
                            entityType = costAssets.entityType
                            entityUid = costAssets.entityUid
                        }
                    )
                }
            }

            val laborTasks = laborCost.laborTasks
            // Example: laborTasks ["a1", "17", "x"] with updatedTaskIds {"a1": "305"} resolve to
            // "305", "17" and "x"; "x" does not parse and is dropped, giving [305, 17]. If nothing
            // parses, taskIds is left unset.
            if (laborTasks?.isNotEmpty() == true) {
                val laborTaskIds = laborTasks.mapNotNull { taskIdStr ->
                    // Use the updated task id where one exists
                    val resolvedTaskIdStr = updatedTaskIds[taskIdStr] ?: taskIdStr
                    resolvedTaskIdStr.toIntOrNull()
                }
                if (laborTaskIds.isNotEmpty()) {
                    (laborCostBase as? AddWorkOrderLaborCost)?.taskIds = laborTaskIds
                }
            }
        } else {
            // Other modules than WO attach the domain item's entity to each cost.
            if (DomainItemDataHelper.getValueForKey("entityUid", domainItem.values_json) != null && DomainItemDataHelper.getValueForKey("entityUid", domainItem.values_json) != "0") {
                // Set only when the item has an entityUid value that is not "0"; both values are
                // converted with toString, and entityType can still be null when its key is
                // absent.
                laborCostBase.entityUid = DomainItemDataHelper.getValueForKey("entityUid", domainItem.values_json)?.toString()
                laborCostBase.entityType = DomainItemDataHelper.getValueForKey("entityType", domainItem.values_json)?.toString()
            }
        }

        // Job codes - only the first one is sent
        laborCostBase.employeeJobCode = laborCost.jobCodes?.firstOrNull()
        // Rates - known rate types become flags, the rest are cost codes
        laborCostBase.employeeCostCodes = laborCost.rates?.filterNotNull()?.filter {
            // A rate becomes a cost code only if it contains none of the eight localized rate
            // labels, compared ignoring case; null entries are dropped first, and a null rates
            // list leaves employeeCostCodes null.
            !it.contains(text(SharedRes.strings.labor_rate_regular), true) &&
                    !it.contains(text(SharedRes.strings.labor_rate_benefit), true) &&
                    !it.contains(text(SharedRes.strings.labor_rate_holiday), true) &&
                    !it.contains(text(SharedRes.strings.labor_rate_overhead), true) &&
                    !it.contains(text(SharedRes.strings.labor_rate_overtime), true) &&
                    !it.contains(text(SharedRes.strings.labor_rate_shift_drift), true) &&
                    !it.contains(text(SharedRes.strings.labor_rate_standby), true) &&
                    !it.contains(text(SharedRes.strings.labor_rate_other), true)
        }
        // Each rate sets at most one flag, the first label in this order that it contains, and
        // this contains check is case-sensitive. Flags are only ever set to true here; a rate that
        // names no label sets nothing.
        laborCost.rates?.filterNotNull()?.forEach { rate ->
            when {
                rate.contains(text(SharedRes.strings.labor_rate_regular)) -> laborCostBase.employeeRegular = true
                rate.contains(text(SharedRes.strings.labor_rate_benefit)) -> laborCostBase.employeeBenefit = true
                rate.contains(text(SharedRes.strings.labor_rate_holiday)) -> laborCostBase.employeeHoliday = true
                rate.contains(text(SharedRes.strings.labor_rate_overhead)) -> laborCostBase.employeeOverhead = true
                rate.contains(text(SharedRes.strings.labor_rate_overtime)) -> laborCostBase.employeeOvertime = true
                rate.contains(text(SharedRes.strings.labor_rate_shift_drift)) -> laborCostBase.employeeShiftDiff = true
                rate.contains(text(SharedRes.strings.labor_rate_standby)) -> laborCostBase.employeeStandby = true
                rate.contains(text(SharedRes.strings.labor_rate_other)) -> laborCostBase.employeeOther = true
            }
        }

        return laborCostBase
    }

    private fun getEquipmentCostBase(
        equipmentCost: EquipmentCostJson,
        domainItem: DomainItem,
        updatedTaskIds: Map<String, String> = emptyMap()
    ): EquipmentCostBase {
        // Type selection matches getLaborCostBase: inspection, work order, and anything else,
        // including an unresolved type, becomes a request cost.
        val currentTypeSource = configCache.pelnetixDomainItemTypeSourceCache.get(domainItem.domainitemtype_id) as PelnetixDomainItemSource?
        val equipmentCostBase: EquipmentCostBase = if (currentTypeSource == PelnetixDomainItemSource.PELNETIX_INSPECTION) {
            AddInspectionEquipmentCost(inspectionRequestId = domainItem.externalid?.toInt())
        } else if (currentTypeSource == PelnetixDomainItemSource.PELNETIX_WORKORDER) {
            AddWorkOrderEquipmentCost(workOrderId = domainItem.externalid, assetId = domainItem.externalid?.toLong())
        } else {
            AddRequestEquipmentCost(srrId = domainItem.externalid?.toInt())
        }
        // As with labor, a missing equipment id becomes the single sid 0; units and operatorId are
        // copied, and no description field is set for equipment.
        equipmentCostBase.equipmentSids = listOf(equipmentCost.equipmentId ?: 0)
        equipmentCostBase.hours = equipmentCost.hours
        equipmentCostBase.units = equipmentCost.units
        equipmentCostBase.acctNum = equipmentCost.account
        equipmentCostBase.startDate = equipmentCost.startDate
        equipmentCostBase.finishDate = equipmentCost.finishDate
        equipmentCostBase.operatorId = equipmentCost.operatorId

        // Only WO uses cost asset entities and taskIds.
        // Other modules use entityUid and entityType stored on the domain item.
        val costAssets = equipmentCost.equipmentCostAsset
        // equipmentCostAsset is a single object, so at most one entity is attached, and only for
        // work orders.
        if (currentTypeSource == PelnetixDomainItemSource.PELNETIX_WORKORDER) {
            if (costAssets != null) {
                (equipmentCostBase as? AddWorkOrderEquipmentCost)?.apply {
                    entities = listOf(
                        WorkOrderEntity().apply {
                            entityType = costAssets.entityType
                            entityUid = costAssets.entityUid
                        }
                    )
                }
            }

            val equipmentTasks = equipmentCost.equipmentTasks
            if (equipmentTasks?.isNotEmpty() == true) {
                // Task ids are resolved through updatedTaskIds first, and values that do not parse
                // as Int are dropped, as in the labor builder.
                val equipmentTaskIds = equipmentTasks.mapNotNull { taskIdStr ->
                    // Use the updated task id where one exists
                    val resolvedTaskIdStr = updatedTaskIds[taskIdStr] ?: taskIdStr
                    resolvedTaskIdStr.toIntOrNull()
                }
                if (equipmentTaskIds.isNotEmpty()) {
                    (equipmentCostBase as? AddWorkOrderEquipmentCost)?.taskIds = equipmentTaskIds
                }
            }
        } else {
            // Other modules than WO attach the domain item's entity to each cost.
            if (DomainItemDataHelper.getValueForKey("entityUid", domainItem.values_json) != null && DomainItemDataHelper.getValueForKey("entityUid", domainItem.values_json) != "0") {
                // Only set when the item carries an entityUid other than "0"; values are sent as
                // strings.
                equipmentCostBase.entityUid = DomainItemDataHelper.getValueForKey("entityUid", domainItem.values_json)?.toString()
                equipmentCostBase.entityType = DomainItemDataHelper.getValueForKey("entityType", domainItem.values_json)?.toString()
            }
        }

        return equipmentCostBase
    }

    private fun getMaterialCostBase(
        domainItem: DomainItem,
        materialCostJson: MaterialCostJson,
        updatedTaskIds: Map<String, String> = emptyMap()
    ): AddWorkOrderMaterialCost {
        // quantity comes from units, and a missing material id becomes the single sid 0.
        val materialCostBase = AddWorkOrderMaterialCost(
            acctNum = materialCostJson.account,
            materialSids = listOf(materialCostJson.materialId ?: 0),
            transDate = materialCostJson.transDate,
            quantity = materialCostJson.units,
            workOrderId = domainItem.externalid,
            assetId = domainItem.externalid?.toLong(),
            source = materialCostJson.source,
        )
        // After the normalization in workOrderCostsPush, this list holds zero or one asset.
        val costAssets = materialCostJson.materialCostAsset?.let { json.decodeFromJsonElement<List<CostAssetJson>>(it) }
        // Only a single asset is sent as an entity; any other non-null list, including an empty
        // one, only logs the warning and sends no entities.
        if (costAssets?.size == 1) {
            val costAsset = costAssets.get(0)
            materialCostBase.entities = listOf(WorkOrderEntity().apply {
                entityType = costAsset.entityType
                entityUid = costAsset.entityUid
            })
        } else if (costAssets != null) {
            warn("Unexpected.. More than one asset associated to material entry..$costAssets")
        }
        val materialTasks = materialCostJson.materialTasks
        if (materialTasks?.isNotEmpty() == true) {
            val materialTaskIds = materialTasks.mapNotNull { taskIdStr ->
                // Use the updated task id where one exists
                val resolvedTaskIdStr = updatedTaskIds[taskIdStr] ?: taskIdStr
                resolvedTaskIdStr.toIntOrNull()
            }
            if (materialTaskIds.isNotEmpty()) {
                // A material that is not found in the cache, or whose splittable flag is not true,
                // is treated as not splittable.
                val material =
                    configCache.materialsByMaterialSidCache.get(materialCostJson.materialId?.toString() ?: "") as Material?
                materialCostBase.taskIds = if (material?.splittable == true) {
                    materialTaskIds
                } else {
                    // Example: resolved ids [305, 17] are sent as [305, 17] for a splittable
                    // material and as [305] otherwise.
                    listOf(materialTaskIds.first())
                }
            }
        }

        return materialCostBase
    }

    /**
     * Reduces the stored asset to one CostAssetJson or null. Null and JSON null give null, an
     * object is decoded directly, a string is parsed as JSON and passed back into this method, and
     * an array is read through its first element only.
     */
    private fun decodeMaterialCostAsset(
        json: Json,
        element: JsonElement?,
    ): CostAssetJson? {
        if (element == null || element == JsonNull) {
            return null
        }
        return when (element) {
            is JsonObject -> json.decodeFromJsonElement<CostAssetJson>(element)
            is JsonArray -> {
                // An empty array yields null; elements after the first are ignored.
                val first = element.firstOrNull() ?: return null
                when (first) {
                    is JsonPrimitive -> {
                        // Only a string first element is used: its content is parsed as JSON and
                        // decoded when it is an object, and a parse failure is caught and yields
                        // null.
                        if (!first.isString) {
                            null
                        } else {
                            runCatching { json.parseToJsonElement(first.content) }
                                .getOrNull()
                                ?.let { nested ->
                                    when (nested) {
                                        is JsonObject -> json.decodeFromJsonElement<CostAssetJson>(nested)
                                        else -> null
                                    }
                                }
                        }
                    }
                    else -> null
                }
            }
            is JsonPrimitive -> {
                if (!element.isString) {
                    null
                } else {
                    // The recursion unwraps a value encoded as a string one or more times; each
                    // call strips one layer of quoting, and unparsable content yields null.
                    val parsed = runCatching { json.parseToJsonElement(element.content) }.getOrNull() ?: return null
                    decodeMaterialCostAsset(json, parsed)
                }
            }
        }
    }

    /**
     * Rewrites each entry's material_storeroom_stock field when it holds a JSON array encoded as a
     * string, storing a real JSON array of ChoiceWithInput objects instead, so that this field is
     * structured JSON before the material list is decoded.
     */
    private fun normalizeMaterialCostJsonForLegacyStoreroomStock(materialJson: String): String {
        val root = json.parseToJsonElement(materialJson)
        // Any root other than an array is returned unchanged.
        if (root !is JsonArray) return materialJson

        val key = "material_storeroom_stock"
        var anyChange = false
        val updatedArray = JsonArray(
            root.map { entry ->
                if (entry !is JsonObject) return@map entry
                val materialStockField = entry[key] ?: return@map entry
                // Entries without the key, with a non-string value such as an array that is
                // already structured, or with a blank string are kept as they are.
                if (materialStockField !is JsonPrimitive || !materialStockField.isString) return@map entry
                val rawStock = materialStockField.content
                if (rawStock.isBlank()) return@map entry

                // Content that does not parse, or that parses to something other than an array,
                // also leaves the entry unchanged.
                val parsed = runCatching { json.parseToJsonElement(rawStock) }.getOrNull() ?: return@map entry
                if (parsed !is JsonArray) return@map entry

                // First tries the StoreroomMaterials shape and converts each row with
                // toChoiceWithInputForSync.
                val normalizedStoreroomMaterials = runCatching {
                    json.decodeFromJsonElement<List<StoreroomMaterials>>(parsed)
                }.getOrNull()

                val replacement = if (normalizedStoreroomMaterials != null) {
                    json.encodeToJsonElement(
                        ListSerializer(ChoiceWithInput.serializer()),
                        normalizedStoreroomMaterials.map { it.toChoiceWithInputForSync() },
                    )
                } else {
                    // Fallback: when the array already decodes as ChoiceWithInput, the parsed
                    // array itself is stored in place of the string; when it fits neither shape,
                    // the entry is left unchanged.
                    runCatching { json.decodeFromJsonElement<List<ChoiceWithInput>>(parsed) }
                        .getOrNull()
                        ?.let { parsed }
                        ?: return@map entry
                }

                anyChange = true
                // Example: {"material_storeroom_stock": "[...]"} becomes
                // {"material_storeroom_stock": [...]}, with the other fields of the entry kept.
                JsonObject(entry.toMutableMap().apply { put(key, replacement) })
            },
        )

        // When no field was replaced, the input string is returned as it came, so data that needs
        // no rewrite is not re-serialized.
        return if (anyChange) {
            json.encodeToString(JsonElement.serializer(), updatedArray)
        } else {
            materialJson
        }
    }

    /**
     * The STOCK value is present only when stockOnHand is non-null. Otherwise valuesMap is an empty
     * map.
     */
    private fun StoreroomMaterials.toChoiceWithInputForSync(): ChoiceWithInput {
        val valuesMap = buildMap<String, JsonElement> {
            stockOnHand?.let { put("STOCK", JsonPrimitive(it)) }
        }
        // The result has the ChoiceWithInput shape that the normalizer's fallback branch accepts,
        // so converted legacy stock rows and current rows end up in the same form.
        return ChoiceWithInput(
            id = materialSid,
            displayName = materialName,
            input = value,
            valuesMap = valuesMap,
        )
    }
}
