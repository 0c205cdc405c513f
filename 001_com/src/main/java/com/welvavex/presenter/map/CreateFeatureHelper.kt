/*
 * Runs a drill-down picker that goes from feature layer to feature type to template, for creating
 * a map feature. getInitialDialogState loads and caches the layers and builds the first list.
 * After each pick, getNextDialogStateForState records the chosen id in selectionState and returns
 * the next level's dialog, or null when nothing is left to choose. getSelectedTemplate then turns
 * the recorded picks into a FeatureLayerInfo. getInitialDialogState must run first, because the
 * other methods find the layer in its cache.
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
     * Filled only by getInitialDialogState; while it is empty, both later methods return null for
     * any layer lookup.
     */
    private var featureLayerItems: List<FeatureLayerItem> = listOf()

    // Item id chosen at each dialog level, keyed by the dialog's tag
    val selectionState = mutableMapOf<DialogTag, String>()

    suspend fun getInitialDialogState(): DialogState {
        // Fetches the layers on Dispatchers.Default and returns to the caller's context before the
        // dialog is built.
        featureLayerItems = withContext(Dispatchers.Default) {
            mapHelperInterface.getLayerNamesForFeatureCreation()
        }
        return DialogState(
            tag = DialogTag.DEFAULT,
            type = DialogType.LIST_WITH_DRILL_DOWN,
            title = text(SharedRes.strings.select_layer),
            backText = null,
            listContent = featureLayerItems.map {
                DialogListContentItem(it.layerName, it.layerId, false, 1L, false)
            },
            cancelText = text(SharedRes.strings.cancel),
            extraArgs = mutableMapOf()
        )
    }

    /**
     * Returns null only when the recorded layer is not cached or has no id; a missing type or
     * template becomes an empty string, and a missing type gives a null geometry type.
     */
    suspend fun getSelectedTemplate(): FeatureLayerInfo? {
        val selectedAssetLayer = featureLayerItems.firstOrNull {
            it.layerId == selectionState[DialogTag.DEFAULT]
        } ?: return null
        val layerId = selectedAssetLayer.layerId ?: return null
        val assetTypes = mapHelperInterface.getFeatureTypesForLayer(layerId)
        val selectedAssetType = assetTypes.firstOrNull {
            it.name == selectionState[DialogTag.HIERARCHY_CATEGORY]
        }
        // A template is kept only if it belongs to the selected type, so a recorded template from
        // a different type yields an empty string.
        val selectedTemplate = selectedAssetType?.templates?.firstOrNull {
            it == selectionState[DialogTag.HIERARCHY_SUB_CATEGORY]
        }
        return FeatureLayerInfo(
            selectedAssetLayer.layerId ?: "",
            selectedAssetLayer.layerName,
            selectionState[DialogTag.HIERARCHY_CATEGORY] ?: "",
            selectedTemplate ?: "",
            selectedAssetType?.geometryType
        )
    }

    suspend fun getNextDialogStateForState(
        dialogState: DialogState,
        itemId: String,
        extraArgs: MutableMap<ExtraArgKey, Any>?
    ): DialogState? {
        val selectedItem = dialogState.listContent?.firstOrNull { it.itemId == itemId }
        // Records the pick before any check, so even a pick that leads to a null return, or comes
        // from an unhandled tag, stays in selectionState.
        selectionState[dialogState.tag] = itemId
        return when (dialogState.tag) {
            DialogTag.DEFAULT -> {
                if (selectedItem == null) return null
                val layer = featureLayerItems.firstOrNull { it.layerId == selectedItem.itemId }
                layer ?: return null
                // extract asset types for the layer
                val types = mapHelperInterface.getFeatureTypesForLayer(layer.layerId)
                // A layer with no feature types ends the picker, and the layer id goes back
                // through extraArgs when the caller supplied a map.
                if (types.isEmpty()) {
                    extraArgs?.put(ExtraArgKey.SELECTED_GIS_LAYER, selectedItem.itemId)
                    return null
                }
                // no need to show dialog if only one type and template is available
                if (types.size == 1 && types[0].templates.size == 1) {
                    selectionState[DialogTag.HIERARCHY_CATEGORY] = types[0].name
                    selectionState[DialogTag.HIERARCHY_SUB_CATEGORY] = types[0].templates[0]
                    return null
                }
                dialogState.copy(
                    tag = DialogTag.HIERARCHY_CATEGORY,
                    title = text(SharedRes.strings.select_feature_type),
                    backText = text(SharedRes.strings.back_to_layers),
                    listContent = types.map {
                        // Each type row carries its template count as the numeric argument,
                        // whereas layer rows pass 1 and template rows pass 0.
                        DialogListContentItem(it.name, it.name, false, it.templates.size.toLong(), false)
                    },
                    cancelText = text(SharedRes.strings.cancel),
                    errorText = null,
                    extraArgs = extraArgs
                )
            }

            DialogTag.HIERARCHY_CATEGORY -> {
                // Looks up the layer from the id recorded at the DEFAULT level and fetches its
                // types again, because only the type name arrives as itemId.
                val layerId = featureLayerItems.firstOrNull {
                    it.layerId == selectionState[DialogTag.DEFAULT]
                }?.layerId ?: return null
                val assetTypes = mapHelperInterface.getFeatureTypesForLayer(layerId)
                val selectedAssetType = assetTypes.firstOrNull { it.name == itemId } ?: return null
                // no need to show dialog if only one template is available
                if (selectedAssetType.templates?.size == 1) {
                    selectionState[DialogTag.HIERARCHY_SUB_CATEGORY] =
                        selectedAssetType.templates[0]
                    return null
                }
                dialogState.copy(
                    tag = DialogTag.HIERARCHY_SUB_CATEGORY,
                    title = text(SharedRes.strings.select_template),
                    backText = text(SharedRes.strings.back_to_feature_types),
                    listContent = selectedAssetType.templates.map {
                        DialogListContentItem(it, it, false, 0L, false)
                    },
                    cancelText = text(SharedRes.strings.cancel),
                    errorText = null,
                    extraArgs = extraArgs
                )
            }

            else -> null
        }
    }
}
