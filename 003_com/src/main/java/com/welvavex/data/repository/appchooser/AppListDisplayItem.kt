/*
 * Holds one row of the app chooser list, built by the mapper functions. Most fields have defaults,
 * so a row needs only an id, a title and an icon. syncStatus starts at LOADING. Equality and
 * hashing are written by hand because the default data-class equality compares ByteArray fields by
 * reference.
 */
package com.welvavex.data.repository.appchooser

import com.welvavex.unity.api.model.ApplicationDetailsSyncStatus
import kotlinx.datetime.LocalDateTime

data class AppListDisplayItem(
    val appId: String,
    val title: String,
    val appIconByteArray: ByteArray?,
    val description: String = "",
    val badgeCount: Int = 0,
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
    val appFormDefinitionId: String? = null,
    val lastOpened: LocalDateTime? = null,
    val syncedItemsCount: Int? = null,
    val rows: Map<String, String>? = null,   //custom rows
) {
    /**
     * Compares the icon bytes by content, so two items read separately from the same row are
     * equal. It then compares every other property, including rows.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // This class check rejects null and objects of any other class before the cast below.
        if (javaClass != other?.javaClass) return false

        other as AppListDisplayItem
        if (appIconByteArray != null) {
            if (other.appIconByteArray == null) return false
            if (!appIconByteArray.contentEquals(other.appIconByteArray)) return false
        } else if (other.appIconByteArray != null) return false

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
            appFormDefinitionId == other.appFormDefinitionId &&
            lastOpened == other.lastOpened &&
            syncedItemsCount == other.syncedItemsCount &&
            rows == other.rows
    }

    /**
     * Hashing only the icon's content still meets the equals contract, because equal items have
     * identical icon bytes. All items without an icon hash to 0, and items that share an icon
     * collide.
     */
    override fun hashCode(): Int {
        return appIconByteArray?.contentHashCode() ?: 0
    }
}
