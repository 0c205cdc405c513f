package com.welvavex.data.repository

import com.welvavex.data.repository.domainitem.CardConfig
import com.welvavex.data.repository.domainitem.SortConfig
import kotlinx.serialization.json.JsonElement
import tables.forms.FormDefinition

/**
 * FormDefinitionUtil implements this interface and reads every lookup from the form definition
 * cache of ConfigCacheInterface. An id missing from that cache yields null rather than an error.
 * The config getters still throw when the stored JSON cannot be decoded. In getDisplayName,
 * attribute names are matched in lowercase, and description, id and displaytext are taken from the
 * form definition rather than the map.
 */
interface FormDefinitionUtilInterface {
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
    fun getItemType(formDefinitionId: String): String?

    /**
     * Returns the card config for the given form definition ID.
     *
     * Retrieves the form definition data from the cache using the provided form definition ID. If
     * the data includes a card configuration, it is decoded from its JSON string format into a
     * [CardConfig] object. Returns null if the form definition ID is null, if the form
     * definition data is not available, or if there is no card configuration in the data.
     *
     * @param formDefinitionId The ID of the form definition to retrieve the card config for.
     * @return The [CardConfig] associated with the form definition, or null if not found.
     */
    fun getCardConfig(formDefinitionId: String?): CardConfig?

    /**
     * Returns the sort config for the given form definition ID.
     *
     * Retrieves the form definition data from the cache using the provided form definition ID. If
     * the data includes a sort configuration, it is decoded from its JSON string format into a
     * [SortConfig] object. Returns null if the form definition ID is null, if the form
     * definition data is not available, or if there is no sort configuration in the data.
     *
     * @param formDefinitionId The ID of the form definition to retrieve the sort config for.
     * @return The [SortConfig] associated with the form definition, or null if not found.
     */

    fun getSortConfig(formDefinitionId: String?): SortConfig?

    /**
     * This method formats a display name based on the provided displayAttribute string.
     * The method processes the displayAttribute string by extracting attribute names or using literal values,
     * and then combines these values to form the resulting display name.
     *
     * @param displayAttribute string representing the template for the display name. This template
     *        can contain attribute names prefixed by $feature or literal strings enclosed in quotes.
     * @param formAttributeValuesMap map containing attribute names as keys and their corresponding
     *        values. It is used to populate the display name.
     * @param formDefinition form definition used to resolve the description and id attributes.
     * @return Formatted display name string, constructed by combining parts based on the
     *         displayAttribute template. Parts with invalid syntax or attribute names that cannot be
     *         resolved are logged as errors and replaced with an empty string.
     */
    fun getDisplayName(
        displayAttribute: String,
        formAttributeValuesMap: Map<String, JsonElement>,
        formDefinition: FormDefinition
    ): String
}
