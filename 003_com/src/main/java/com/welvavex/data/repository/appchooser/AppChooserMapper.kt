/*
 * Turns rows from two application queries into AppListDisplayItem values for the app chooser list.
 * Both mappers replace null text columns with empty strings and always start with isSelected
 * false. Badge counts, the enabled state and custom rows come from the caller rather than from the
 * row. Child rows also carry dates, a picture path, the sync status, the form definition id and a
 * synced-item count.
 */
package com.welvavex.data.repository.appchooser

import com.welvavex.unity.api.model.ApplicationDetailsSyncStatus
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Instant
import tables.apps.GetApplicationsByUserId
import tables.apps.GetChildApplications

/**
 * Rows from this query keep the model's defaults for dates, picture, sync status and synced count,
 * and the caller decides hasChildren.
 */
fun GetApplicationsByUserId.toApplicationDisplayItem(
    domainItemsCount: Int,
    isEnabled: Boolean,
    hasChildren: Boolean,
    customRows: Map<String, String>? = null,
): AppListDisplayItem {
    return AppListDisplayItem(
        appId = this.id,
        title = this.description ?: "",
        appIconByteArray = this.normal,
        description = this.toolTipText ?: "",
        badgeCount = domainItemsCount,
        isSelected = false,
        isEnabled = isEnabled,
        statusName = this.statusName ?: "",
        hasChildren = hasChildren,
        rootDocumentId = this.documentRootId ?: "",
        rows = customRows,
    )
}

/**
 * Child applications are always marked hasChildren false, so the list treats them as leaves.
 */
fun GetChildApplications.toApplicationDisplayItem(
    domainItemsCount: Int,
    isEnabled: Boolean,
    imageDir: String? = null,
    customRows: Map<String, String>? = null,
    syncItemsCount: Int = 0
): AppListDisplayItem {
    // A date string that fails to parse becomes null instead of aborting the mapping. valueOf
    // throws IllegalArgumentException when sync_status names no ApplicationDetailsSyncStatus
    // constant. When imageDir is null, picturePath is the raw column value; otherwise imageDir is
    // put in front of it, so "img/" plus "a.png" gives "img/a.png".
    return AppListDisplayItem(
        appId = this.id,
        title = this.description ?: "",
        appIconByteArray = this.normal,
        description = this.toolTipText ?: "",
        badgeCount = domainItemsCount,
        isSelected = false,
        isEnabled = isEnabled,
        statusName = this.statusName ?: "",
        hasChildren = false,
        rootDocumentId = this.documentRootId ?: "",
        targetDate = this.targetDate?.let { try { LocalDateTime.parse(it) } catch (e: Exception) { null } },
        startDate = this.startDate?.let { try { LocalDateTime.parse(it) } catch (e: Exception) { null } },
        createdDate = this.createdDate?.let { try { LocalDateTime.parse(it) } catch (e: Exception) { null } },
        supportsGeometry = this.supportsGeometry,
        picturePath = this.applicationPicturePath?.let { (imageDir ?: "") + it },
        syncStatus = ApplicationDetailsSyncStatus.valueOf(this.sync_status),
        appFormDefinitionId = this.formDefinitionId,
        lastOpened = this.lastOpened?.let {
            // Unlike the other dates, which are parsed as zone-less LocalDateTime, lastOpened is
            // parsed as an ISO instant and then converted to the device's current default time
            // zone.
            try { Instant.parse(it).toLocalDateTime(TimeZone.currentSystemDefault()) } catch (e: Exception) { null }
        },
        syncedItemsCount = syncItemsCount,
        rows = customRows
    )
}
