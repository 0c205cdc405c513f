/*
 * Builds the quick-action configurations for GIS assets and activities from raw JSON text.
 */
package com.welvavex.data.repository.util

import com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig.QuickActionConfig
import com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig.QuickActionsActivitiesFeatureItemConfig
import com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig.QuickActionsGisFeatureItemConfig
import kotlinx.serialization.json.Json

object QuickActionConfigUtil {
    /**
     * The flag goes to the builder, which yields a JSON string. The string is then decoded with
     * the default Json instance, so unknown keys or malformed text throw to the caller.
     */
    fun getGisAssetQuickActionConfig(isOpenInWebSupported: Boolean): QuickActionConfig {
        val assetQuickActionConfigRaw =
            QuickActionsGisFeatureItemConfig.buildConfig(isOpenInWebSupported)
        return Json.decodeFromString(
            QuickActionConfig.serializer(),
            assetQuickActionConfigRaw
        )
    }

    /**
     * Works in the same way as the GIS variant, but takes its source text from the activities
     * builder.
     */
    fun getActivitiesQuickActionConfig(isOpenInWebSupported: Boolean): QuickActionConfig {
        val activitiesQuickActionConfigRaw =
            QuickActionsActivitiesFeatureItemConfig.buildConfig(isOpenInWebSupported)
        return Json.decodeFromString(
            QuickActionConfig.serializer(),
            activitiesQuickActionConfigRaw
        )
    }
}
