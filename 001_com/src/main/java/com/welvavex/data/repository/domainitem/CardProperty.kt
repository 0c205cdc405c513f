package com.welvavex.data.repository.domainitem

import kotlinx.serialization.Serializable

/** Card attribute with a key, fallback texts, values and an empty-value visibility flag. */
@Serializable(with = ItemSerializer::class)
sealed class CardProperty {
    /**
     * Every shared member is nullable and defaults to null in both subclasses, so readers must
     * handle null for each, including a null hideIfValueEmpty. A new abstract member here must be
     * overridden in both subclasses.
     */
    abstract val key: String?
    abstract val fallbackText: String?
    abstract val alternateFallbackText: String?
    abstract val values: List<String>?
    abstract val hideIfValueEmpty: Boolean?

    /** Property without any styling maps. */
    @Serializable
    data class BasicCardProperty(
        override val key: String? = null,
        override val fallbackText: String? = null,
        override val alternateFallbackText: String? = null,
        override val values: List<String>? = null,
        override val hideIfValueEmpty: Boolean? = null,
    ) : CardProperty()

    /** Property with additional value, color and badge icon maps. */
    @Serializable
    data class StylizedCardProperty(
        override val key: String? = null,
        override val fallbackText: String? = null,
        override val alternateFallbackText: String? = null,
        override val values: List<String>? = null,
        override val hideIfValueEmpty: Boolean? = null,
        val valueMap: Map<String, String>? = null,
        val foregroundColorMap: Map<String, String>? = null,
        val backgroundColorMap: Map<String, String>? = null,
        val badgeIcon: Map<String, String>? = null,
    ) : CardProperty()
}
