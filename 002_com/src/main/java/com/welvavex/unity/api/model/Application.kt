/*
 * Holds one application's settings for kotlinx.serialization; fields without defaults must be
 * present when decoding, while defaulted ones may be omitted.
 */
package com.welvavex.unity.api.model

import kotlinx.serialization.Serializable

@Serializable
data class Application(
    var id: Long,
    var description: String,
    var active: Long,
    var version: Int?,
    var enabled: Boolean,
    var rmEnabled: Boolean = false,
    var configVersion: Int = 0,
    var defaultScreen: String? = null,
    var visible: Boolean = true,
    var status: String? = null,
    var shortCode: String? = null,
    var subTenant: Long? = null,
    var toolTipText: String? = null,
    var domainItemTypeIds: List<Long>? = null,
    var visibleClassificationsIds: List<Long>? = null,
    var webMapConfig: WebmapConfig? = null,
    var icon: Int? = null
) {
    /**
     * Members of the companion object are not properties of the data class, so they are neither
     * serialized nor compared by equals.
     */
    companion object {
        const val PLATFORM_ID_ANDROID = 3L
    }
}
