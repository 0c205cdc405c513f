/*
 * Builds quick action settings by decoding JSON text into QuickActionConfig with the default
 * kotlinx Json instance. The GIS asset and activities getters pass a flag to a builder that
 * produces the text, while the other three decode fixed config text. Each call decodes again, so
 * every call returns a new object. Malformed text, or keys that the serializer does not know, make
 * the default Json throw a SerializationException.
 */
package com.welvavex.data.repository.util

import com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig.QuickActionConfig
import com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig.QuickActionsActivitiesFeatureItemConfig
import com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig.QuickActionsAssociatedFormConfig
import com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig.QuickActionsELMConfig
import com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig.QuickActionsGisFeatureItemConfig
import com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig.QuickActionsGisQueryAssetConfig
import kotlinx.serialization.json.Json

object QuickActionConfigUtil {
    /**
     * The flag only reaches buildConfig, so its effect is set by the JSON that the builder
     * produces.
     */
    fun getGisAssetQuickActionConfig(isOpenInWebSupported: Boolean): QuickActionConfig {
        return Json.decodeFromString(QuickActionConfig.serializer(), QuickActionsGisFeatureItemConfig.buildConfig(isOpenInWebSupported))
    }

    fun getActivitiesQuickActionConfig(isOpenInWebSupported: Boolean): QuickActionConfig {
        return Json.decodeFromString(QuickActionConfig.serializer(), QuickActionsActivitiesFeatureItemConfig.buildConfig(isOpenInWebSupported))
    }

    fun getGisQueryAssetQuickActionConfig(): QuickActionConfig {
        return Json.decodeFromString(QuickActionConfig.serializer(), QuickActionsGisQueryAssetConfig.config)
    }

    fun getAssociatedFormsQuickActionConfig(): QuickActionConfig {
        return Json.decodeFromString(QuickActionConfig.serializer(), QuickActionsAssociatedFormConfig.config)
    }

    fun getELMQuickActionConfig(): QuickActionConfig {
        return Json.decodeFromString(QuickActionConfig.serializer(), QuickActionsELMConfig.config)
    }
}
