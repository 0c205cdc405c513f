/*
 * Holds the values shown for one entry in an app list: ids, text, icon bytes, flags, dates, sync
 * status and form definition id. Most fields have defaults, so callers pass only the id, title and
 * icon. Equality is overridden so the icon is compared by its bytes.
 */
package com.welvavex.data.repository.appchooser

import com.welvavex.unity.api.model.ApplicationDetailsSyncStatus
import kotlinx.datetime.LocalDateTime

data class AppListDisplayItem(
    val appId: String,
    val title: String,
    val appIconByteArray: ByteArray?,
    val description: String = "",
    val badgeCount: String = "0",
    val isSelected: Boolean = false,
    val isEnabled: Boolean = true,
    val statusName: String = "",
    val hasChildren: Boolean = false,
    val rootDocumentId: String = "",
    val targetDate: LocalDateTime? = null,
    val startDate: LocalDateTime? = null,
    val createdDate: LocalDateTime? = null,
    val supportsGeometry: Boolean = false,
    val picturePath: String? = null,
    val syncStatus: ApplicationDetailsSyncStatus = ApplicationDetailsSyncStatus.LOADING,
    val appFormDefinitionId: String? = null

) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AppListDisplayItem

        // A data class would compare arrays by reference, so the icon is compared by content here,
        // and a null icon equals only another null icon.
        if (appIconByteArray != null) {
            if (other.appIconByteArray == null) return false
            if (!appIconByteArray.contentEquals(other.appIconByteArray)) return false
        } else if (other.appIconByteArray != null) return false

        // The other fields are compared with ==, so dates and the sync status compare by value.
        return appId == other.appId &&
            title == other.title &&
            description == other.description &&
            badgeCount == other.badgeCount &&
            isSelected == other.isSelected &&
            isEnabled == other.isEnabled &&
            statusName == other.statusName &&
            hasChildren == other.hasChildren &&
            rootDocumentId == other.rootDocumentId &&
            targetDate == other.targetDate &&
            startDate == other.startDate &&
            createdDate == other.createdDate &&
            supportsGeometry == other.supportsGeometry &&
            picturePath == other.picturePath &&
            syncStatus == other.syncStatus &&
            appFormDefinitionId == other.appFormDefinitionId
    }

    /**
     * The hash uses only the icon's content, with 0 for no icon. Items equal under equals always
     * hash alike, but items with the same icon share a hash even when their other fields differ.
     */
    override fun hashCode(): Int = appIconByteArray?.contentHashCode() ?: 0
}
