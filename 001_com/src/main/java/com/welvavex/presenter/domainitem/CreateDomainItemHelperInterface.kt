/*
 * Declares the contract the domain-item creation flow relies on to build dialog states, resolve
 * classifications and layer mappings, turn selected map features into GisAssetModel values and
 * produce navigation arguments. The suspend methods return a nullable CreateDomainItemModel
 * holding an optional dialog and optional navigation arguments; the rest are synchronous. The
 * processSelectedGisAssets extension calls these methods in sequence on an implementation: the
 * each-or-all prompt check, then the child limit, then filtering assets by type, ending in a
 * dialog, saved drafts or null.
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
import tables.pelnetix.DomainItemTypeHierarchy

interface CreateDomainItemHelperInterface {
    /**
     * Only the classification id is required; the parent id and both child lists default to null.
     */
    suspend fun getCreateDomainItemModel(currentClassificationId:String?, parentDomainItemId:Long? = null, childDomainItems:List<DomainItemDisplayItem>? = null, childGisAssetModels: List<GisAssetModel>? = null):CreateDomainItemModel?
    suspend fun getUpdatedCreateDomainItemModel(dialogTag: DialogTag, selectedItemId: String, extraArgs: MutableMap<ExtraArgKey, Any>?):CreateDomainItemModel?
    fun createDomainItemHierarchyDialogState(parentSid:String = "0", extraArgs: MutableMap<ExtraArgKey, Any>):DialogState?
    fun createDomainItemHierarchyDrillDownDialogState(domainItemTypeId: String? = null, extraArgs: MutableMap<ExtraArgKey, Any>): List<DialogState>
    fun createDomainItemTypeDialogState(domainItemTypes: List<DomainItemTypeData>, classificationId: String?) : DialogState
    fun createRelatedDomainItemDialogState(attributeColumnName: String, domainItemInternalId: Long, childDomainItems: List<DomainItemDisplayItem>): DialogState

    fun getDomainItemTypeDialogStateByLayerNames(
        createDomainItemHelper: CreateDomainItemHelperInterface,
        classificationId: String,
        layerNames: List<String>,
        selectedGisAssetModels: List<GisAssetModel>,
        isCreateRelatedActivity: Boolean = false
    ): DialogState

    fun getClassificationIdByColumnName(columnName: String): String?

    fun canAddDomainItem():Boolean

    fun getCreatableClassifications():List<DomainItemClassificationData>

    fun getCreatableRelatedClassifications():List<DomainItemClassificationData>

    fun getCreatableClassificationsFromGISAssetContext(): List<DomainItemClassificationData>

    fun getLayerNameToEntityUidFieldName(layerNames: List<String>):Map<String, CWEntityData>

    fun getCreateDomainItemParams(domainItemTypeId:String, parentDomainItemId:Long?, parentEntityType:String? = null, gisAssetModels: List<GisAssetModel>, encodedChild3DAssetModels:List<String> = emptyList()):String

    /**
     * A null result means no limit, so processSelectedGisAssets skips the child-count check and
     * saves no per-asset drafts.
     */
    fun getAnyMaxNumberOfSupportedChildDomainItems(domainItemTypeId:String):Int?
    fun shouldShowEachOrAllAssetPrompt(domainItemTypeId:String):Boolean

    fun discardDomainItemTree(domainItemInternalId: Long)

    /**
     * processSelectedGisAssets passes the two lists split by filterFeaturesByDomainItemType,
     * rejected assets first.
     */
    fun createIncompatibleAssetsDialogState(domainItemTypeId:String, invalidFeatures: List<GisAssetModel>, validFeatures: List<GisAssetModel>):DialogState

   /**
    * invalidFeatures works as an output: the call fills it, the returned list holds the accepted
    * assets, and callers read both afterwards.
    */
   fun filterFeaturesByDomainItemType(domainItemTypeId:String, childGisAssetModel: List<GisAssetModel>, invalidFeatures: MutableList<GisAssetModel>): List<GisAssetModel>

    /**
     * The LinkedHashMap return keeps attribute definitions in insertion order for callers that
     * iterate them.
     */
    fun getDomainItemFormAttributeDefinitions(domainItemData: DomainItemData):LinkedHashMap<String,AttributeDefinitionData>?

    fun getRelatedActivityAttributeColumnName(classificationId: String?):String

    fun convertFeatureItemsToGisModels(selectedFeatures: List<FeatureItem>): List<GisAssetModel>

    fun createGisAssetModel(
        featureId: String?,
        displayValue: String?,
        mapGeometry: String?,
        layerName: String?,
        entityTypeCode: String?,
        uiFieldValue: Any?,
        description: String?
    ): GisAssetModel

    fun getUiFieldValueEntityTypeCode(
        layerNameToCWEntityData: Map<String, CWEntityData>,
        layerName: String?,
        attributes: Map<String, Any?>?
    ): Pair<Any?, String?>

    fun getDialogStateAndGisAssetModels(
        createDomainItemHelper: CreateDomainItemHelperInterface,
        classificationId: String = "",
        featureItem: FeatureItem? = null,
        featureAttributes: Map<String, Any?>?,
        selectedFeatureItems: List<FeatureItem> = emptyList(),
        isCreateRelatedActivity: Boolean = false
    ): Pair<DialogState, List<GisAssetModel>>

    fun createExceedMaxCountDialogState(): DialogState

    fun getGroupDomainItemHierarchy(classificationId: String): Map<String, List<DomainItemTypeHierarchy>>

    fun createViolationTypeDialogState(
        violationTypeDomainValues: List<DomainValue>, caseViolationClassificationId: String
    ): DialogState

}
