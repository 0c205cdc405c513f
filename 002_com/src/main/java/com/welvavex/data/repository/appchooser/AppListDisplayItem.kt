/*
 * Holds the data for one row of the app chooser list. It overrides equals and hashCode because a
 * generated data-class equals would compare the icon ByteArray by reference. With these overrides,
 * two rows with identical icon bytes and identical other fields are equal, so list diffing or Flow
 * deduplication treats them as unchanged.
 */
package com.welvavex.data.repository.appchooser

import com.welvavex.unity.api.model.ApplicationDetailsSyncStatus
import kotlinx.datetime.LocalDateTime

/**
 * isSelected and syncedItemsCount are never set by the mappers, so they keep their defaults of
 * false and null unless a caller copies them in.
 */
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
    val syncedItemsCount: Int? = null
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AppListDisplayItem

        // Two null icons match, but a null icon never matches a present one. Non-null icons are
        // compared byte by byte.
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
            syncedItemsCount == other.syncedItemsCount
    }

    /**
     * The hash comes only from the icon content, which keeps the contract, because equal items
     * always have equal icon bytes. Every item without an icon hashes to 0.
     */
    override fun hashCode(): Int {
        return appIconByteArray?.contentHashCode() ?: 0
    }
}
