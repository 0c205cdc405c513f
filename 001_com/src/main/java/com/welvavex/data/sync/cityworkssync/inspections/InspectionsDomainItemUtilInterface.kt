/*
 * Declares the operations on inspection domain items: lookups for the start, complete and parent
 * statuses, conversion of Pelnetix InspectionBase lists into DomainItem rows, lookup of stored
 * Pelnetix inspections, and removal by id. Every method here is synchronous, unlike the suspending
 * template sync.
 */
package com.welvavex.data.sync.cityworkssync.inspections

import com.welvavex.data.repository.domainitem.DomainItemData
import com.welvavex.data.repository.domainitem.DomainItemStatusGroupData
import com.welvavex.kmp.pelnetix.api.models.CodeDesc
import com.welvavex.kmp.pelnetix.api.models.InspectionBase
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.InspectionEquipmentCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.InspectionLaborCost
import kotlinx.serialization.json.JsonElement
import tables.DomainItem
import tables.forms.AttributeDefinition

interface InspectionsDomainItemUtilInterface {

    fun getInspectionStartStatus(): CodeDesc?

    fun getInspectionCompleteStatus(): CodeDesc?

    fun getInspectionAttributeColumns(): List<String>

    fun getParentInspectionStatus(asset: DomainItemData): String

    fun isParentPelnetixInspection(childDomainItem: DomainItemData): Boolean

    /**
     * statusCode may be null, yet a group name is always returned, since the return type is
     * non-null.
     */
    fun getPelnetixInspectionStatusGroup(statusCode: String?): DomainItemStatusGroupData.Name

    fun findAllPelnetixInspections(): List<DomainItem>

    /**
     * The labor and equipment cost maps are keyed by Int, and queryId is nullable in both
     * converters.
     */
    fun convertPelnetixInspectionsToDomainItems(
        userId: String,
        inspections: List<InspectionBase>,
        comments: Map<String, String>,
        relatedBaseUrl: String,
        laborCostMap: Map<Int, List<InspectionLaborCost>>,
        equipmentCostMap: Map<Int, List<InspectionEquipmentCost>>,
        queryId: Int?
    ): List<DomainItem>

    fun convertPelnetixInspectionsToAssociatedAssets(
        userId: String,
        inspections: List<InspectionBase>,
        assetToInspectAttribute: AttributeDefinition?,
        relatedBaseUrl: String,
        queryId: Int?
    ): List<DomainItem>

    fun validateAndRemoveInspections(inspectionIds: List<Int>)

    fun updateOnInspectionCompleteStatus(valueJsonMap: Map<String, JsonElement>?)
}
