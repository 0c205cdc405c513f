/*
 * Declares the contract for reading and writing domain items and their related configuration.
 * Long-lived views such as lists, single items, related items, counts and classifications are
 * exposed as Flow values, while point lookups are plain non-suspend calls and heavier operations
 * are suspend functions. Items are addressed either by a Long internal id or by a String id, and
 * several methods take a nullable DomainItemData, leaving the null case to the implementation.
 * Some results feed later calls: the classification type-id map goes into getDomainItemsList, and
 * the status-group map goes into getRelatedDomainItemStatus.
 */
package com.welvavex.data.repository.domainitem

import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.map.MapGeometry
import com.welvavex.data.repository.workflow.signature.DocumentSignatureInfo
import com.welvavex.data.sync.ebuildersync.EBuilderConfigRepository
import com.welvavex.presenter.domainitem.GisAssetModel
import com.welvavex.presenter.domainitem.NavDomainItemModel

import java.util.HashMap

import kotlinx.coroutines.flow.Flow

import tables.DomainItem
import tables.DomainItemRelationship
import tables.classification.CategoryValue
import tables.domain.DomainItemClassification
import tables.forms.FormDefinition
import tables.workflow.DomainItemStatus
import tables.workflow.DomainItemType

interface DomainItemRepositoryInterface {

    suspend fun getCaseDomainItemList(): Flow<List<DomainItemListItem>>
    fun getClassificationDomainItemTypeIdsMap(): Map<String, List<String>>
    /**
     * The default null lets callers omit the map; when one is given, it has the same
     * String-to-list-of-String shape that getClassificationDomainItemTypeIdsMap returns, so that
     * result can be passed straight in.
     */
    suspend fun getDomainItemsList(
        classificationDomainItemTypeIdsMap: Map<String, List<String>>? = null
    ): Flow<List<DomainItemListItem>>

    /**
     * The Flow may emit null, so collectors must handle an absent item rather than expecting only
     * values.
     */
    fun getDomainItemFlow(internalId: Long): Flow<DomainItemDisplayItem?>

    fun getParentDomainItem(childDomainItemInternalId: Long): DomainItem?

    fun getDomainItemByServerIdAndStatus(serverId: String, status: String): DomainItem?

    fun getRelatedDomainItems(internalId: Long): Flow<Map<String, List<DomainItemDisplayItem>>?>

    /**
     * Non-suspend counterpart to getRelatedDomainItems, narrowed by an attribute id; unlike that
     * Flow, its map result is declared non-null.
     */
    fun getRelatedDomainItemsByInternalIdAndAttributeId(
        internalId: Long,
        attributeId: String
    ): Map<String, List<DomainItemDisplayItem>>

    fun findDomainItem(domainItemInternalId: Long): DomainItemDisplayItem?

    fun findDomainItemWithCompleteStatus(domainItemInternalId: Long): DomainItem?

    fun shouldShowAllActivityTypes(): Boolean

    suspend fun shouldAddAssetsToCreateTypesOnly(): Boolean

    fun showBadgeOnActivityType(): Boolean

    /**
     * The attribute id defaults to null, so callers without one can pass only the parent and child
     * internal ids.
     */
    suspend fun addDomainItemRelationshipForChildDomainItem(
        parentInternalId: Long,
        childInternalId: Long,
        pDomainItemsAttributeId: String? = null
    )

    /**
     * Declared non-suspend, with saveImmediately defaulting to true; the whole result is nullable,
     * and inside it the DomainItem list may be null while the relationship list may not.
     */
    fun saveDomainItem(
        isCreate: Boolean,
        domainItemData: DomainItemData?,
        attributesCustomFieldMap: Map<String, CustomFieldData>,
        domainItemStatus: String,
        saveImmediately: Boolean = true
    ): Pair<List<DomainItemRelationship>, List<DomainItem>?>?

    fun getDomainItemStatusPrefix(domainItemData: DomainItemData?): String

    fun discardChildDomainItems(domainItemInternalId: Long)

    fun isDomainItemUnsynced(domainItem: DomainItemData?): Boolean

    suspend fun getFeatureAttributesOfChildDomainItem(domainItemData: DomainItemData?): Map<AttributeDefinitionData, Any?>?

    fun createEmptyDomainItem(
        domainItemId: Long,
        domainItemType: DomainItemType,
        navModel: NavDomainItemModel? = null
    ): DomainItemDisplayItem

    suspend fun createAndSaveDraftDomainItemsForEachAsset(
        domainItemTypeId: String,
        gisAssetModels: List<GisAssetModel>
    )

    /**
     * A null asset list is allowed; results are grouped by String key, in the same map shape that
     * getChildDomainItemsForParent returns.
     */
    fun createChildDomainItemInstances(
        domainItemTypeId: String,
        childGisAssetModels: List<GisAssetModel>?
    ): Map<String, List<DomainItemDisplayItem>>

    fun add3dModelsObjectsToValuesJson(
        encodedChild3DAssetModels: List<String>?,
        domainItemData: DomainItemData?
    )

    fun getUnSyncedDomainItems(): List<DomainItem>

    fun getDomainItemCounts(): Flow<List<DomainItemCount?>>

    /**
     * checkForSavedDmainItem defaults to false, so callers may omit it.
     */
    fun deleteDraftedDomainItem(
        domainItemInternalId: Long,
        checkForSavedDmainItem: Boolean = false
    ): Boolean

    fun getDomainItemStatusGroups(): HashMap<String, DomainItemStatusGroupData.Name>

    /**
     * Takes the map produced by getDomainItemStatusGroups as groupStatus, so a caller can build it
     * once and reuse it across many items.
     */
    fun getRelatedDomainItemStatus(
        domainItemData: DomainItemData,
        groupStatus: HashMap<String, DomainItemStatusGroupData.Name>
    ): DomainItemStatusGroupData.Name

    fun getAssetGeometry(domainItemData: DomainItemData?, featureGeometry: MapGeometry?): MapGeometry?

    fun getDomainItem(internalId: Long): DomainItemDisplayItem?

    suspend fun getChildDomainItemsForParent(internalId: Long): Map<String, List<DomainItemDisplayItem>>

    fun getAttributeAliasNameForAttributeId(attributeId: String): String?

    fun getAllSortableAttributes(): List<SortOptionsListState>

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

    fun hasRelatedDomainItemsInCreateFlow(
        domainItemInternalId: Long,
        domainItemRelationships: List<DomainItemRelationship>
    ): Boolean

    suspend fun doesDomainItemMatchFilterConfig(
        domainItemId: Long,
        isChildDomainItem: Boolean,
        filterOptionsList: List<FilterOption>
    ): Boolean

    fun findAssociatedAssets(parentDomainItemId: Long): List<DomainItemDisplayItem>

    fun getFormDefinitionFromAttributeDefinitionId(attributeDefinitionId: String?): FormDefinition?

    suspend fun getApplicationWebMapIdsList(applicationId: String): List<Triple<WebMapId, PortalUrl, ClientId>>

    fun existsAnyRowWithCompatibleMapLayerId(): Boolean

    suspend fun featureDomainItemHasEdits(domainItemData: DomainItemData?): Boolean

    suspend fun setFeatureAsUnSynced(domainItemData: DomainItemData?): Boolean

    /**
     * The result comes back through the onComplete Boolean callback, not a return value;
     * searchText has a default, so it can be omitted.
     */
    suspend fun loadMoreDomainItems(
        typeId: String,
        page: Int,
        searchInFilter: EBuilderConfigRepository.SearchInFilter,
        searchText: String = "",
        onComplete: (Boolean) -> Unit
    )

    suspend fun loadDomainItemDetailsFromServer(domainItemId: String)
    suspend fun loadDomainItemLocation(domainItemId: Long)
    /**
     * The Flow itself is nullable, so callers must handle a missing stream as well as the Int
     * values it emits.
     */
    suspend fun getNumberOfSyncedItemsForClassification(classificationId: String): Flow<Int>?

    suspend fun supportsOnDemandLoading(): Boolean

    /**
     * Elements of the emitted lists are nullable, so collectors must handle null classifications.
     */
    suspend fun getDomainItemClassificationsFlow(): Flow<List<DomainItemClassification?>>
    suspend fun fetchDomainItemStartDetails(domainItemTypeId: String)

    fun isAssetQueriesSupported(): Boolean
    suspend fun getWorkflowInstanceSignatureLink(internalId: Long): DocumentSignatureInfo?
    suspend fun processWorkflowInstance(internalId: Long, actionId: String): DomainItem?

    fun markDomainItemForDeletion(internalId: Long)
    fun getDomainItemStatusById(id: String): DomainItemStatus?
    fun updateDomainItemSyncStatus(internalId: Long, syncStatus: String)
    fun getAssociatedFormDomainItemsInDraftState(parentDomainItemId: Long): List<DomainItemRelationship>
    fun deleteDomainItemByIdAndStatus(internalId: Long, status: Status)
}
