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

/**
 * Finds, converts and persists Pelnetix work orders stored as domain items.
 */
interface WorkOrdersDomainItemUtilInterface {

        /**
         * Returns a nullable list, so callers must treat null separately from an empty result.
         */
        suspend fun findDeletedChildDomainItemFromWorkOrders(): List<DomainItem>?

        suspend fun findUnlinkedChildDomainItemFromWorkOrders(): List<DomainItem>?

    /**
     * The PelnetixServer's work orders are a particular tables/domains.
     * Generic DI would pull ALL domain items. findPelnetixWorkOrders would return ONLY the work orders.
     */
    fun findPelnetixWorkOrders(): List<DomainItem>

    /**
     * Both statuses are nullable, and callers must handle their absence.
     */
    val workOrderStartStatus: CodeDesc?

    val workOrderEndStatus: CodeDesc?

    /**
     * Update domain item values json with mapped work order fields
     * @param parentDomainItem domain item containing the updated work order
     */
    fun updateDomainItemValuesJson(
        parentDomainItem: DomainItem
    )

    /**
     * Updates the work order complete status from the given values.
     * @param valueJsonMap parsed domainItemValuesJson
     */
    fun updateOnWorkOrderCompleteStatus(valueJsonMap: Map<String, JsonElement>?)

    val workorderAttributeColumns: List<String>

  /**
   * Each cost, task, instruction and comment map is keyed by String. queryId may be null.
   */
  fun convertPelnetixWorkorderToDomainItems(
    userId: String,
    workorders: List<WorkOrderBase>,
    instructions: Map<String, String>,
    comments: Map<String, String>,
    relatedBaseUrl: String,
    laborCostMap: Map<String, List<WorkOrderLaborCost>>,
    equipmentCostMap: Map<String, List<WorkOrderEquipmentCost>>,
    materialCostMap: Map<String, List<WorkOrderMaterialCost>>,
    workorderTaskMap: Map<String, List<WOTask>>,
      queryId: Int?
  ): List<DomainItem>

    /**
     * Custom fields are passed as a String-keyed map of lists alongside the domain items they
     * belong to.
     */
    fun persistWorkOrderCustomFields(
        domainItems: List<DomainItem>,
        workOrderCustomFields: Map<String, List<WOCustField>>,
    )

  /**
   * Returns nothing, so the converted assets are persisted by the implementation rather than
   * handed back.
   */
  fun convertWorkOrderEntitiesToAssociatedAssets(
    userId: String,
    parentDomainItems: List<DomainItem>,
    workOrderEntities: List<WorkOrderEntity>,
      queryId: Int?
  )

    /**
     * Takes work orders as plain strings, not domain items.
     */
    fun validateAndRemoveWorkorders(workorders: List<String>)
}
