/*
 * Defines the contract that presenter code uses to build what is needed to create domain items:
 * creation models, dialog states, classification and type lookups, and GIS asset conversions.
 * Suspend members must be called from a coroutine; the rest are plain calls. Most dialog builders
 * return a DialogState for the caller to show. getUpdatedCreateDomainItemModel takes a DialogTag
 * and the id chosen in that dialog and returns a new CreateDomainItemModel, so dialog choices flow
 * back into the model.
 */
package com.welvavex.presenter.domainitem

import com.welvavex.data.FeatureItem
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.pelnetix.CWEntityData
import com.welvavex.data.repository.domainitem.DomainItemData
import com.welvavex.data.repository.domainitem.DomainItemDisplayItem
import com.welvavex.data.repository.workflow.DomainItemClassificationData
import com.welvavex.data.repository.workflow.DomainItemTypeData
import tables.forms.DomainValue

interface CreateDomainItemHelperInterface {

    /**
     * The result is nullable, so callers must handle the case where no model is produced. Parent
     * and child arguments default to null when the item is created without relations.
     */
    suspend fun getCreateDomainItemModel(
        currentClassificationId: String?,
        parentDomainItemId: Long? = null,
        childDomainItems: List<DomainItemDisplayItem>? = null,
        childGisAssetModels: List<GisAssetModel>? = null
    ): CreateDomainItemModel?

    suspend fun getUpdatedCreateDomainItemModel(
        dialogTag: DialogTag,
        selectedItemId: String,
        extraArgs: Map<ExtraArgKey, Any?>?
    ): CreateDomainItemModel

    /**
     * The nullable result lets implementations report that there is no hierarchy dialog to show.
     */
    fun createDomainItemHierarchyDialogState(
        parentSid: String = "0",
        extraArgs: Map<ExtraArgKey, Any?>
    ): DialogState?

    fun createDomainItemHierarchyDrillDownDialogState(
        domainItemTypeId: String? = null,
        extraArgs: Map<ExtraArgKey, Any>
    ): List<DialogState>

    /**
     * The list of types comes from the caller. The classification id may be null.
     */
    fun createDomainItemTypeDialogState(
        domainItemTypes: List<DomainItemTypeData>,
        classificationId: String?
    ): DialogState

    /**
     * The attribute column name and internal id tie the dialog to the domain item that the new
     * related items belong to.
     */
    fun createRelatedDomainItemDialogState(
        attributeColumnName: String,
        domainItemInternalId: Long,
        childDomainItems: List<DomainItemDisplayItem>
    ): DialogState

    /**
     * This overload for FeatureItem is synchronous, while the one for GisAssetModel below
     * suspends.
     */
    fun getLayerAndSubTypeNamesForFeatureItems(selectedFeatureItems: List<FeatureItem>): List<String>

    suspend fun getLayerAndSubTypeNamesForGisAssetModels(selectedGisAssetModels: List<GisAssetModel>): List<String>

    /**
     * It receives a helper instance as an explicit argument in addition to its receiver.
     */
    fun getDomainItemTypeDialogStateByLayerNames(
        createDomainItemHelper: CreateDomainItemHelperInterface,
        classificationId: String,
        layerNames: List<String>,
        selectedGisAssetModels: List<GisAssetModel>,
        isCreateRelatedActivity: Boolean = false
    ): DialogState
    /**
     * Returns null when the column cannot be resolved to a classification id.
     */
    fun getClassificationIdByColumnName(columnName: String): String?
    fun canAddDomainItem(): Boolean
    fun getCreatableClassifications(): List<DomainItemClassificationData>
    fun getCreatableClassificationsFromGISAssetContext(): List<DomainItemClassificationData>
    fun getCreatableRelatedClassifications(): List<DomainItemClassificationData>
    /**
     * The map is keyed by layer name, with one CWEntityData value per key.
     */
    fun getLayerNameToEntityUidFieldName(layerNames: List<String>): Map<String, CWEntityData>

    /**
     * Builds the creation parameters as a single String. When there are no encoded 3D child
     * assets, an empty list is passed.
     */
    fun getCreateDomainItemParams(
        domainItemTypeId: String,
        parentDomainItemId: Long?,
        parentEntityType: String? = null,
        gisAssetModels: List<GisAssetModel>,
        encodedChild3DAssetModels: List<String> = emptyList()
    ): String

    /**
     * A null result means no count is returned, so callers must not assume a limit exists.
     */
    fun getAnyMaxNumberOfSupportedChildDomainItems(domainItemTypeId: String): Int?
    fun getClassificationIdForDomainItemType(domainItemTypeId: String): String?

    fun shouldShowEachOrAllAssetPrompt(domainItemTypeId: String): Boolean
    fun discardDomainItemTree(domainItemInternalId: Long)
    /**
     * Takes the invalid and valid assets as separate lists, so the caller partitions them first.
     */
    fun createIncompatibleAssetsDialogState(
        domainItemTypeId: String,
        invalidFeatures: List<GisAssetModel>,
        validFeatures: List<GisAssetModel>
    ): DialogState

    /**
     * Returns the child assets kept for the given type, with the invalid ones passed alongside.
     */
    fun filterFeaturesByDomainItemType(
        domainItemTypeId: String,
        childGisAssetModel: List<GisAssetModel>,
        invalidFeatures: List<GisAssetModel>
    ): List<GisAssetModel>

    /**
     * Because the result is a LinkedHashMap, attribute definitions keep their insertion order. A
     * null result means no definitions are available.
     */
    fun getDomainItemFormAttributeDefinitions(
        domainItemData: DomainItemData
    ): LinkedHashMap<String, AttributeDefinitionData>?

    fun getRelatedActivityAttributeColumnName(classificationId: String?): String

    fun convertFeatureItemsToGisModels(selectedFeatures: List<FeatureItem>): List<GisAssetModel>

    fun getUiFieldValueEntityTypeCode(
        layerNameToCWEntityData: Map<String, CWEntityData>,
        layerName: String?,
        attributes: Map<String, Any>?
    ): Pair<Any?, String?>

    /**
     * Returns both the dialog to show and the GIS asset models built from the feature input, so
     * the caller gets them together.
     */
    fun getDialogStateAndGisAssetModels(
        createDomainItemHelper: CreateDomainItemHelperInterface,
        classificationId: String = "",
        featureItem: FeatureItem? = null,
        featureAttributes: Map<String, Any>?,
        selectedFeatureItems: List<FeatureItem> = emptyList(),
        isCreateRelatedActivity: Boolean = false
    ): Pair<DialogState, List<GisAssetModel>>

    fun createExceedMaxCountDialogState(): DialogState

    /**
     * Returns the tree that nodeAt, childrenAt and pathToLeafDomainItemType navigate by node id.
     */
    fun getGroupDomainItemHierarchy(classificationId: String): DomainItemCreationHierarchy

    fun createViolationTypeDialogState(
        violationTypeDomainValues: List<DomainValue>,
        caseViolationClassificationId: String
    ): DialogState
}
