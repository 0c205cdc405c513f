/*
 * Decides what follows once GIS assets are picked for a new domain item of a given parent type.
 * The outcomes are asking whether to create one item per asset or one for all, warning about
 * incompatible assets, or saving a draft for each asset when the child limit is exceeded.
 * Otherwise it returns null so the caller carries on. The private dialog builder stores the assets
 * and the parent type id in extraArgs, so whoever handles that dialog gets them back with its
 * state.
 */
package com.welvavex.presenter.domainitem

import com.welvavex.data.sync.cityworkssync.cases.CaseConfigurations
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderConfigurations
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text

/**
 * The checks run in a fixed order: the each-or-all prompt wins whenever it applies and more than
 * one asset is selected; otherwise incompatible assets take precedence over the child limit. An
 * empty CreateDomainItemModel means drafts were saved and no dialog is needed.
 */
suspend fun CreateDomainItemHelper.processSelectedGisAssets(
    classificationId: String?,
    compatibleParentDomainItemTypeId: String,
    childGisAssetModels: List<GisAssetModel>
): CreateDomainItemModel? {
    if(shouldShowEachOrAllAssetPrompt(compatibleParentDomainItemTypeId) && childGisAssetModels.size > 1){
        return CreateDomainItemModel(
            createEachAssetOrAllAssetDialogState(classificationId, compatibleParentDomainItemTypeId, childGisAssetModels)
        )
    }else{
        val anyMaxNumberOfChildAllowed = getAnyMaxNumberOfSupportedChildDomainItems(compatibleParentDomainItemTypeId)
        val incompatibleGisAssetModels = mutableListOf<GisAssetModel>()
        // This call fills incompatibleGisAssetModels, while the returned list holds the assets
        // that passed.
        val compatibleGisAssetModels = filterFeaturesByDomainItemType(compatibleParentDomainItemTypeId, childGisAssetModels, incompatibleGisAssetModels)
        val anyIncompatibleFeatures = incompatibleGisAssetModels.isNotEmpty()

        return if (anyIncompatibleFeatures){
            return CreateDomainItemModel(
                createIncompatibleAssetsDialogState(
                    compatibleParentDomainItemTypeId,
                    incompatibleGisAssetModels,
                    compatibleGisAssetModels
                )
            )
        }else if(anyMaxNumberOfChildAllowed != null && childGisAssetModels.size > anyMaxNumberOfChildAllowed){
            // All assets passed filtering at this point, so the full list is used; for example, a
            // limit of 2 with 3 selected assets saves 3 drafts, one per asset.
            domainItemRepository.createAndSaveDraftDomainItemsForEachAsset(compatibleParentDomainItemTypeId, childGisAssetModels)
            return CreateDomainItemModel()
        }else{
            // Null means neither a dialog nor drafts were produced, as when the limit is null or
            // not exceeded.
            null
        }
    }
}

private fun createEachAssetOrAllAssetDialogState(
    classificationId: String?,
    preSelectedParentDomainItemTypeId: String,
    childAssetModels: List<GisAssetModel>
): DialogState{
    // EACH ASSET starts selected, and extraArgs carry the assets and the parent type id along with
    // the dialog state.
    return DialogState(
        dialogType = DialogType.LIST_WITH_SELECT_AND_SUBMIT,
        tag = DialogTag.CONFIRM_WITH_EACH_AND_ALL_ASSET_OPTION,
        dialogTitle = when (classificationId) {
            // The title depends on the classification: the case and work-order ids each get their
            // own prompt, and any other id, including null, gets the create_sr prompt text.
            CaseConfigurations.caseClassificationId -> text(SharedRes.strings.create_case_prompt_type_confirmation)
            WorkOrderConfigurations.workorderClassificationId -> text(SharedRes.strings.create_wo_prompt_type_confirmation)
            else -> text(SharedRes.strings.create_sr_prompt_type_confirmation)
        },
        listContent = listOf(
            DialogListContentItem(
                itemName = text(SharedRes.strings.each_asset),
                itemId = "EACH ASSET",
                isItemSelected = true
            ),
            DialogListContentItem(
                itemName = text(SharedRes.strings.all_asset),
                itemId = "ALL ASSET",
                isItemSelected = false
            ),
        ),
        positiveButtonText = text(SharedRes.strings.create),
        negativeButtonText = text(SharedRes.strings.cancel),
        extraArgs = mutableMapOf(
            ExtraArgKey.CHILD_GIS_ASSET_MODEL to childAssetModels,
            ExtraArgKey.COMPATIBLE_DOMAIN_ITEM_TYPE_ID to preSelectedParentDomainItemTypeId
        )
    )
}
