/*
 * Declares what a domain-item creation helper must offer. It lists the classifications that can be
 * created. It builds CreateDomainItemModel values and DialogState prompts for choosing a type,
 * walking a hierarchy, handling incompatible assets and exceeding limits. It also turns selected
 * map features into GisAssetModel lists. The two suspend model builders may return null.
 * getUpdatedCreateDomainItemModel takes a dialog tag, the chosen item id and that dialog's
 * ExtraArgKey map, which fits the extra-argument maps the dialog builders accept.
 */
package com.welvavex.presenter.domainitem

import com.welvavex.data.FeatureItem
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.pelnetix.CWEntityData
import com.welvavex.data.repository.domainitem.DomainItemData
import com.welvavex.data.repository.domainitem.DomainItemDisplayItem
import com.welvavex.data.repository.workflow.DomainItemClassificationData
import com.welvavex.data.repository.workflow.DomainItemTypeData

import tables.pelnetix.DomainItemTypeHierarchy
import tables.forms.DomainValue

interface CreateDomainItemHelperInterface {
    fun getCreatableRelatedClassifications(): List<DomainItemClassificationData>
    /**
     * Everything but the classification id defaults to null, so a caller with no parent, child
     * items or assets passes only that id.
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
    ): CreateDomainItemModel?

    fun createDomainItemHierarchyDialogState(
        parentSid: String = "0",
        extraArgs: Map<ExtraArgKey, Any?>
    ): DialogState?

    fun createDomainItemHierarchyDrillDownDialogState(
        domainItemTypeId: String? = null,
        extraArgs: Map<ExtraArgKey, Any?>
    ): List<DialogState?>

    /**
     * The type list may hold null entries and the classification id may be null, yet a dialog is
     * always returned.
     */
    fun createDomainItemTypeDialogState(
        domainItemTypes: List<DomainItemTypeData?>,
        classificationId: String?
    ): DialogState


    /**
     * Takes a helper instance as a separate parameter besides the receiver;
     * isCreateRelatedActivity defaults to false.
     */
    fun getDomainItemTypeDialogStateByLayerNames(
        createDomainItemHelper: CreateDomainItemHelperInterface,
        classificationId: String,
        layerNames: List<String>,
        selectedGisAssetModels: List<GisAssetModel>,
        isCreateRelatedActivity: Boolean = false
    ): DialogState

    fun getClassificationIdByColumnName(columnName: String): String?

    fun canAddDomainItem(): Boolean
    fun getCreatableClassifications(): List<DomainItemClassificationData>

    fun getCreatableClassificationsFromGISAssetContext(): List<DomainItemClassificationData>

    /**
     * The result is keyed by layer name, with one CWEntityData per key.
     */
    fun getLayerNameToEntityUidFieldName(layerNames: List<String>): Map<String, CWEntityData>

    /**
     * Packs the parameters into a single String; parentEntityType is optional and the encoded 3D
     * child list defaults to empty.
     */
    fun getCreateDomainItemParams(
        domainItemTypeId: String,
        parentDomainItemId: Long?,
        parentEntityType: String? = null,
        gisAssetModels: List<GisAssetModel>,
        encodedChild3DAssetModels: List<String> = emptyList()
    ): String

    /**
     * processSelectedGisAssets treats null as no limit; otherwise it compares the selected asset
     * count against this value.
     */
    fun getAnyMaxNumberOfSupportedChildDomainItems(domainItemTypeId: String): Int?

    fun shouldShowEachOrAllAssetPrompt(domainItemTypeId: String): Boolean

    fun discardDomainItemTree(domainItemInternalId: Long)
    fun getDomainItemFormAttributeDefinitions(
        domainItemData: DomainItemData
    ): LinkedHashMap<String, AttributeDefinitionData?>?

    fun getRelatedActivityAttributeColumnName(classificationId: String?): String
    fun convertFeatureItemsToGisModels(selectedFeatures: MutableList<FeatureItem>): MutableList<GisAssetModel>

    fun createGisAssetModel(
        featureId: String?,
        displayValue: String?,
        mapGeometry: String?,
        layerName: String?,
        entityTypeCode: String?,
        uiFieldValue: Any?,
        description: String?
    ): GisAssetModel

    /**
     * The first element of the result is never null, while the entity type code may be; attributes
     * may be absent.
     */
    fun getUiFieldValueEntityTypeCode(
        layerNameToCWEntityData: Map<String, CWEntityData?>,
        layerName: String?,
        attributes: Map<String, *>?
    ): Pair<Any, String?>

    /**
     * Either half of the returned pair may be null, so callers must check both.
     */
    fun getDialogStateAndGisAssetModels(
        createDomainItemHelper: CreateDomainItemHelperInterface,
        classificationId: String = "",
        featureItem: FeatureItem? = null,
        featureAttributes: Map<String, *>?,
        selectedFeatureItems: List<FeatureItem> = emptyList(),
        isCreateRelatedActivity: Boolean = false
    ): Pair<DialogState?, List<GisAssetModel>?>

    /**
     * Receives the assets the type rejects and the assets it accepts as separate lists.
     */
    fun createIncompatibleAssetsDialogState(
        domainItemTypeId: String,
        invalidFeatures: MutableList<GisAssetModel>,
        validFeatures: MutableList<GisAssetModel>
    ): DialogState

    /**
     * processSelectedGisAssets passes an empty invalidFeatures list and inspects it afterwards, so
     * rejected assets come back through that list and accepted ones as the return value.
     */
    fun filterFeaturesByDomainItemType(
        domainItemTypeId: String,
        childGisAssetModel: List<GisAssetModel>,
        invalidFeatures: MutableList<GisAssetModel>
    ): MutableList<GisAssetModel>

    fun createRelatedDomainItemDialogState(
        attributeColumnName: String,
        domainItemInternalId: Long,
        childDomainItems: List<DomainItemDisplayItem>
    ): DialogState

    fun createExceedMaxCountDialogState(): DialogState

    /**
     * Groups DomainItemTypeHierarchy rows under String keys for one classification.
     */
    fun getGroupDomainItemHierarchy(classificationId: String): Map<String, List<DomainItemTypeHierarchy>>
    fun createViolationTypeDialogState(
        violationTypeDomainValues: List<DomainValue>, caseViolationClassificationId: String
    ): DialogState
}
