/*
 * Identifies one layer of a map service by its REST URL and layer index. toString joins the two
 * with a slash, so a URL ending in MapServer and index 2 gives MapServer/2.
 */
package com.welvavex.data.sync.common

data class MapLayerEntry(
    var restUrl: String,
    var layerIndex: Int
) {
    override fun toString(): String {
        return "$restUrl/$layerIndex"
    }

    /**
     * Both fields are var, so changing one after use as a set or map key changes the hash.
     */
    override fun hashCode(): Int {
        var result = restUrl.hashCode()
        result = 31 * result + layerIndex.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MapLayerEntry) return false

        if (restUrl != other.restUrl) return false
        if (layerIndex != other.layerIndex) return false

        return true
    }
}
