/*
 * Sizes a symbol from a 55 by 70 base image scaled by scale.value; for example, 0.5 gives a width
 * of 27.5, a height of 35.0 and a yOffset of 17.5.
 */
package com.welvavex.data.repository.map

import com.welvavex.data.repository.map.pelnetix.associatedasset.AssociatedAssetRenderer

internal abstract class SymbolData(
    val scale: AssociatedAssetRenderer.Scale
) {
    val ORIGINAL_IMAGE_WIDTH = 55.0
    val ORIGINAL_IMAGE_HEIGHT = 70.0
    val width = ORIGINAL_IMAGE_WIDTH * scale.value
    val height = ORIGINAL_IMAGE_HEIGHT * scale.value
    var xOffset: Int = 0
        private set
    val yOffset = height / 2
    abstract val symbol: () -> String
}
