package com.welvavex.presenter.map

import com.welvavex.data.repository.map.MapLayerDomainModel
import com.welvavex.data.repository.map.MapLayerSelectionDomainModel
import tables.map.MapLayerSelection

/**
 * Maps a stored selection row to its domain model field by field, renaming application_id to
 * applicationId.
 */
fun MapLayerSelection.toMapLayerSelectionDomainModel(): MapLayerSelectionDomainModel {
    // The nested layer is built with positional arguments, so any change to the
    // MapLayerDomainModel constructor order must be mirrored here.
    return MapLayerSelectionDomainModel(
        id = this.id,
        active = this.active,
        version = this.version,
        description = this.description,
        applicationId = this.application_id,
        // Only the layer id is known here; the remaining layer fields stay empty
        layer = MapLayerDomainModel(
            this.maplayer_id, null, null, null, null, null, null, null, null, null,
            0L, null, null, null, null, null, null
        ),
        selected = this.selected,
        searchable = this.searchable,
        searchselected = this.searchselected,
        recordertype = this.recordertype,
        downloadinterval = this.downloadinterval,
        childasset = this.childasset,
        layerdefinitionjson = this.layerdefinitionjson,
        opacity = this.opacity,
        extentjson = this.extentjson,
        popupinfojson = this.popupinfojson
    )
}
