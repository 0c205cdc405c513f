/*
 * Declares twelve operations built around DomainItem lists, JSON value maps and status codes. Only
 * the two child-item lookups suspend, so only they need a coroutine. The two converters share
 * userId and a nullable queryId. The other methods take existing items, id strings or nothing.
 */
package com.welvavex.data.sync.cityworkssync.workorders

import com.welvavex.kmp.pelnetix.api.models.CodeDesc
import com.welvavex.kmp.pelnetix.api.models.WOTask
import com.welvavex.kmp.pelnetix.api.models.WorkOrderBase
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.WorkOrderEquipmentCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.WorkOrderLaborCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.WorkOrderMaterialCost
import com.welvavex.kmp.pelnetix.api.models.workorder.WOCustField
import com.welvavex.kmp.pelnetix.api.models.workorder.entities.WorkOrderEntity
import kotlinx.serialization.json.JsonElement
import tables.DomainItem

interface WorkOrdersDomainItemUtilInterface {
	/**
	 * The per-work-order side data arrives in mutable maps keyed by String, with nullable values.
	 * queryId may be null.
	 */
	fun convertPelnetixWorkorderToDomainItems(userId: String,
	    workorders: List<WorkOrderBase>, instructions: MutableMap<String, String?>,
	    comments: MutableMap<String, String?>,
	    relatedBaseUrl: String,
	    laborCostMap: MutableMap<String, List<WorkOrderLaborCost>?>,
	    equipmentCostMap: MutableMap<String, List<WorkOrderEquipmentCost>?>,
	    materialCostMap: MutableMap<String, List<WorkOrderMaterialCost>?>,
	    workorderTaskMap: MutableMap<String, List<WOTask>?>,
	    queryId: Int?): List<DomainItem>

	fun persistWorkOrderCustomFields(domainItems: List<DomainItem>, workOrderCustomFields: Map<String, List<WOCustField>?>)

	fun updateDomainItemValuesJson(parentDomainItem: DomainItem)
	/**
	 * The value map itself is nullable, so an implementation may receive null.
	 */
	fun updateOnWorkOrderCompleteStatus(valueJsonMap: MutableMap<String, JsonElement>?)
	fun validateAndRemoveWorkorders(workorders: List<String>)

	/**
	 * Mirrors the converter above: it takes userId and a nullable queryId, plus the parent items
	 * and the entity list.
	 */
	fun convertWorkOrderEntitiesToAssociatedAssets(userId: String,
	parentDomainItems: List<DomainItem>, workOrderEntities: List<WorkOrderEntity>,
	    queryId: Int?)

	fun findPelnetixWorkOrders(): List<DomainItem>
	suspend fun findDeletedChildDomainItemFromWorkOrders(): List<DomainItem>
	suspend fun findUnlinkedChildDomainItemFromWorkOrders(): List<DomainItem>
	/**
	 * The start and end status getters both return a nullable CodeDesc, so callers must handle
	 * null.
	 */
	fun getWorkOrderStartStatus(): CodeDesc?
	fun getWorkOrderEndStatus(): CodeDesc?
	fun getWorkorderAttributeColumns(): List<String>
}
