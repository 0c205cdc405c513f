/*
 * Serializable response holding added and updated DomainItem lists, plus DomainItemDelete records.
 */
package com.welvavex.unity.api.model

import kotlinx.serialization.Serializable

@Serializable
data class DomainItemPullResponse(
    val add: List<DomainItem>,
    val update: List<DomainItem>,
    val delete: List<DomainItemDelete>,
)
