/*
 * Declares the contract for storing, reading and changing domain items: lists and single items,
 * parent and child relationships, drafts built from GIS assets, status groups, filters and
 * sorting, sync state, deletion and loading from the server. Reads that callers observe come back
 * as Flows, some from suspend functions and some from plain ones. Most other members are plain
 * blocking calls, with suspend used for the rest. Items are addressed by a Long internal id in
 * most members and by a String id in the server, external and start-detail calls.
 */
package com.welvavex.data.repository.domainitem

import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.map.MapGeometry
import com.welvavex.data.repository.workflow.signature.DocumentSignatureInfo
import com.welvavex.data.sync.ebuildersync.EBuilderConfigRepository
import com.welvavex.presenter.domainitem.GisAssetModel
import com.welvavex.presenter.domainitem.NavDomainItemModel

import java.util.HashMap

import kotlin.Pair
import kotlin.Triple

import kotlinx.coroutines.flow.Flow

import tables.DomainItem
import tables.DomainItemRelationship
import tables.classification.CategoryValue
import tables.domain.DomainItemClassification
import tables.forms.FormDefinition
import tables.workflow.DomainItemStatus
import tables.workflow.DomainItemType

interface DomainItemRepositoryInterface {
    /**
     * Suspends, then returns a Flow whose list is nullable, so collectors must treat a null
     * emission apart from an empty list.
     */
    suspend fun getCaseDomainItemList(): Flow<List<DomainItemListItem>?>
    fun getClassificationDomainItemTypeIdsMap(): Map<String, List<String>>
    /**
     * The map defaults to null, so callers may omit it; its type matches what
     * getClassificationDomainItemTypeIdsMap returns.
     */
    suspend fun getDomainItemsList(classificationDomainItemTypeIdsMap: Map<String, List<String>>? =null): Flow<List<DomainItemListItem>?>
    /**
     * Not suspend, yet returns a Flow, so callers collect it in their own coroutine.
     */
    fun getDomainItemFlow(internalId: Long): Flow<DomainItemDisplayItem>
    /**
     * Returns the raw table row rather than a display item, and null when no parent is found.
     */
    fun getParentDomainItem(childDomainItemInternalId: Long): DomainItem?
    fun getDomainItemByServerIdAndStatus(serverId: String, status: String): DomainItem?
    fun getRelatedDomainItems(internalId: Long): Flow<Map<String, List<DomainItemDisplayItem>>>
    /**
     * A null result is distinct from an empty list of deleted assets.
     */
    suspend fun getDeletedAssets(internalId: Long): List<DomainItem>?
    fun getRelatedDomainItemsByInternalIdAndAttributeId(internalId: Long, attributeId: String): Map<String?, List<DomainItemDisplayItem>>
    fun findDomainItem(domainItemInternalId: Long): DomainItemDisplayItem?
    fun findDomainItemWithCompleteStatus(domainItemInternalId: Long): DomainItem?
    suspend fun shouldAddAssetsToCreateTypesOnly(): Boolean?
    fun showBadgeOnActivityType(): Boolean
    /**
     * The attribute id and the form flag default to null and false, so a plain call needs only the
     * two internal ids.
     */
    suspend fun addDomainItemRelationshipForChildDomainItem(
        parentInternalId: Long,
        childInternalId: Long,
        pDomainItemsAttributeId: String? = null,
        isForm: Boolean = false
    )

    /**
     * Runs without suspending and saves immediately unless told otherwise; the result pairs
     * relationships with items, and the whole pair may be null.
     */
    fun saveDomainItem(
        isCreate: Boolean,
        domainItemData: DomainItemData?,
        attributesCustomFieldMap: Map<String?, CustomFieldData>,
        domainItemStatus: String,
        saveImmediately: Boolean = true
    ): Pair<MutableList<DomainItemRelationship>, MutableList<DomainItem>>?

    fun getDomainItemStatusPrefix(domainItemData: DomainItemData?): String
    fun discardChildDomainItems(domainItemInternalId: Long)
    fun isDomainItemUnsynced(domainItem: DomainItemData?): Boolean
    suspend fun getFeatureAttributesOfChildDomainItem(domainItemData: DomainItemData?): Map<AttributeDefinitionData?, Any>?

    fun createEmptyDomainItem(
        domainItemId: Long,
        domainItemType: DomainItemType,
        navModel: NavDomainItemModel? = null
    ): DomainItemDisplayItem

    /**
     * Takes one type id for every asset in the list and returns nothing, so results are seen only
     * through later reads.
     */
    suspend fun createAndSaveDraftDomainItemsForEachAsset(
        domainItemTypeId: String, gisAssetModels: List<GisAssetModel>
    )

    /**
     * The asset list may be null; the result groups display items under String keys.
     */
    fun createChildDomainItemInstances(
        domainItemTypeId: String,
        childGisAssetModels: List<GisAssetModel>?
    ): Map<String, List<DomainItemDisplayItem>>

    /**
     * Returns Unit, so its effect reaches callers only through the passed data or stored state.
     */
    fun add3dModelsObjectsToValuesJson(
        encodedChild3DAssetModels: List<String>?,
        domainItemData: DomainItemData?
    )

    fun getUnSyncedDomainItems(): MutableList<DomainItem>
    suspend fun getDomainItemCounts(): Flow<List<DomainItemCount>?>
    /**
     * The saved-item check is off unless the second argument is true.
     */
    fun deleteDraftedDomainItem(domainItemInternalId: Long, checkForSavedDmainItem: Boolean = false): Boolean
    fun getDomainItemStatusGroups(): HashMap<String?, DomainItemStatusGroupData.Name?>
    /**
     * Takes the status-group map from getDomainItemStatusGroups and returns a non-null group name,
     * although that map allows null values.
     */
    fun getRelatedDomainItemStatus(
        domainItemData: DomainItemData,
        groupStatus: HashMap<String?, DomainItemStatusGroupData.Name?>
    ): DomainItemStatusGroupData.Name

    /**
     * Every input and the result are nullable.
     */
    fun getAssetGeometry(
        domainItemData: DomainItemData?,
        featureGeometry: MapGeometry?
    ): MapGeometry?

    fun getDomainItem(internalId: Long): DomainItemDisplayItem?
    suspend fun getDomainItemByExternalId(externalId: String): DomainItemDisplayItem?
    suspend fun getChildDomainItemsForParent(internalId: Long): Map<String, List<DomainItemDisplayItem>>?
    fun getAttributeAliasNameForAttributeId(attributeId: String): String?
    fun getAllSortableAttributes(): MutableList<SortOptionsListState>
    fun getAllFiltersAttributes(): MutableList<FilterOption>
    fun getCategoryValue(categoryId: String?): CategoryValue?

    suspend fun addDPDNewCommentAsDomainItem(
        commentDomainItemId: Long,
        commentText: String,
        isPrivate: Boolean,
        domainItemTypeId: String,
        parentDomainItemId: Long,
        statusId: String
    )

    /**
     * Accepts a null classification id and returns nothing.
     */
    fun switchClassification(domainItemClassificationId: String?)
    fun hasRelatedDomainItemsInCreateFlow(
        domainItemInternalId: Long,
        domainItemRelationships: MutableList<DomainItemRelationship>
    ): Boolean

    /**
     * Returns Boolean?, so callers get three outcomes: match, no match, or null.
     */
    suspend fun doesDomainItemMatchFilterConfig(
        domainItemId: Long,
        isChildDomainItem: Boolean,
        filterOptionsList: List<FilterOption>
    ): Boolean?

    fun findAssociatedAssets(parentDomainItemId: Long): MutableList<DomainItemDisplayItem>
    fun getFormDefinitionFromAttributeDefinitionId(attributeDefinitionId: String?): FormDefinition?
    suspend fun getApplicationWebMapIdsList(applicationId: String): List<Triple<String, String, String>>?
    fun existsAnyRowWithCompatibleMapLayerId(): Boolean
    /**
     * Nullable Boolean, like setFeatureAsUnSynced below.
     */
    suspend fun featureDomainItemHasEdits(domainItemData: DomainItemData?): Boolean?
    suspend fun setFeatureAsUnSynced(domainItemData: DomainItemData?): Boolean?
    suspend fun loadMoreDomainItems(
        typeId: String,
        page: Int,
        searchInFilter: EBuilderConfigRepository.SearchInFilter,
        searchText: String = "",
        onComplete: (Boolean?) -> Unit
    )

    /**
     * Keyed by a String id, while the location load below takes a Long internal id.
     */
    suspend fun loadDomainItemDetailsFromServer(domainItemId: String)
    suspend fun loadDomainItemLocation(domainItemId: Long)
    /**
     * The Flow itself is nullable, so callers must check it before collecting.
     */
    suspend fun getNumberOfSyncedItemsForClassification(classificationId: String): Flow<Int>?
    suspend fun supportsOnDemandLoading(): Boolean
    suspend fun getDomainItemClassificationsFlow(): Flow<List<DomainItemClassification>?>
    suspend fun fetchDomainItemStartDetails(domainItemTypeId: String)
    fun isAssetQueriesSupported(): Boolean
    suspend fun getWorkflowInstanceSignatureLink(internalId: Long): DocumentSignatureInfo?
    suspend fun processWorkflowInstance(internalId: Long, actionId: String): DomainItem?
    fun markDomainItemForDeletion(internalId: Long)
    /**
     * Takes several child internal ids and one parent internal id, and does not suspend.
     */
    fun restoreDeletedAssetsForParent(childInternalIds: List<Long>, parentInternalId: Long)
    fun getDomainItemStatusById(id: String): DomainItemStatus?
    fun updateDomainItemSyncStatus(internalId: Long, syncStatus: String)
    /**
     * Returns relationship rows, not the items themselves.
     */
    fun getAssociatedFormDomainItemsInDraftState(parentDomainItemId: Long): List<DomainItemRelationship>
    /**
     * Takes a Status value, while the server-id lookup near the top takes a plain String status.
     */
    fun deleteDomainItemByIdAndStatus(internalId: Long, status: Status)
}
