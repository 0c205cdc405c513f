package com.welvavex.data.repository.appchooser

import com.welvavex.unity.api.model.ApplicationDetailsSyncStatus
import kotlinx.datetime.LocalDateTime
import tables.apps.GetApplicationsByUserId
import tables.apps.GetChildApplications

/**
 * Null text columns become empty strings; root items never carry a target date or allow membership
 * creation.
 */
fun GetApplicationsByUserId.toApplicationDisplayItem(
    domainItemsCount: String,
    isEnabled: Boolean,
    hasChildren: Boolean
): AppListDisplayItem = AppListDisplayItem(
    id = id,
    description = description ?: "",
    normal = normal,
    toolTipText = toolTipText ?: "",
    domainItemsCount = domainItemsCount,
    allowMembershipCreation = false,
    allowListView = isEnabled,
    statusName = statusName ?: "",
    applicationHasChildren = hasChildren,
    documentRootId = documentRootId ?: "",
    targetDate = null,
)

/**
 * sync_status must exactly match an ApplicationDetailsSyncStatus constant name, or valueOf throws
 * and the whole mapping fails, unlike the dates below.
 */
fun GetChildApplications.toApplicationDisplayItem(
    domainItemsCount: String,
    isEnabled: Boolean,
    imageDir: String? = null
): AppListDisplayItem = AppListDisplayItem(
    id = id,
    description = description ?: "",
    normal = normal,
    toolTipText = toolTipText ?: "",
    domainItemsCount = domainItemsCount,
    allowMembershipCreation = false,
    allowListView = isEnabled,
    statusName = statusName ?: "",
    documentRootId = documentRootId ?: "",
    targetDate = targetDate?.let {
        // A malformed date string becomes null rather than throwing, so one bad column still
        // yields an item.
        try {
            LocalDateTime.parse(it)
        } catch (e: Exception) {
            null
        }
    },
    startDate = startDate?.let {
        try {
            LocalDateTime.parse(it)
        } catch (e: Exception) {
            null
        }
    },
    createdDate = createdDate?.let {
        try {
            LocalDateTime.parse(it)
        } catch (e: Exception) {
            null
        }
    },
    supportsGeometry = supportsGeometry,
    imagePath = applicationPicturePath?.let { (imageDir ?: "") + it },
    syncStatus = ApplicationDetailsSyncStatus.valueOf(sync_status),
    formDefinitionId = formDefinitionId
)
