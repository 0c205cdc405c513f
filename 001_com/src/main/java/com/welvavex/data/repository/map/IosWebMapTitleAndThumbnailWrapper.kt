/*
 * Pairs a nullable title with a nullable thumbnail byte array.
 */
package com.welvavex.data.repository.map

data class IosWebMapTitleAndThumbnailWrapper(
    val title : String?,
    val thumbnail: ByteArray?
)
