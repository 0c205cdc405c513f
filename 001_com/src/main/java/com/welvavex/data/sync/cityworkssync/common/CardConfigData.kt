/*
 * Describes a card layout as serializable data: two display flags plus lists of badge, title,
 * subtitle, row and footer entries.
 */
package com.welvavex.data.sync.cityworkssync.common

import kotlinx.serialization.Serializable

/**
 * Badges, title, subtitle and rows have no defaults, so decoding fails when any of them is
 * missing; each inner rows list is one row.
 */
@Serializable
data class CardConfigData(
    val showAvatar: Boolean = true,
    val showViewOnMap: Boolean = true,
    val badges: List<CardBadge>,
    val title: List<CardTitle>,
    val subtitle: List<CardSubtitle>,
    val rows: List<List<CardRow>>,
    val footer: List<CardFooter> = emptyList()
)
