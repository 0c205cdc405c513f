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

/**
 * The finders differ on empty results: findAllPelnetixInspections returns a possibly empty list,
 * while the deleted and unlinked finders return a nullable list, so callers of those must handle
 * both null and empty.
 */
interface InspectionsDomainItemUtilInterface {

    /**
     * Retrieves a list of all [DomainItem] objects that represent Pelnetix inspections.
     *
     * This function returns a non-nullable list, which might be empty if no matching
     * domain items are found.
     */
    fun findAllPelnetixInspections(): List<DomainItem>

    /**
     * Finds and retrieves a list of deleted child domain items associated with inspections.
     */
    suspend fun findDeletedChildDomainItemFromInspections(): List<DomainItem>

    /**
     * Finds and retrieves a list of unlinked child domain items associated with inspections.
     */
    suspend fun findUnlinkedChildDomainItemFromInspections(): List<DomainItem>

    fun convertPelnetixInspectionsToAssociatedAssets(
        userId: String,
        inspections: List<InspectionBase>,
        assetToInspectAttribute: AttributeDefinition?,
        relatedBaseUrl: String,
        queryId: Int?,
    ): List<DomainItem>

    /**
     * Unlike the associated-asset conversion, this one also takes comments and labor and equipment
     * cost maps; queryId stays optional in both.
     */
    fun convertPelnetixInspectionsToDomainItems(
        userId: String,
        inspections: List<InspectionBase>,
        comments: Map<String, String>,
        relatedBaseUrl: String,
        laborCostMap: Map<Int, List<InspectionLaborCost>>,
        equipmentCostMap: Map<Int, List<InspectionEquipmentCost>>,
        queryId: Int?,
    ): List<DomainItem>

    /**
     * Validates and removes the list of inspection domain items.
     */
    fun validateAndRemoveInspections(inspectionIds: List<Int>)

    /**
     * Updates the status of a [DomainItem].
     *
     * @param valueJsonMap A map containing the JSON representation of the updated inspection data.
     */
    fun updateOnInspectionCompleteStatus(valueJsonMap: MutableMap<String, JsonElement>?)

    /**
     * Both status getters may return null, so callers need a fallback when no status code is
     * available.
     */
    fun getInspectionCompleteStatus(): CodeDesc?

    fun getInspectionStartStatus(): CodeDesc?

    /**
     * Returns the column names of inspection attributes currently defined for the Inspections domain item type.
     */
    fun getInspectionAttributeColumns(): List<String>

    /**
     * Returns a non-null String even when the asset has no readable parent status.
     */
    fun getParentInspectionStatus(asset: DomainItemData): String

    /**
     * Returns whether the parent of the given child domain item is a Pelnetix inspection.
     *
     * @param childDomainItem The child domain item to check.
     */
    fun isParentPelnetixInspection(childDomainItem: DomainItemData): Boolean

    /**
     * statusCode may be null but the result is never null, so every input, null included, maps to
     * some status group.
     */
    fun getPelnetixInspectionStatusGroup(statusCode: String?): DomainItemStatusGroupData.Name
}
