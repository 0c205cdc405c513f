/*
 * Pairs an offline map area record with its optional, replaceable thumbnail bytes.
 */
package com.welvavex.data

import tables.map.OfflineMapArea

data class OfflineMapAreaData(
    val offlineMapArea: OfflineMapArea,
    var thumbnailData: ByteArray?
)
