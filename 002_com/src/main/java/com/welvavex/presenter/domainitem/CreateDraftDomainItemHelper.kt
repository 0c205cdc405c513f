/*
 * Decides what happens after an item type and a set of GIS assets are chosen. With more than one
 * asset, a prompt-enabled type first offers an each-or-all choice. Otherwise incompatible assets
 * produce a warning dialog, and an asset count over the type's maximum saves one draft set through
 * the repository. If none of these applies, the result is null. The private builder supplies the
 * each-or-all list dialog.
 */
package com.welvavex.presenter.domainitem

import com.welvavex.data.sync.cityworkssync.cases.CaseConfigurations
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderConfigurations
import com.welvavex.shared.resources.SharedRes.strings
import com.welvavex.shared.resources.text

suspend fun CreateDomainItemHelper.processSelectedGisAssets(
    classificationId: String?,
    domainItemTypeId: String,
    childGisAssetModel: List<GisAssetModel>
): CreateDomainItemModel? {
    return when {
        // This branch comes first, so a prompt-enabled type with two or more assets skips the
        // compatibility filter here.
        shouldShowEachOrAllAssetPrompt(domainItemTypeId) && childGisAssetModel.count() > 1 ->
            CreateDomainItemModel(
                dialogState = createEachAssetOrAllAssetDialogState(
                    classificationId,
                    domainItemTypeId,
                    childGisAssetModel
                ),
                null
            )

        else -> {
            // A null limit disables the draft-saving branch below.
            val anyMaxNumberOfSupportedChildDomainItems =
                getAnyMaxNumberOfSupportedChildDomainItems(domainItemTypeId)

            val incompatibleFeatures = mutableListOf<GisAssetModel>()
            // incompatibleFeatures starts empty and is filled by the call; the returned list holds
            // the accepted assets.
            val validFeatures =
                filterFeaturesByDomainItemType(
                    domainItemTypeId,
                    childGisAssetModel,
                    incompatibleFeatures
                )
            when {
                // Any rejected asset yields the warning dialog carrying both lists, and the limit
                // is not checked.
                incompatibleFeatures.isNotEmpty() -> {
                    CreateDomainItemModel(
                        dialogState = createIncompatibleAssetsDialogState(
                            domainItemTypeId,
                            incompatibleFeatures,
                            validFeatures
                        ),
                        null
                    )
                }

                (anyMaxNumberOfSupportedChildDomainItems != null
                        && childGisAssetModel.size > anyMaxNumberOfSupportedChildDomainItems) -> {
                    // Example: with a limit of 2 and 3 selected assets, 3 > 2 reaches this call;
                    // the count uses the full selection, which here has no rejected assets.
                    domainItemRepository.createAndSaveDraftDomainItemsForEachAsset(
                        domainItemTypeId,
                        childGisAssetModel
                    )
                    // A model with both fields null means no dialog to show, which callers can
                    // tell apart from the plain null of the else branch.
                    return CreateDomainItemModel(null, null)
                }

                else -> null
            }
        }
    }
}

private fun createEachAssetOrAllAssetDialogState(
    classificationId: String?,
    domainItemTypeId: String,
    childGisAssetModel: List<GisAssetModel>
): DialogState {
    // "EACH ASSET" starts selected, so submitting without a change chooses it.
    val eachAssetEntry = DialogListContentItem(text(strings.each_asset), "EACH ASSET", isItemSelected = true)
    val allAssetEntry = DialogListContentItem(text(strings.all_asset), "ALL ASSET", isItemSelected = false)
    val listItems = listOf(eachAssetEntry, allAssetEntry)
    // Case and work order classifications get their own titles; any other id, null included, falls
    // to the create_sr prompt.
    val dialogTitle = when (classificationId) {
        CaseConfigurations.caseClassificationId -> text(strings.create_case_prompt_type_confirmation)
        WorkOrderConfigurations.workorderClassificationId -> text(strings.create_wo_prompt_type_confirmation)
        else -> text(strings.create_sr_prompt_type_confirmation)

    }
    // Carries the assets and type id under ExtraArgKey keys, in the form of map that
    // getUpdatedCreateDomainItemModel accepts.
    val extraArgs = mutableMapOf<ExtraArgKey, Any>(
        ExtraArgKey.CHILD_GIS_ASSET_MODEL to childGisAssetModel,
        ExtraArgKey.COMPATIBLE_DOMAIN_ITEM_TYPE_ID to domainItemTypeId
    )
    return DialogState(
        tag = DialogTag.CONFIRM_WITH_EACH_AND_ALL_ASSET_OPTION,
        dialogType = DialogType.LIST_WITH_SELECT_AND_SUBMIT,
        dialogTitle = dialogTitle,
        listContent = listItems,
        positiveButtonText = text(strings.create),
        negativeButtonText = text(strings.cancel),
        extraArgs = extraArgs
    )
}
