// Stand-in for Portal and PortalItem of the ArcGIS Runtime map engine
// (com.esri.arcgisruntime.portal), which is not served. A portal reads its items' JSON from the
// portal's REST address (no sign-in: an item that is not public fails to load with the portal's
// error); an item's thumbnail is the image that its `thumbnail` names there (none: an empty
// array), and the portal hands out no licence.
package com.esri.arcgisruntime.portal

import com.esri.arcgisruntime.ArcGISRuntimeException
import com.esri.arcgisruntime.LicenseInfo
import com.esri.arcgisruntime.concurrent.ListenableFuture
import com.esri.arcgisruntime.concurrent.StandInFuture
import com.esri.arcgisruntime.loadable.LoadableBase
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import java.net.HttpURLConnection
import java.net.URL

class PortalUser internal constructor(val username: String)

/**
 * isLoginRequired is stored but never acted on, and loading fetches nothing, so it always
 * succeeds; the engine's portal fetches its portal info on load and asks for credentials when
 * login is required.
 */
class Portal @JvmOverloads constructor(val uri: String, val isLoginRequired: Boolean = false) : LoadableBase() {
    val url: String get() = uri

    /** The signed-in user; the stand-in signs no one in. */
    val user: PortalUser? = null

    fun fetchLicenseInfoAsync(): ListenableFuture<LicenseInfo> = StandInFuture.of {
        throw ArcGISRuntimeException(LICENSE_UNAVAILABLE, "No licence info", "The portal $uri gives no licence info")
    }

    override fun toString(): String = "Portal($uri)"

    /** The JSON of a resource of the portal ([path] under its REST address); an error answer fails the call. */
    internal fun getJson(path: String, query: String = ""): JsonObject {
        val text = fetch(path + "?f=json" + query).second.decodeToString()
        val json = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull()
            ?: throw ArcGISRuntimeException(NETWORK_ERROR, "Invalid answer of the portal", "$uri/sharing/rest/$path: $text")
        (json["error"] as? JsonObject)?.let { error ->
            throw ArcGISRuntimeException(
                (error["code"] as? JsonPrimitive)?.content?.toIntOrNull() ?: NETWORK_ERROR,
                (error["message"] as? JsonPrimitive)?.content,
                "$uri/sharing/rest/$path"
            )
        }
        return json
    }

    /** The bytes of a file of the portal ([path] under its REST address); an error answer fails the call. */
    internal fun getBytes(path: String): ByteArray {
        val (status, bytes) = fetch(path)
        if (status >= 400) throw ArcGISRuntimeException(NETWORK_ERROR, "Unable to fetch from the portal", "$uri/sharing/rest/$path: $status")
        return bytes
    }

    /** The status and body of a GET of [path] (with its query) under the portal's REST address. */
    private fun fetch(path: String): Pair<Int, ByteArray> {
        val connection = URL(uri.trimEnd('/') + "/sharing/rest/" + path).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 30_000
            connection.readTimeout = 60_000
            val status = connection.responseCode
            return status to ((if (status < 400) connection.inputStream else connection.errorStream)?.use { it.readBytes() } ?: ByteArray(0))
        } catch (e: java.io.IOException) {
            throw ArcGISRuntimeException(NETWORK_ERROR, "Unable to reach the portal", "$uri: $e", e)
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        const val LICENSE_UNAVAILABLE = 25
        const val NETWORK_ERROR = 2
    }
}

class PortalItem(val portal: Portal, val itemId: String) : LoadableBase() {
    var title: String = ""
    var type: String = ""
    /** The item's thumbnail, its path under the item's info (e.g. thumbnail/area-1.png); null when it has none. */
    var thumbnailFileName: String? = null

    /**
     * Only title, type and thumbnail are read from the item's JSON, where the engine's item fills
     * many more properties, such as its description and tags.
     */
    override fun onLoad() {
        if (itemId.isBlank()) throw ArcGISRuntimeException(3, "Item not found", "The portal item has no id")
        val item = portal.getJson("content/items/$itemId")
        title = (item["title"] as? JsonPrimitive)?.content ?: ""
        type = (item["type"] as? JsonPrimitive)?.content ?: ""
        thumbnailFileName = (item["thumbnail"] as? JsonPrimitive)?.contentOrNull
    }

    /** The item's data (a web map's layers and tables). */
    internal fun fetchData(): JsonObject = portal.getJson("content/items/$itemId/data")

    /** The item's thumbnail image, fetched from the portal once the item is loaded; an item without one gives an empty array. */
    fun fetchThumbnailAsync(): ListenableFuture<ByteArray> = StandInFuture.of {
        loadAsync()
        loadError?.let { throw it }
        thumbnailFileName?.let { portal.getBytes("content/items/$itemId/info/$it") } ?: ByteArray(0)
    }
}
