// Stand-in for Portal and PortalItem of the ArcGIS Runtime map engine
// (com.esri.arcgisruntime.portal), which is not served. The stand-in does not reach the portal:
// a portal knows its URL, an item its id, an item has no thumbnail, and the portal hands out no
// licence.
package com.esri.arcgisruntime.portal

import com.esri.arcgisruntime.ArcGISRuntimeException
import com.esri.arcgisruntime.LicenseInfo
import com.esri.arcgisruntime.concurrent.ListenableFuture
import com.esri.arcgisruntime.concurrent.StandInFuture
import com.esri.arcgisruntime.loadable.LoadableBase

class PortalUser internal constructor(val username: String)

class Portal @JvmOverloads constructor(val uri: String, val isLoginRequired: Boolean = false) : LoadableBase() {
    val url: String get() = uri

    /** The signed-in user; the stand-in signs no one in. */
    val user: PortalUser? = null

    fun fetchLicenseInfoAsync(): ListenableFuture<LicenseInfo> = StandInFuture.of {
        throw ArcGISRuntimeException(LICENSE_UNAVAILABLE, "No licence info", "The portal $uri gives no licence info")
    }

    override fun toString(): String = "Portal($uri)"

    private companion object {
        const val LICENSE_UNAVAILABLE = 25
    }
}

class PortalItem(val portal: Portal, val itemId: String) : LoadableBase() {
    var title: String = ""
    var type: String = ""

    override fun onLoad() {
        if (itemId.isBlank()) throw ArcGISRuntimeException(3, "Item not found", "The portal item has no id")
    }

    /** The item's thumbnail image; an item without one gives an empty array. */
    fun fetchThumbnailAsync(): ListenableFuture<ByteArray> = StandInFuture.of { ByteArray(0) }
}
