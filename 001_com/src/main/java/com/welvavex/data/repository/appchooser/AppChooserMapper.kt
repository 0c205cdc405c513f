/*
 * Turns the two application query row types into AppListDisplayItem values for the app chooser
 * list. The caller computes the badge count text and the enabled flag and passes them in, so these
 * functions do no lookups of their own. Only child rows carry dates, a picture path, geometry
 * support, a sync status and a form definition id.
 */
package com.welvavex.data.repository.appchooser

import com.welvavex.unity.api.model.ApplicationDetailsSyncStatus
import kotlinx.datetime.LocalDateTime
import tables.apps.GetApplicationsByUserId
import tables.apps.GetChildApplications

/**
 * Null text columns become empty strings; root items never carry a target date and start
 * unselected.
 */
fun GetApplicationsByUserId.toApplicationDisplayItem(
    domainItemsCount: String,
    isEnabled: Boolean,
    hasChildren: Boolean
): AppListDisplayItem = AppListDisplayItem(
    appId = id,
    title = description ?: "",
    appIconByteArray = normal,
    description = toolTipText ?: "",
    badgeCount = domainItemsCount,
    isSelected = false,
    isEnabled = isEnabled,
    statusName = statusName ?: "",
    hasChildren = hasChildren,
    rootDocumentId = documentRootId ?: "",
    targetDate = null,
)

/**
 * Child rows leave hasChildren unset. syncStatus uses valueOf, which throws
 * IllegalArgumentException when sync_status names no enum constant. The picture path is imageDir
 * joined to the stored path with no separator added, so "img/" and "a.png" give "img/a.png", and a
 * null imageDir leaves just "a.png".
 */
fun GetChildApplications.toApplicationDisplayItem(
    domainItemsCount: String,
    isEnabled: Boolean,
    imageDir: String? = null
): AppListDisplayItem = AppListDisplayItem(
    appId = id,
    title = description ?: "",
    appIconByteArray = normal,
    description = toolTipText ?: "",
    badgeCount = domainItemsCount,
    isSelected = false,
    isEnabled = isEnabled,
    statusName = statusName ?: "",
    rootDocumentId = documentRootId ?: "",
    targetDate = targetDate?.let {
        // Text that LocalDateTime.parse rejects, such as a date with no time part, becomes null
        // rather than failing the whole row.
        try {
            LocalDateTime.parse(it)
        } catch (e: Exception) {
            null
        }
    },
    startDate = startDate?.let {
        // Same rule as targetDate: unparsable text maps to null.
        try {
            LocalDateTime.parse(it)
        } catch (e: Exception) {
            null
        }
    },
    createdDate = createdDate?.let {
        // Same rule as targetDate: unparsable text maps to null.
        try {
            LocalDateTime.parse(it)
        } catch (e: Exception) {
            null
        }
    },
    supportsGeometry = supportsGeometry,
    picturePath = applicationPicturePath?.let { (imageDir ?: "") + it },
    syncStatus = ApplicationDetailsSyncStatus.valueOf(sync_status),
    appFormDefinitionId = formDefinitionId
)
