/*
 * Serializable model of how a card is laid out: two optional display flags plus lists of card
 * properties for the badges, title, subtitle, footer and rows sections.
 */
package com.welvavex.data.repository.domainitem

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so a missing key decodes as null; each CardProperty goes through
 * ItemSerializer.
 */
@Serializable
data class CardConfig(
    val showAvatar: Boolean? = null,
    val showViewOnMap: Boolean? = null,
    val badges: List<@Serializable(with = ItemSerializer::class) CardProperty>? = null,
    val title: List<@Serializable(with = ItemSerializer::class) CardProperty>? = null,
    val subtitle: List<@Serializable(with = ItemSerializer::class) CardProperty>? = null,
    val rows: List<List<@Serializable(with = ItemSerializer::class) CardProperty>>? = null,
    val footer: List<@Serializable(with = ItemSerializer::class) CardProperty>? = null,
)
