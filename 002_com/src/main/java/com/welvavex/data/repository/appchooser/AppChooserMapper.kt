/*
 * Turns the two application query row types into AppListDisplayItem values for the app chooser
 * list. The caller supplies the badge count and the enabled flag, and for top-level rows also
 * whether the app has children. Nullable text columns become empty strings. The child-row variant
 * also parses its date columns, maps the sync status name to the enum and builds the picture path
 * from an optional image directory.
 */
package com.welvavex.data.repository.appchooser

import com.welvavex.unity.api.model.ApplicationDetailsSyncStatus
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import tables.apps.GetApplicationsByUserId
import tables.apps.GetChildApplications

/**
 * Top-level rows carry no dates, picture or sync status, so those fields keep their defaults, and
 * syncStatus stays LOADING.
 */
internal fun GetApplicationsByUserId.toApplicationDisplayItem(
    domainItemsCount: Int,
    isEnabled: Boolean,
    hasChildren: Boolean
): AppListDisplayItem {
    return AppListDisplayItem(
        appId = id,
        title = description ?: "",
        appIconByteArray = this.normal,
        description = "${this.toolTipText ?: ""}",
        badgeCount = domainItemsCount,
        isEnabled = isEnabled,
        statusName = this.statusName ?: "",
        hasChildren = hasChildren,
        rootDocumentId = this.documentRootId ?: ""
    )
}

internal fun GetChildApplications.toApplicationDisplayItem(
    domainItemsCount: Int,
    isEnabled: Boolean,
    imageDir: String? = null
): AppListDisplayItem {
    // Each date column is parsed as an ISO local date-time. A value that fails to parse becomes
    // null, so one bad column does not stop the whole row from mapping.
    val targetDate =
        targetDate?.let { try { LocalDateTime.parse(it) } catch (e: Exception) { null } }
    val startDate =
        startDate?.let { try { LocalDateTime.parse(it) } catch (e: Exception) { null } }
    val createdDate =
        createdDate?.let { try { LocalDateTime.parse(it) } catch (e: Exception) { null } }

    // lastOpened is stored as an ISO instant; convert it to local time
    val lastOpened =
        lastOpened?.let {
            try {
                val instant = Instant.parse(it)
                // The device's time zone at call time is used, so the same stored instant can show
                // a different local time on another device or after a zone change.
                instant.toLocalDateTime(TimeZone.currentSystemDefault())
            } catch (e: Exception) {
                null
            }
        }

    // Unlike the dates, sync_status goes through valueOf with no catch, so a name that matches no
    // enum constant throws. The picture path is a plain concatenation: imageDir "/img/" with
    // "a.png" gives "/img/a.png", and no separator is added.
    return AppListDisplayItem(
        appId = id,
        title = description ?: "",
        appIconByteArray = this.normal,
        description = "${this.toolTipText ?: ""}",
        badgeCount = domainItemsCount,
        isEnabled = isEnabled,
        statusName = this.statusName ?: "",
        rootDocumentId = this.documentRootId ?: "",
        targetDate = targetDate,
        startDate = startDate,
        createdDate = createdDate,
        supportsGeometry = this.supportsGeometry,
        syncStatus = ApplicationDetailsSyncStatus.valueOf(
            this.sync_status
        ),
        appFormDefinitionId = this.formDefinitionId,
        picturePath = this.applicationPicturePath?.let { "${imageDir ?: ""}$it" },
        lastOpened = lastOpened
    )
}
