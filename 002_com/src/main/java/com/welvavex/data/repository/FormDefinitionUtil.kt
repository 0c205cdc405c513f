package com.welvavex.data.repository

import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.domainitem.CardConfig
import com.welvavex.data.repository.domainitem.DisplayFieldParser
import com.welvavex.data.repository.domainitem.SortConfig
import com.welvavex.data.repository.util.json
import com.welvavex.kmp.util.errorLog
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import tables.forms.FormDefinition

class FormDefinitionUtil(val configCache: ConfigCacheInterface) : FormDefinitionUtilInterface {
    /**
     * Returns the item type for the given form definition ID.
     *
     * If the form definition data is not null and has a name, the name is returned. If the form
     * definition data is not null and has a description, the description is returned. Otherwise,
     * null is returned.
     *
     * @param formDefinitionId The ID of the form definition
     * @return The item type, or null if the form definition data is null or does not have a name or description
     */
    override fun getItemType(formDefinitionId: String): String? {
        val formDefinitionData = configCache.formDefinitionsCache[formDefinitionId]

        // Name takes priority over description. When the id is not in the cache, both checks fail,
        // so the logged id is "null".
        return when {
            formDefinitionData?.name != null -> {
                formDefinitionData.name
            }
            formDefinitionData?.description != null -> {
                formDefinitionData.description
            }
            else -> {
                errorLog("Form definition with no name or description." + formDefinitionData?._id)
                null
            }
        }
    }

    /**
     * Returns the card config for the given form definition ID.
     *
     * If the form definition data is not null and has a card config, the card config is
     * decoded from the JSON string and returned. Otherwise, null is returned.
     *
     * @param formDefinitionId The ID of the form definition
     * @return The card config, or null if the form definition data is null or does not have a card config
     */

    override fun getCardConfig(formDefinitionId: String?): CardConfig? {
        if (formDefinitionId == null) return null

        val formDefinitionData = configCache.formDefinitionsCache.get(formDefinitionId)
            ?: return null

        val cardConfigJsonString = formDefinitionData.card_config ?: return null

        // decodeFromString throws when the stored JSON does not fit CardConfig; nothing here
        // catches it, so the exception reaches the caller.
        return json.decodeFromString(
            CardConfig.serializer(),
            cardConfigJsonString
        )
    }

    /**
     * Returns the sort config for the given form definition ID.
     *
     * If the form definition data is not null and has a sort config, the sort config is
     * decoded from the JSON string and returned. Otherwise, null is returned.
     *
     * @param formDefinitionId The ID of the form definition
     * @return The sort config, or null if the form definition data is null or does not have a sort config
     */
    override fun getSortConfig(formDefinitionId: String?): SortConfig? {
        if (formDefinitionId == null) return null

        val formDefinitionData = configCache.formDefinitionsCache.get(formDefinitionId)
            ?: return null

        val sortConfigJsonString = formDefinitionData.sort_config ?: return null

        return json.decodeFromString(
            SortConfig.serializer(),
            sortConfigJsonString
        )
    }

    /**
     * Builds a display name from the tokens of [displayAttribute].
     *
     * @param formAttributeValuesMap Attribute values used to resolve `$feature.<name>` tokens.
     */
    override fun getDisplayName(
        displayAttribute: String,
        formAttributeValuesMap: Map<String, JsonElement>,
        formDefinition: FormDefinition
    ): String {
        // Single quotes are turned into double quotes, so 'a' and "a" literals are treated alike
        // by the quote check below.
        val inputStringInternal: String = displayAttribute
            .replace("\n", " ")
            .replace("'", "\"")
            .trim()

        val matchRegex = DisplayFieldParser.matchPlusNotInQuotes

        // Splits on DisplayFieldParser.matchPlusNotInQuotes and trims each token before it is
        // classified.
        val processedStringArrList = matchRegex.split(inputStringInternal).map { it.trim() }.map { str ->
            val attrNameMatch = "\\\$feature\\.(\\w+)".toRegex().find(str.lowercase().filterNot { it.isWhitespace() })

            when {
                attrNameMatch != null -> {
                    val (attributeName) = attrNameMatch.destructured

                    // These three names are read from the form definition, never from the
                    // attribute map.
                    when (attributeName) {
                        "description" -> formDefinition.description
                        "id" -> formDefinition._id
                        "displaytext" -> formDefinition.description
                        else -> formAttributeValuesMap[attributeName]?.takeIf { value ->
                            value !is JsonNull
                        }?.let {
                            (it as? JsonPrimitive)?.contentOrNull ?: it.toString()
                        } ?: run {
                            errorLog("Unable to find attribute value for attributeName: $attributeName")
                            ""
                        }
                    }
                }
                str.startsWith("\"") && str.endsWith("\"") -> {
                    // remove quotes
                    str.substring(1, str.length - 1)
                }
                else -> {
                    // incorrect syntax
                    errorLog("Incorrect syntax in _displayAttribute for token: '$str'")
                    ""
                }
            }
        }

        // For example, "$feature.code + ' - ' + $feature.name" with code=A1 and name=Pump gives
        // "A1 - Pump". Tokens that fail to resolve add nothing.
        return processedStringArrList.joinToString("")
    }
}
