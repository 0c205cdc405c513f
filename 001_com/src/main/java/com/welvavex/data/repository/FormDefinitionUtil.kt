/*
 * Reads form definitions from the shared config cache by id and derives from them a display type
 * plus card and sort settings. Every lookup is a plain map read. card_config and sort_config are
 * stored as JSON text and decoded on each call with the shared json instance, so malformed text
 * throws from the decoder.
 */
package com.welvavex.data.repository

import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.domainitem.CardConfig
import com.welvavex.data.repository.domainitem.SortConfig
import com.welvavex.data.repository.util.json
import com.welvavex.kmp.util.errorLog

class FormDefinitionUtil(
    val configCache: ConfigCacheInterface
) : FormDefinitionUtilInterface {
    /**
     * Prefers name, then description: a definition with a null name and the description "Pump"
     * yields "Pump".
     */
    override fun getItemType(formDefinitionId: String): String? {
        val formDefinitionData = configCache.formDefinitionsCache[formDefinitionId]
        return when {
            formDefinitionData?.name != null -> formDefinitionData.name
            formDefinitionData?.description != null -> formDefinitionData.description
            else -> {
                // Also reached when the id is not in the cache; the logged id is then null.
                errorLog("Form definition with no name or description.${formDefinitionData?._id}")
                null
            }
        }
    }

    /**
     * A null id or a missing card_config returns null without decoding.
     */
    override fun getCardConfig(formDefinitionId: String?): CardConfig? {
        return formDefinitionId?.let {
            configCache.formDefinitionsCache[it]?.card_config?.let { cardConfigJsonString ->
                json.decodeFromString(CardConfig.serializer(), cardConfigJsonString)
            }
        }
    }

    override fun getSortConfig(formDefinitionId: String?): SortConfig? {
        return formDefinitionId?.let {
            configCache.formDefinitionsCache[it]?.sort_config?.let { sortConfigJsonString ->
                json.decodeFromString(SortConfig.serializer(), sortConfigJsonString)
            }
        }
    }
}
