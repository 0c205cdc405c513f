/*
 * Reads form definitions from the config cache to provide an item type name, decoded card and sort
 * configs, and a display name built from a display-attribute expression. Each lookup goes through
 * configCache.getFormDefinitionsCache() by id, and a null id returns null before any lookup.
 * getDisplayName splits the expression on + signs outside quotes. Each part is either
 * $feature.<field> or a quoted literal, and the resolved parts are joined in order.
 */
package com.welvavex.data.repository

import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.domainitem.CardConfig
import com.welvavex.data.repository.domainitem.DisplayFieldParser
import com.welvavex.data.repository.domainitem.SortConfig
import com.welvavex.data.repository.util.json
import com.welvavex.kmp.util.errorLog
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import tables.forms.FormDefinition

internal class FormDefinitionUtil(
    val configCache: ConfigCacheInterface
) : FormDefinitionUtilInterface {
    override fun getItemType(formDefinitionId: String): String? {
        val formDefinition = configCache.getFormDefinitionsCache().get(formDefinitionId)
        // Prefers name, then description. An id missing from the cache also lands in the error
        // branch, which then logs a null _id.
        return if (formDefinition?.name != null) {
            formDefinition.name
        } else if (formDefinition?.description != null) {
            formDefinition.description
        } else {
            errorLog("Form definition with no name or description." + formDefinition?._id)
            null
        }
    }

    override fun getCardConfig(formDefinitionId: String?): CardConfig? {
        if(formDefinitionId == null) return null

        val formDefinition = configCache.getFormDefinitionsCache().get(formDefinitionId)
        val cardConfig = formDefinition?.card_config

        return if(cardConfig != null) {
            // Decoding errors from malformed card_config JSON are not caught here and reach the
            // caller; the same holds for sort_config below.
            json.decodeFromString(CardConfig.serializer(), cardConfig)
        } else {
            null
        }
    }

    override fun getSortConfig(formDefinitionId: String?): SortConfig? {
        if(formDefinitionId == null) return null

        val formDefinition = configCache.getFormDefinitionsCache().get(formDefinitionId)
        val sortConfig = formDefinition?.sort_config

        return if(sortConfig != null) {
            json.decodeFromString(SortConfig.serializer(), sortConfig)
        } else {
            null
        }
    }

    override fun getDisplayName(
        displayAttribute: String,
        formAttributeValuesMap : Map<String, JsonElement>,
        formDefinition: FormDefinition
    ): String {
        // 1. Prepare input string: replace newlines with spaces and single quotes with double quotes
        val inputToProcess = displayAttribute
            .replace("\n", " ")
            .replace("'", "\"")
            .trim()

        // 2. Split the string into tokens based on '+' that is not inside double quotes.
        val tokens = DisplayFieldParser.matchPlusNotInQuotes.split(inputToProcess)
            .map { it.trim() } // Trim whitespace from each token

        // 3. Process each token and accumulate results
        val resultBuilder = StringBuilder()
        // Example: "$feature.ID + ' - ' + $feature.status" becomes the tokens $feature.ID, " - "
        // and $feature.status. ID resolves to formDefinition._id, the literal adds " - ", and
        // status is read from the map, giving for instance F12 - Open.
        tokens.forEach { token ->
            val processedToken = token.lowercase().filterNot { it.isWhitespace() }
            val featureMatcher = Regex("\\\$feature\\.(\\w+)")
            val matchResult = featureMatcher.find(processedToken)

            val appendString: String?

            if (matchResult != null) {
                // Token contains "$feature.<field>"
                val fieldKey = matchResult.groupValues[1] // Extracts "fieldName" or "id", "description" etc.

                when (fieldKey) {
                    "id" -> {
                        appendString = formDefinition._id
                    }
                    "description" -> {
                        appendString = formDefinition.description
                    }
                    "displaytext" -> {
                        appendString = formDefinition.description
                    }
                    else -> {
                        val attributeValue = formAttributeValuesMap[fieldKey]
                        if(attributeValue != null && attributeValue !is JsonNull)  {
                            // Primitives give their raw content without JSON quotes, while objects
                            // and arrays are appended as JSON text.
                            appendString = (attributeValue as? JsonPrimitive)?.contentOrNull ?: attributeValue.toString()
                        } else {
                            appendString = ""
                            errorLog("Unable to find attribute value for attributeName: $fieldKey")
                        }
                    }
                }
            } else {
                // The literal check uses the original token rather than processedToken, so the
                // literal keeps its case and inner spaces.
                if (token.startsWith("\"") && token.endsWith("\"")) {
                    // Token is a string literal "literal_text"
                    appendString = token.substring(1, token.length - 1) // Strip surrounding double quotes
                } else {
                    // Incorrect syntax or not a recognized pattern
                    errorLog("Incorrect syntax in _displayAttribute for token: '$token'")

                    appendString = ""
                }
            }
            resultBuilder.append(appendString)
        }

        return resultBuilder.toString()
    }
}
