/*
 * Converts a stored map layer selection row into its domain model, copying each field across and
 * renaming the snake_case columns to camelCase properties.
 */
package com.welvavex.presenter.map

import com.welvavex.data.repository.map.MapLayerDomainModel
import com.welvavex.data.repository.map.MapLayerSelectionDomainModel
import tables.map.MapLayerSelection

fun MapLayerSelection.toMapLayerSelectionDomainModel(): MapLayerSelectionDomainModel {
    // The nested layer model is built from positional arguments: the first takes maplayer_id, the
    // eleventh takes 0L and all others get null, so any change to that constructor's parameter
    // order or count must be mirrored here.
    return MapLayerSelectionDomainModel(
        id = this.id,
        active = this.active,
        version = this.version,
        description = this.description,
        applicationId = this.application_id,
        // Only the layer id is known here; the remaining layer fields stay empty
        maplayer = MapLayerDomainModel(
            this.maplayer_id, null, null, null, null, null, null, null, null, null,
            0L, null, null, null, null, null, null
        ),
        selected = this.selected,
        searchable = this.searchable,
        searchSelected = this.searchselected,
        recorderType = this.recordertype,
        downloadInterval = this.downloadinterval,
        childAsset = this.childasset,
        layerDefinitionJson = this.layerdefinitionjson,
        opacity = this.opacity,
        extentJson = this.extentjson,
        popupInfoJson = this.popupinfojson
    )
}
