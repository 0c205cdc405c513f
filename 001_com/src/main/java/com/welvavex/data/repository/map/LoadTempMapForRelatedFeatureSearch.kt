/*
 * Loads the helper's temporary map, then its operational layers and tables, and logs the resulting
 * load status or any exception instead of throwing.
 */
package com.welvavex.data.repository.map

import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info

internal suspend fun DesktopMapHelper.loadTempMapForRelatedFeatureSearch() {
    try {
        // Each step is skipped when the temporary map is null.
        tempMapForRelatedFeatureSearch?.let {
            map ->
            map.load()
        }
        tempMapForRelatedFeatureSearch?.operationalLayers?.forEach { layer ->
            layer.load()
        }
        tempMapForRelatedFeatureSearch?.tables?.forEach { table ->
            table.load()
        }
        info(
            "map status for search ${tempMapForRelatedFeatureSearch?.loadStatus}"
        )
    } catch (e: Exception) {
        // Errors are only logged, so callers get no sign that loading failed.
        errorLog(
            message = "Failed to load map for search",
            tr = e
        )
    }
}
