/*
 * Runs a three-step selection dialog for creating a map feature: layer, then feature type, then
 * template. getInitialDialogState loads and caches the layers and must run first, since the other
 * two methods look layers up in that cache. Each getNextDialogStateForState call records the
 * chosen item id in selectionState under the current dialog's tag and returns the next dialog, or
 * null when the selection is complete or cannot continue. getSelectedTemplate then reads
 * selectionState to build a FeatureLayerInfo, asking mapHelperInterface for the layer's feature
 * types again.
 */
package com.welvavex.presenter.map

import com.welvavex.data.repository.map.MapHelperInterface
import com.welvavex.presenter.domainitem.DialogListContentItem
import com.welvavex.presenter.domainitem.DialogState
import com.welvavex.presenter.domainitem.DialogTag
import com.welvavex.presenter.domainitem.DialogType
import com.welvavex.presenter.domainitem.ExtraArgKey
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CreateFeatureHelper(val mapHelperInterface: MapHelperInterface) {
    /**
     * Filled by getInitialDialogState and empty until then, so any lookup by layer id before that
     * call finds nothing and returns null.
     */
    private var featureLayerItems = listOf<FeatureLayerItem>()
    /**
     * Holds one chosen id per step: layer id under DEFAULT, feature type name under
     * HIERARCHY_CATEGORY, template under HIERARCHY_SUB_CATEGORY. Entries are overwritten by later
     * choices but never removed.
     */
    val selectionState = mutableMapOf<DialogTag, String>()

    suspend fun getInitialDialogState(): DialogState {
        // The layer query runs on Dispatchers.Default, and its result replaces the cached list
        // used by both later methods.
        featureLayerItems = withContext(Dispatchers.Default) { mapHelperInterface.getLayerNamesForFeatureCreation() }
        val dialogListContentItems = featureLayerItems.map {
            DialogListContentItem(it.layerName, it.layerId, false, 1L, false)
        }
        return DialogState(
            tag = DialogTag.DEFAULT,
            dialogType = DialogType.LIST_WITH_DRILL_DOWN,
            dialogTitle = SharedRes.strings.select_layer.text(),
            dialogBackButtonTitle = null,
            listContent = dialogListContentItems,
            positiveButtonText = SharedRes.strings.cancel.text(),
            extraArgs = mutableMapOf()
        )
    }

    suspend fun getSelectedTemplate(): FeatureLayerInfo? {
        // Returns null only when no cached layer matches the stored layer id or that layer has no
        // id.
        val selectedAssetLayer =
            featureLayerItems.firstOrNull { it.layerId == selectionState[DialogTag.DEFAULT] }
                ?: return null
        val featureLayerId = selectedAssetLayer.layerId ?: return null

        val featureType = mapHelperInterface.getFeatureTypesForLayer(featureLayerId)
        val selectedFeatureType = featureType.firstOrNull {
            it.name == selectionState[DialogTag.HIERARCHY_CATEGORY]
        }
        // A feature type or template that no longer matches becomes an empty string below, with a
        // null geometry type, rather than making the result null.
        val selectedTemplateName = selectedFeatureType
            ?.templates
            ?.firstOrNull { it == selectionState[DialogTag.HIERARCHY_SUB_CATEGORY] }

        return FeatureLayerInfo(
            selectedAssetLayer.layerId ?: "",
            selectedAssetLayer.layerName,
            selectionState[DialogTag.HIERARCHY_CATEGORY] ?: "",
            selectedTemplateName ?: "",
            selectedFeatureType?.geometryType
        )
    }

    suspend fun getNextDialogStateForState(
        dialogState: DialogState,
        itemId: String,
        extraArgs: MutableMap<ExtraArgKey, Any>?
    ): DialogState? {
        val selectedItem = dialogState.listContent?.firstOrNull { it.itemId == itemId }
        // Stored before any lookup, so the id stays recorded even when a check below returns null.
        selectionState[dialogState.tag] = itemId

        when (dialogState.tag) {
            DialogTag.DEFAULT -> {
                selectedItem ?: return null
                val assetLayerRow = featureLayerItems.firstOrNull {
                    it.layerId == selectedItem.itemId
                } ?: return null

                val assetTypes = mapHelperInterface.getFeatureTypesForLayer(assetLayerRow.layerId)

                // With no feature types, the layer id is passed back through extraArgs and null
                // ends the dialog. A null extraArgs leaves the id only in selectionState.
                if (assetTypes.isEmpty()) {
                    extraArgs?.put(ExtraArgKey.SELECTED_GIS_LAYER, selectedItem.itemId)
                    return null
                }

                // A single feature type with a single template is selected without asking
                if (assetTypes.size == 1 && assetTypes[0].templates.size == 1) {
                    selectionState[DialogTag.HIERARCHY_CATEGORY] = assetTypes[0].name
                    selectionState[DialogTag.HIERARCHY_SUB_CATEGORY] = assetTypes[0].templates[0]
                    return null
                }

                // The type name serves as both label and id, because the next step matches types
                // by name. The fourth argument is the template count, so a type with 3 templates
                // gets 3L.
                val subCategoryList = assetTypes.map { assetType ->
                    DialogListContentItem(
                        assetType.name,
                        assetType.name,
                        false,
                        assetType.templates.size.toLong(),
                        false
                    )
                }

                return dialogState.copy(
                    tag = DialogTag.HIERARCHY_CATEGORY,
                    dialogTitle = SharedRes.strings.select_feature_type.text(),
                    dialogBackButtonTitle = SharedRes.strings.back_to_layers.text(),
                    listContent = subCategoryList,
                    positiveButtonText = SharedRes.strings.cancel.text(),
                    extraArgs = extraArgs
                )
            }

            DialogTag.HIERARCHY_CATEGORY -> {
                // The layer comes from selectionState rather than from this dialog, so this branch
                // needs the DEFAULT step to have stored a layer id.
                val selectedAssetLayer =
                    featureLayerItems.firstOrNull {
                        it.layerId == selectionState[DialogTag.DEFAULT]
                    } ?: return null
                val layerId = selectedAssetLayer.layerId ?: return null
                val featureTypes = mapHelperInterface.getFeatureTypesForLayer(layerId)
                val selectedAssetType = featureTypes.firstOrNull {
                    it.name == itemId
                } ?: return null

                // A single template is selected without asking
                if (selectedAssetType.templates.size == 1) {
                    selectionState[DialogTag.HIERARCHY_SUB_CATEGORY] = selectedAssetType.templates[0]
                    return null
                }

                val subSubCategoryList = selectedAssetType.templates.map { template ->
                    DialogListContentItem(
                        template,
                        template,
                        false,
                        0L,
                        false
                    )
                }

                // The returned dialog carries HIERARCHY_SUB_CATEGORY. A choice made in it reaches
                // the else branch, which records the template and returns null.
                return dialogState.copy(
                    tag = DialogTag.HIERARCHY_SUB_CATEGORY,
                    dialogTitle = SharedRes.strings.select_template.text(),
                    dialogBackButtonTitle = SharedRes.strings.back_to_feature_types.text(),
                    listContent = subSubCategoryList,
                    positiveButtonText = SharedRes.strings.cancel.text(),
                    extraArgs = extraArgs
                )
            }

            else -> return null
        }
    }
}
