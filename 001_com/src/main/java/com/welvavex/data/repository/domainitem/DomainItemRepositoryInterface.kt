/*
 * Declares the contract for a domain item repository: reading single items, lists and parent,
 * child and related items, saving and discarding drafts, checking sync state, mapping statuses to
 * status groups, building sort and filter options, and loading items page by page. Some reads
 * return plain values and are called directly. Others return a Flow or are suspend functions, so
 * they need a coroutine or a collector. Several methods return the same map of string keys to
 * lists of display items, so results from the child, related and instance calls can be handled the
 * same way.
 */
package com.welvavex.data.repository.domainitem

import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.map.MapGeometry
import com.welvavex.data.sync.ebuildersync.EBuilderConfigRepository
import com.welvavex.presenter.domainitem.GisAssetModel
import com.welvavex.presenter.domainitem.NavDomainItemModel
import kotlinx.coroutines.flow.Flow
import tables.DomainItem
import tables.DomainItemRelationship
import tables.classification.CategoryValue
import tables.domain.DomainItemClassification
import tables.workflow.DomainItemType

interface DomainItemRepositoryInterface {
    /**
     * The result has the same type as the optional argument of getDomainItemsList, so it can be
     * passed straight into that call.
     */
    fun getClassificationDomainItemTypeIdsMap(): Map<String, List<String>>
    fun getDomainItemFlow(internalId: Long): Flow<DomainItemDisplayItem>
    /**
     * The map argument defaults to null. The method is a suspend function but still returns a
     * Flow, so the caller must call it from a coroutine and then collect the result.
     */
    suspend fun getDomainItemsList(classificationDomainItemTypeIdsMap: Map<String, List<String>>? = null): Flow<List<DomainItemListItem>>
    /**
     * The result is nullable, so a child without a parent row has to be handled by the caller.
     */
    fun getParentDomainItem(childDomainItemInternalId: Long): DomainItem?
    fun getDomainItemByServerIdAndStatus(serverId: String, status: String): DomainItem?
    fun getRelatedDomainItems(internalId: Long): Flow<Map<String, List<DomainItemDisplayItem>>>
    /**
     * Returns a plain map rather than a Flow, unlike getRelatedDomainItems, with the lookup
     * narrowed by the attribute id.
     */
    fun getRelatedDomainItemsByInternalIdAndAttributeId(
        internalId: Long,
        attributeId: String
    ): Map<String, List<DomainItemDisplayItem>>

    /**
     * Returns a display item, while findDomainItemWithCompleteStatus returns the raw DomainItem
     * table row.
     */
    fun findDomainItem(domainItemInternalId: Long): DomainItemDisplayItem?
    fun findDomainItemWithCompleteStatus(domainItemInternalId: Long): DomainItem?
    fun shouldShowAllActivityTypes(): Boolean
    fun showBadgeOnActivityType(): Boolean
    /**
     * The attribute id is optional and defaults to null.
     */
    suspend fun addDomainItemRelationshipForChildDomainItem(
        parentInternalId: Long,
        childInternalId: Long,
        pDomainItemsAttributeId: String? = null
    )

    /**
     * The nullable result pairs the relationship rows with the item rows. saveImmediately defaults
     * to true, so callers must pass false explicitly to defer the save.
     */
    fun saveDomainItem(
        isCreate: Boolean,
        domainItemData: DomainItemData?,
        attributesCustomFieldMap: Map<String, CustomFieldData>,
        domainItemStatus: String,
        saveImmediately: Boolean = true
    ): Pair<List<DomainItemRelationship>, List<DomainItem>>?

    fun discardChildDomainItems(domainItemInternalId: Long)
    /**
     * Takes nullable data, so a null item can be passed without a check first.
     */
    fun isDomainItemUnsynced(domainItem: DomainItemData?): Boolean
    suspend fun getFeatureAttributesOfChildDomainItem(domainItemData: DomainItemData?): Map<AttributeDefinitionData, Any>?
    fun createEmptyDomainItem(
        domainItemId: Long,
        domainItemType: DomainItemType,
        navModel: NavDomainItemModel? = null
    ): DomainItemDisplayItem

    suspend fun createAndSaveDraftDomainItemsForEachAsset(domainItemTypeId: String, gisAssetModels: List<GisAssetModel>)
    /**
     * Returns the same map shape as getChildDomainItemsForParent, so either result can feed the
     * same code.
     */
    fun createChildDomainItemInstances(
        domainItemTypeId: String,
        childGisAssetModels: List<GisAssetModel>?
    ): Map<String, List<DomainItemDisplayItem>>

    /**
     * Returns nothing, so any effect of this call shows up only through the domainItemData passed
     * in.
     */
    fun add3dModelsObjectsToValuesJson(
        encodedChild3DAssetModels: List<String>?,
        domainItemData: DomainItemData?
    )

    fun getUnSyncedDomainItems(): List<DomainItem>
    fun getDomainItemCounts(): Flow<List<DomainItemCount>>
    /**
     * The checkForSavedDmainItem flag defaults to false, and the Boolean result reports the
     * outcome to the caller.
     */
    fun deleteDraftedDomainItem(domainItemInternalId: Long, checkForSavedDmainItem: Boolean = false): Boolean
    fun getDomainItemStatusGroups(): HashMap<String, DomainItemStatusGroupData.Name>
    /**
     * The groupStatus argument has the same type that getDomainItemStatusGroups returns, so that
     * call normally supplies it.
     */
    fun getRelatedDomainItemStatus(
        domainItemData: DomainItemData,
        groupStatus: HashMap<String, DomainItemStatusGroupData.Name>
    ): DomainItemStatusGroupData.Name

    /**
     * Both inputs and the result are nullable.
     */
    fun getAssetGeometry(domainItemData: DomainItemData?, featureGeometry: MapGeometry?): MapGeometry?
    fun getDomainItem(internalId: Long): DomainItemDisplayItem?
    suspend fun getChildDomainItemsForParent(internalId: Long): Map<String, List<DomainItemDisplayItem>>
    fun getAttributeAliasNameForAttributeId(attributeId: String): String?

    /**
     * [getAllSortableAttributes], Get all sortable attributes that can be used to sort DIs on DI screen
     */
    fun getAllSortableAttributes(): List<SortOptionsListState>

    /**
     * [getAllFiltersAttributes], Get attributes applicable which can be used to filter DIs on DI screen
     */
    fun getAllFiltersAttributes(): List<FilterOption>
    fun getCategoryValue(categoryId: String?): CategoryValue?

    suspend fun addDPDNewCommentAsDomainItem(
        commentDomainItemId: Long,
        commentText: String,
        isPrivate: Boolean,
        domainItemTypeId: String,
        parentDomainItemId: Long,
        statusId: String
    )

    fun switchClassification(domainItemClassificationId: String?)

    /**
     * This function checks if a given [domainItemInternalId] has UNSYNCED related DIs in [domainItemRelationships].
     */
    fun hasRelatedDomainItemsInCreateFlow(
        domainItemInternalId: Long,
        domainItemRelationships: List<DomainItemRelationship>
    ): Boolean

    /**
     * This function checks if the [domainItemId] matches the list of given [filterOptionsList].
     * The boolean [isChildDomainItem] is just to identify if this call is a part of checking filter criteria for a child DI or not.
     */
    suspend fun doesDomainItemMatchFilterConfig(
        domainItemId: Long,
        isChildDomainItem: Boolean,
        filterOptionsList: List<FilterOption>
    ): Boolean

    fun findAssociatedAssets(parentDomainItemId: Long): List<DomainItemDisplayItem>
    /**
     * The list is nullable, and each element is a Triple of three strings.
     */
    suspend fun getApplicationWebMapIdsList(applicationId: String): List<Triple<String, String, String>>?
    fun existsAnyRowWithCompatibleMapLayerId(): Boolean
    suspend fun featureDomainItemHasEdits(domainItemData: DomainItemData?): Boolean
    suspend fun setFeatureAsUnSynced(domainItemData: DomainItemData?): Boolean
    /**
     * Gives its outcome through onComplete rather than a return value. searchText defaults to an
     * empty string.
     */
    suspend fun loadMoreDomainItems(
        typeId: String,
        page: Int,
        searchInFilter: EBuilderConfigRepository.SearchInFilter,
        searchText: String = "",
        onComplete: (success: Boolean) -> Unit
    )

    suspend fun loadDomainItemDetailsFromServer(domainItemId: String)
    suspend fun loadDomainItemLocation(domainItemId: Long)

    /**
     * A suspend call that yields a Flow, so the count can keep updating after the call returns.
     */
    suspend fun getNumberOfSyncedItemsForClassification(classificationId: String): Flow<Int>
    suspend fun supportsOnDemandLoading(): Boolean
    suspend fun getDomainItemClassificationsFlow(): Flow<List<DomainItemClassification>>
    suspend fun fetchDomainItemStartDetails(domainItemTypeId: String)
}
