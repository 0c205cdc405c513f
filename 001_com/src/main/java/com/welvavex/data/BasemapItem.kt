/*
 * Bundles a basemap entry: an identifying string, an optional online definition or domain layer,
 * and a local-map flag, all with defaults.
 */
package com.welvavex.data

import com.welvavex.data.repository.map.MapLayerDomainModel

import tables.map.OnlineBaseMapDefinition

data class BasemapItem(val baseMapString: String = "",
                       val basemapDefinition: OnlineBaseMapDefinition? = null,
                       val baseMapLayer: MapLayerDomainModel? = null,
                       val isLocalMap: Boolean = false)
