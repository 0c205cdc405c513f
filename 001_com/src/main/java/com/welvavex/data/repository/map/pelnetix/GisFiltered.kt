/*
 * Supplies a map point symbol whose JSON is built by gisFilteredRendererJson from this instance's
 * SymbolData values for the given scale.
 */
package com.welvavex.data.repository.map.pelnetix

import com.welvavex.data.repository.map.SymbolData
import com.welvavex.data.repository.map.pelnetix.associatedasset.AssociatedAssetRenderer

internal class GisFiltered(scale: AssociatedAssetRenderer.Scale): SymbolData(scale) {
    override val symbol: () -> String = { gisFilteredRendererJson(this) }

}
