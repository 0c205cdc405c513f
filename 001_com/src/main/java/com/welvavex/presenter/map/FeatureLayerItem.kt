/*
 * Pairs a layer's name with its id, both fixed at construction.
 */
package com.welvavex.presenter.map

class FeatureLayerItem(val layerName: String, val layerId: String)
