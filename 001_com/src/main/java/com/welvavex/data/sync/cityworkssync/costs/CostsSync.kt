/*
 * Pushes locally changed cost entries to the Pelnetix service for three kinds of domain item: work
 * orders, inspections and service requests. Each push method walks the given items and reads the
 * labor and equipment JSON arrays stored in each item's values_json; the work order push also
 * reads material. It sends each entry marked ADDED as its own call, and sends the ids of entries
 * marked DELETED as one batch per cost kind. The private builders turn one JSON entry into a
 * request object, choosing the subclass from the item's type source held in configCache. The push
 * methods then send only results whose subclass matches their own endpoint. Calls run one after
 * another for each item and kind, with adds before deletes.
 */
package com.welvavex.data.sync.cityworkssync.costs

import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.attributedefinition.ChildAttributeStatus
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
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import com.welvavex.unity.api.model.EquipmentCostJson
import com.welvavex.unity.api.model.LaborCostJson
import com.welvavex.unity.api.model.MaterialCostJson
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import tables.DomainItem

/**
 * Data sync class responsible for handling the cost data sync.
 */
class CostsSync(private val configCache: ConfigCacheInterface) : CostsSyncInterface {

    /**
     * Handles labor, then equipment, then material for each item in order. A kind is skipped when
     * its JSON is missing, empty or exactly "[]". A malformed JSON string makes decodeFromString
     * throw. That ends the loop, so later kinds of this item and all later items are not sent.
     */
    override suspend fun workOrderCostsPush(
        pelnetixService: PelnetixServiceInterface,
        modifiedDomainItem: List<DomainItem>
    ) {
        for (domainItem in modifiedDomainItem) {
            // The lookup result is turned into a string. A null lookup stays null through the safe
            // call, and the whole labor block is skipped.
            val laborJson = (DomainItemDataHelper.getValueForKey("cw_labor_json", domainItem.values_json))?.toString()
            if (laborJson != null && (laborJson.isNotEmpty()) && laborJson != "[]") {
                val laborCosts = Json.decodeFromString(
                    ListSerializer(LaborCostJson.serializer()),
                    laborJson
                )
                // With ignoreCase set to false the status match is case-sensitive, so an entry
                // whose status is "added" is not picked up.
                val addedLabors = laborCosts.filter { laborCost ->
                    laborCost.costStatus.equals(
                        ChildAttributeStatus.ADDED.toString(),
                        false
                    )
                }
                // Each added entry costs one service call. getLaborCostBase returns an
                // AddWorkOrderLaborCost only when the item's cached type source is
                // PELNETIX_WORKORDER. For any other source the built object fails this check, and
                // the entry is skipped without a call or a log line.
                for (addLaborCost in addedLabors) {
                    val addWorkOrderLaborCost = getLaborCostBase(addLaborCost, domainItem)
                    if (addWorkOrderLaborCost is AddWorkOrderLaborCost) {
                        pelnetixService.addWorkOrderLaborCosts(addWorkOrderLaborCost)
                    }
                }
                // Deletes need a server id, so entries with a null or 0 costId are dropped. For
                // example, DELETED entries with ids 12, null and 0 produce [12]. The filter's null
                // check is what makes the !! in map hold.
                val deletedLabors = laborCosts.filter { laborCost ->
                    laborCost.costStatus.equals(
                        ChildAttributeStatus.DELETED.toString(),
                        false
                    ) && (laborCost.costId != null && laborCost.costId != 0)
                }.map { it.costId!! }
                // The delete endpoint is called once with the whole id list, and only when the
                // list has at least one id.
                if (deletedLabors.isNotEmpty()) {
                    info("Deleting WorkOrder Labor Costs - $deletedLabors")
                    pelnetixService.deleteWorkOrderLaborCosts(deletedLabors)
                }
            }

            val equipmentJson =
                (DomainItemDataHelper.getValueForKey("cw_equipment_json", domainItem.values_json))?.toString()
            // This check uses isNotBlank, so a string of only whitespace is skipped here as well
            // as an empty one.
            if (equipmentJson != null && equipmentJson.isNotBlank() && equipmentJson != "[]") {
                val equipmentCosts = Json.decodeFromString(
                    ListSerializer(EquipmentCostJson.serializer()),
                    equipmentJson
                )
                val addedEquipments = equipmentCosts.filter { equipmentCost ->
                    equipmentCost.costStatus.equals(
                        ChildAttributeStatus.ADDED.toString(),
                        false
                    )
                }
                for (addEquipmentCost in addedEquipments) {
                    val addEquipmentCostBase = getEquipmentCostBase(addEquipmentCost, domainItem)
                    // Only items whose type source is PELNETIX_WORKORDER yield
                    // AddWorkOrderEquipmentCost, so added equipment on any other item is skipped
                    // without a call.
                    if (addEquipmentCostBase is AddWorkOrderEquipmentCost) {
                        pelnetixService.addWorkOrderEquipmentCosts(addEquipmentCostBase)
                    }
                }
                // Same id rule as labor: only DELETED entries with a non-null, non-zero costId are
                // collected.
                val deletedEquipments = equipmentCosts.filter { equipmentCost ->
                    equipmentCost.costStatus.equals(
                        ChildAttributeStatus.DELETED.toString(),
                        false
                    ) && (equipmentCost.costId != null && equipmentCost.costId != 0)
                }.map { it.costId!! }
                if (deletedEquipments.isNotEmpty()) {
                    info("Deleting WorkOrder Equipment Costs - $deletedEquipments")
                    pelnetixService.deleteWorkOrderEquipmentCosts(deletedEquipments)
                }
            }

            val materialJson =
                (DomainItemDataHelper.getValueForKey("cw_material_json", domainItem.values_json))?.toString()
            if (materialJson != null && materialJson.isNotBlank() && materialJson != "[]") {
                // Material decoding uses the imported json instance rather than Json. Any
                // configuration that instance carries therefore applies here and to inspection
                // labor, but not to the other blocks.
                val materialCosts = json.decodeFromString(
                    ListSerializer(MaterialCostJson.serializer()),
                    materialJson
                )
                val addedMaterials = materialCosts.filter { materialCost ->
                    materialCost.costStatus.equals(
                        ChildAttributeStatus.ADDED.toString(),
                        false
                    )
                }
                // Unlike labor and equipment, material entries have no subclass check. Every added
                // entry is built as an AddWorkOrderMaterialCost and sent, whatever the item's type
                // source.
                for (addMaterialCost in addedMaterials) {
                    val addMaterialCostBase = getMaterialCostBase(domainItem, addMaterialCost)
                    pelnetixService.addWorkOrderMaterialCosts(addMaterialCostBase)
                }
                // Deleted material ids follow the same rule: a status of exactly DELETED and a
                // costId that is neither null nor 0.
                val deletedMaterials = materialCosts.filter { materialCost ->
                    materialCost.costStatus.equals(
                        ChildAttributeStatus.DELETED.toString(),
                        false
                    ) && (materialCost.costId != null && materialCost.costId != 0)
                }.map { it.costId!! }
                if (deletedMaterials.isNotEmpty()) {
                    info("Deleting WorkOrder Material Costs - $deletedMaterials")
                    pelnetixService.deleteWorkOrderMaterialCosts(deletedMaterials)
                }
            }
        }
    }

    /**
     * Follows the same flow as the work order push, but only for labor and equipment; no material
     * JSON is read. Adds reach the service only when the builder produces an inspection subclass.
     * Deletes are not checked by type, so every qualifying id from any item in the list goes to
     * the inspection delete calls.
     */
    override suspend fun inspectionCostsPush(
        pelnetixService: PelnetixServiceInterface,
        modifiedDomainItem: List<DomainItem>
    ) {
        for (domainItem in modifiedDomainItem) {
            val laborJson = (DomainItemDataHelper.getValueForKey("cw_labor_json", domainItem.values_json))?.toString()
            if (laborJson != null && (laborJson.isNotEmpty()) && laborJson != "[]") {
                val laborCosts = json.decodeFromString(
                    ListSerializer(LaborCostJson.serializer()),
                    laborJson
                )
                val addedLabors = laborCosts.filter { laborCost ->
                    laborCost.costStatus.equals(
                        ChildAttributeStatus.ADDED.toString(), false
                    )
                }
                for (addLaborCost in addedLabors) {
                    val addInspectionLaborCost =
                        getLaborCostBase(addLaborCost, domainItem)
                    // Only items whose cached type source is PELNETIX_INSPECTION yield
                    // AddInspectionLaborCost. For any other item, added labor is not sent here.
                    if (addInspectionLaborCost is AddInspectionLaborCost) {
                        pelnetixService.addInspectionLaborCosts(addInspectionLaborCost)
                    }
                }
                val deletedLabors = laborCosts.filter { laborCost ->
                    laborCost.costStatus.equals(
                        ChildAttributeStatus.DELETED.toString(),
                        false
                    ) && (laborCost.costId != null && laborCost.costId != 0)
                }.map { it.costId!! }
                // The labor delete batch is sent per item, so two items each with deleted labor
                // make two delete calls.
                if (deletedLabors.isNotEmpty()) {
                    info("Deleting Inspection Labor Costs - $deletedLabors")
                    pelnetixService.deleteInspectionLaborCosts(deletedLabors)
                }
            }

            val equipmentJson =
                (DomainItemDataHelper.getValueForKey("cw_equipment_json", domainItem.values_json))?.toString()
            // The equipment block runs on its own: it does not depend on whether labor was present
            // or sent.
            if (equipmentJson != null && (equipmentJson.isNotBlank() && equipmentJson != "[]")) {
                val equipmentCosts = Json.decodeFromString(
                    ListSerializer(EquipmentCostJson.serializer()),
                    equipmentJson
                )
                val addedEquipments = equipmentCosts.filter { equipmentCost ->
                    equipmentCost.costStatus.equals(ChildAttributeStatus.ADDED.toString(), false)
                }
                for (addEquipmentCost in addedEquipments) {
                    val addEquipmentCostBase = getEquipmentCostBase(addEquipmentCost, domainItem)
                    // AddInspectionEquipmentCost is built only for PELNETIX_INSPECTION items, so
                    // other items' added equipment is skipped.
                    if (addEquipmentCostBase is AddInspectionEquipmentCost) {
                        pelnetixService.addInspectionEquipmentCosts(addEquipmentCostBase)
                    }
                }
                // The status is compared with the literal "DELETED". It lines up with
                // ChildAttributeStatus.DELETED only while that value's toString gives the same
                // text.
                val deletedEquipments = equipmentCosts.filter { equipmentCost ->
                    equipmentCost.costStatus.equals(
                        "DELETED",
                        false
                    ) && (equipmentCost.costId != null && equipmentCost.costId != 0)
                }.map { it.costId!! }
                if (deletedEquipments.isNotEmpty()) {
                    info("Deleting Inspection Equipment Costs - $deletedEquipments")
                    pelnetixService.deleteInspectionEquipmentCosts(deletedEquipments)
                }
            }
        }
    }

    /**
     * Pushes labor and equipment for service requests. The builders choose the request subclasses
     * for any type source other than inspection or work order, so every item in that group passes
     * the checks below. Inspection and work order items send no adds here, but their deleted ids
     * are still sent.
     */
    override suspend fun serviceRequestCostsPush(
        pelnetixService: PelnetixServiceInterface,
        modifiedDomainItem: List<DomainItem>
    ) {
        for (domainItem in modifiedDomainItem) {
            val laborJson = (DomainItemDataHelper.getValueForKey("cw_labor_json", domainItem.values_json))?.toString()
            if (laborJson != null && (laborJson.isNotEmpty()) && laborJson != "[]") {
                val laborCosts = Json.decodeFromString(
                    ListSerializer(LaborCostJson.serializer()),
                    laborJson
                )
                val addedLabors = laborCosts.filter { laborCost ->
                    laborCost.costStatus.equals(ChildAttributeStatus.ADDED.toString(), false)
                }
                for (addLaborCost in addedLabors) {
                    val addRequestLaborCost = getLaborCostBase(addLaborCost, domainItem)
                    // AddRequestLaborCost comes from the builders' fallback branch, which covers
                    // any cached source other than inspection or work order.
                    if (addRequestLaborCost is AddRequestLaborCost) {
                        pelnetixService.addRequestLaborCosts(addRequestLaborCost)
                    }
                }
                // Only DELETED entries with a non-null, non-zero costId are collected into the
                // request labor delete batch.
                val deletedLabors = laborCosts.filter { laborCost ->
                    laborCost.costStatus.equals(
                        ChildAttributeStatus.DELETED.toString(),
                        false
                    ) && (laborCost.costId != null && laborCost.costId != 0)
                }.map { it.costId!! }
                if (deletedLabors.isNotEmpty()) {
                    info("Deleting ServiceRequest Labor Costs - $deletedLabors")
                    pelnetixService.deleteRequestLaborCosts(deletedLabors)
                }
            }

            val equipmentJson =
                (DomainItemDataHelper.getValueForKey("cw_equipment_json", domainItem.values_json))?.toString()
            if (equipmentJson != null && (equipmentJson.isNotBlank() && equipmentJson != "[]")) {
                val equipmentCosts = Json.decodeFromString(
                    ListSerializer(EquipmentCostJson.serializer()),
                    equipmentJson
                )
                val addedEquipments = equipmentCosts.filter { equipmentCost ->
                    equipmentCost.costStatus.equals(ChildAttributeStatus.ADDED.toString(), false)
                }
                for (addEquipmentCost in addedEquipments) {
                    val addEquipmentCostBase = getEquipmentCostBase(addEquipmentCost, domainItem)
                    // AddRequestEquipmentCost also comes from the fallback branch, so this check
                    // passes for the same items as the labor check above.
                    if (addEquipmentCostBase is AddRequestEquipmentCost) {
                        pelnetixService.addRequestEquipmentCosts(addEquipmentCostBase)
                    }
                }
                // This is also matched against the literal "DELETED" rather than the enum's
                // toString.
                val deletedEquipments = equipmentCosts.filter { equipmentCost ->
                    equipmentCost.costStatus.equals(
                        "DELETED",
                        false
                    ) && (equipmentCost.costId != null && equipmentCost.costId != 0)
                }.map { it.costId!! }
                if (deletedEquipments.isNotEmpty()) {
                    info("Deleting Request Equipment Costs - $deletedEquipments")
                    pelnetixService.deleteRequestEquipmentCosts(deletedEquipments)
                }
            }
        }
    }

    /**
     * Builds the labor request for one JSON entry. The subclass follows the item's cached type
     * source. The inspection and request variants take the external id as an Int. The work order
     * variant takes it both as given and as a Long. Shared fields are then copied onto the
     * LaborCostBase, so callers can tell the variants apart only by subclass.
     */
    private fun getLaborCostBase(laborCost: LaborCostJson, domainItem: DomainItem): LaborCostBase {
        val currentTypeSource =
            configCache.pelnetixDomainItemTypeSourceCache.get(domainItem.domainitemtype_id)
        val externalId = domainItem.externalid
        val laborCostBase =
            if (currentTypeSource == PelnetixDomainItemSource.PELNETIX_INSPECTION) {
                AddInspectionLaborCost(externalId?.toInt())
            } else if (currentTypeSource == PelnetixDomainItemSource.PELNETIX_WORKORDER) {
                AddWorkOrderLaborCost(externalId, externalId?.toLong())
            } else {
                AddRequestLaborCost(externalId?.toInt())
            }

        // A missing employeeId still produces a one-element list, [0], and never an empty list.
        laborCostBase.employeeSids = listOf(laborCost.employeeId ?: 0)
        laborCostBase.hours = laborCost.hours
        laborCostBase.acctNum = laborCost.account
        laborCostBase.startDate = laborCost.startDate
        laborCostBase.finishDate = laborCost.finishDate
        laborCostBase.description = laborCost.description

        // Work orders take their asset from the cost entry itself. Other types take entityUid and
        // entityType from the domain item's own values_json.
        val costAssets = laborCost.laborCostAsset
        if (currentTypeSource == PelnetixDomainItemSource.PELNETIX_WORKORDER) {
            if (costAssets != null) {
                (laborCostBase as? AddWorkOrderLaborCost)?.let {
                    // The as? cast always succeeds on this branch, because a PELNETIX_WORKORDER
                    // source built an AddWorkOrderLaborCost above. A null asset leaves entities
                    // unset.
                    val entity = WorkOrderEntity().apply {
                        this.entityType = costAssets.entityType
                        this.entityUid = costAssets.entityUid
                    }
                    it.entities = listOf(entity)
                }
            }
        } else {
            // The entity is set only when entityUid is present and is not the string "0"; the key
            // is looked up again for each use. entityType is copied only inside this check, so it
            // is never set without a uid.
            if (DomainItemDataHelper.getValueForKey("entityUid", domainItem.values_json) != null && DomainItemDataHelper.getValueForKey("entityUid", domainItem.values_json) != "0"
            ) {
                val entityUid = DomainItemDataHelper.getValueForKey("entityUid", domainItem.values_json)
                laborCostBase.entityUid = entityUid?.toString()

                val entityType = DomainItemDataHelper.getValueForKey("entityType", domainItem.values_json)
                laborCostBase.entityType = entityType?.toString()
            }
        }

        // The rates text is matched by substring against label strings from SharedRes, in the
        // order below. The when stops at the first hit, so at most one employee flag is set. For
        // example, a rates string holding both the regular and overtime labels sets only
        // employeeRegular. Null rates, or text with no matching label, leave every flag unset.
        laborCost.rates?.let {
            when {
                it.contains(text(SharedRes.strings.labor_rate_regular)) -> {
                    laborCostBase.employeeRegular = true
                }
                it.contains(text(SharedRes.strings.labor_rate_benefit)) -> {
                    laborCostBase.employeeBenefit = true
                }
                it.contains(text(SharedRes.strings.labor_rate_holiday)) -> {
                    laborCostBase.employeeHoliday = true
                }
                it.contains(text(SharedRes.strings.labor_rate_overhead)) -> {
                    laborCostBase.employeeOverhead = true
                }
                it.contains(text(SharedRes.strings.labor_rate_overtime)) -> {
                    laborCostBase.employeeOvertime = true
                }
                it.contains(text(SharedRes.strings.labor_rate_shift_drift)) -> {
                    laborCostBase.employeeShiftDiff = true
                }
                it.contains(text(SharedRes.strings.labor_rate_standby)) -> {
                    laborCostBase.employeeStandby = true
                }
                it.contains(text(SharedRes.strings.labor_rate_other)) -> {
                    laborCostBase.employeeOther = true
                }
            }
        }
        return laborCostBase
    }

    /**
     * Equipment counterpart of getLaborCostBase: it uses the same subclass choice, the same
     * externalId conversions and the same entity rules. It also copies units, but it has no
     * description and no rate flags.
     */
    private fun getEquipmentCostBase(
        equipmentCost: EquipmentCostJson,
        domainItem: DomainItem
    ): EquipmentCostBase {
        val currentTypeSource =
            configCache.pelnetixDomainItemTypeSourceCache.get(domainItem.domainitemtype_id)
        val externalId = domainItem.externalid
        val equipmentCostBase =
            if (currentTypeSource == PelnetixDomainItemSource.PELNETIX_INSPECTION) {
                AddInspectionEquipmentCost(externalId?.toInt())
            } else if (currentTypeSource == PelnetixDomainItemSource.PELNETIX_WORKORDER) {
                AddWorkOrderEquipmentCost(externalId, externalId?.toLong())
            } else {
                AddRequestEquipmentCost(externalId?.toInt())
            }

        // A null equipmentId becomes [0], as the employee id does for labor.
        equipmentCostBase.equipmentSids = listOf(equipmentCost.equipmentId ?: 0)
        equipmentCostBase.hours = equipmentCost.hours
        equipmentCostBase.units = equipmentCost.units
        equipmentCostBase.acctNum = equipmentCost.account
        equipmentCostBase.startDate = equipmentCost.startDate
        equipmentCostBase.finishDate = equipmentCost.finishDate

        val costAssets = equipmentCost.equipmentCostAsset
        // Work orders take the asset from the cost entry, wrapped as a single WorkOrderEntity.
        // Other types read entityUid and entityType from values_json.
        if (currentTypeSource == PelnetixDomainItemSource.PELNETIX_WORKORDER) {
            if (costAssets != null) {
                (equipmentCostBase as? AddWorkOrderEquipmentCost)?.let {
                    val entity = WorkOrderEntity().apply {
                        this.entityType = costAssets.entityType
                        this.entityUid = costAssets.entityUid
                    }
                    it.entities = listOf(entity)
                }
            }
        } else {
            // entityUid must be non-null and must not equal the string "0" before either entity
            // field is copied.
            if (DomainItemDataHelper.getValueForKey("entityUid", domainItem.values_json) != null && DomainItemDataHelper.getValueForKey("entityUid", domainItem.values_json) != "0"
            ) {
                val entityUid = DomainItemDataHelper.getValueForKey("entityUid", domainItem.values_json)
                equipmentCostBase.entityUid = entityUid?.toString()

                val entityType = DomainItemDataHelper.getValueForKey("entityType", domainItem.values_json)
                equipmentCostBase.entityType = entityType?.toString()
            }
        }
        return equipmentCostBase
    }

    /**
     * Builds a work order material request for any item without consulting the type source. The
     * arguments are positional, so their order must match the constructor of
     * AddWorkOrderMaterialCost; the two nulls leave those parameters unset. The external id is
     * passed both as given and as a Long, and a null materialId becomes [0].
     */
    private fun getMaterialCostBase(
        domainItem: DomainItem,
        materialCostJson: MaterialCostJson
    ): AddWorkOrderMaterialCost {
        val externalId = domainItem.externalid
        val addWorkOrderMaterialCost = AddWorkOrderMaterialCost(
            materialCostJson.account,
            null,
            listOf(materialCostJson.materialId ?: 0),
            materialCostJson.transDate,
            materialCostJson.units,
            externalId,
            externalId?.toLong(),
            null,
            materialCostJson.source
        )

        // Material entries attach only the asset stored on the cost entry. The item's own
        // entityUid in values_json is not consulted.
        val costAssets = materialCostJson.materialCostAsset
        if (costAssets != null) {
            val entity = WorkOrderEntity()
            entity.entityType = costAssets.entityType
            entity.entityUid = costAssets.entityUid

            addWorkOrderMaterialCost.entities = listOf(entity)
        }
        return addWorkOrderMaterialCost
    }
}
