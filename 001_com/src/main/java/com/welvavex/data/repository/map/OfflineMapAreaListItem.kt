/*
 * Wraps a stored offline map area in a list entry whose progress value and visibility are Compose
 * mutable states, so UI reading them recomposes whenever they change. fromOfflineMapArea builds an
 * entry from the stored record, and progressStart, progressUpdate and progressStop then drive the
 * indicator in that order.
 */
package com.welvavex.data.repository.map

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import tables.map.OfflineMapArea

data class OfflineMapAreaListItem(var dateUpdated: Long,
                         val displayName: String,
                         val id: String,
                         var progress: MutableState<Int>,
                         var progressVisible: MutableState<Boolean>,
                         val portalItemId: String,
                         var size: Long,
                         val webMapId: String,
                         val downloaded: Boolean,
                         val thumbnail: String?,
) {

    fun progressStart() {
        progress.value = 0
        progressVisible.value = true
    }

    fun progressStop() {
        progress.value = 0
        progressVisible.value = false
    }

    fun progressUpdate(value: Int) {
        progress.value = value
    }

    companion object {
        /**
         * Null numbers become 0 and null strings become empty, so callers never see nulls except
         * in thumbnail. The _id is copied as is, and each entry starts with progress 0 and hidden.
         */
        fun fromOfflineMapArea(item: OfflineMapArea): OfflineMapAreaListItem {
            return OfflineMapAreaListItem(
                dateUpdated = item.dateUpdated ?: 0,
                displayName = item.displayName ?: "",
                id = item._id,
                progress = mutableStateOf(0),
                progressVisible = mutableStateOf(false),
                portalItemId = item.portalItemId ?: "",
                size = if (item.size != null) item.size!! else 0,
                webMapId = item.webMapId ?: "",
                downloaded = item.downloaded,
                thumbnail = item.thumbnail
            )
        }
    }
}
