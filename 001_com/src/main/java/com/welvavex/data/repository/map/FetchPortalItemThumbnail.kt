/*
 * Fetches a portal item's thumbnail bytes, waiting on the future with get().
 */
package com.welvavex.data.repository.map

import com.esri.arcgisruntime.portal.PortalItem

internal suspend fun fetchPortalItemThumbnail(portalItem: PortalItem): ByteArray? {
    return portalItem.fetchThumbnailAsync().get()
}
