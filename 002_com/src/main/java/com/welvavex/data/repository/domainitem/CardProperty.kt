/*
 * Models a card property as a sealed type with two variants that share a nullable key, fallback
 * texts and values; the stylized variant adds string maps, and ItemSerializer handles the sealed
 * type while each variant has its own generated serializer.
 */
package com.welvavex.data.repository.domainitem

import kotlinx.serialization.Serializable

/**
 * ItemSerializer replaces the default polymorphic serializer, so it decides which variant is
 * decoded.
 */
@Serializable(with = ItemSerializer::class)
sealed class CardProperty {
    /**
     * Each variant gives every field a null default, so its generated serializer decodes a missing
     * field as null instead of failing.
     */
    abstract val key: String?
    abstract val fallbackText: String?
    abstract val alternateFallbackText: String?
    abstract val values: List<String>?

    @Serializable
    data class BasicCardProperty(
        override val key: String? = null,
        override val fallbackText: String? = null,
        override val alternateFallbackText: String? = null,
        override val values: List<String>? = null
    ) : CardProperty()

    /**
     * Adds four optional string-to-string maps; nothing here checks that their keys match entries
     * in values.
     */
    @Serializable
    data class StylizedCardProperty(
        override val key: String? = null,
        override val fallbackText: String? = null,
        override val alternateFallbackText: String? = null,
        override val values: List<String>? = null,
        val valueMap: Map<String, String>? = null,
        val foregroundColorMap: Map<String, String>? = null,
        val backgroundColorMap: Map<String, String>? = null,
        val badgeIcon: Map<String, String>? = null
    ) : CardProperty()
}
