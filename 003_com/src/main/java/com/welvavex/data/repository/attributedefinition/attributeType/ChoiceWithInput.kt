package com.welvavex.data.repository.attributedefinition.attributeType

import com.welvavex.data.repository.util.AnySerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonElement

/**
 * Represents a selectable choice that optionally carries an input definition.
 *
 * @property id The identifier for this choice
 * @property displayName The human-readable name shown to the user
 * @property infoMessage Optional contextual help text
 * @property input Optional input definition for this choice
 * @property valuesMap Optional map of metadata values for this choice (e.g., STOCK, SPLITTABLE); not serialized
 * @property optionalHeaderMessage Optional header message specific to this choice
 */
@Serializable
data class ChoiceWithInput(
    @Serializable(with = AnySerializer::class)
    val id: Any? = null,
    val displayName: String? = null,
    @Serializable(with = AnySerializer::class)
    val input: Any? = null,
    @Transient
    val valuesMap: Map<String, JsonElement>? = null,
    val infoMessage: String? = null,
    val optionalHeaderMessage: String? = null
)
