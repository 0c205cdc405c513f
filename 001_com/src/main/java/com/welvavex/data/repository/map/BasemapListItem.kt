/*
 * Holds one basemap entry's label, value, online and selected flags.
 */
package com.welvavex.data.repository.map

data class BasemapListItem(
    val displayName: String = "",
    val value: String = "",
    val isOnlineMap: Boolean = false,
    val isSelected: Boolean = false
)
