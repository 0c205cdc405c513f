/*
 * Holds a serializable map service configuration and derives from its REST URL the base address
 * used to request auth tokens.
 */
package com.welvavex.unity.api.model

import kotlinx.serialization.Serializable

@Serializable
data class MapService(
    var id: Int,
    var restUrl: String? = null,
    var mobileUrl: String? = null,
    var userName: String? = null,
    var password: String? = null,
    @kotlinx.serialization.Transient
    var authCredentials: AuthCredentials? = null,
    var relatedService: MapService? = null,
    var isSecured: Boolean? = null,
    var idp: String? = null,
    var active: Int? = 1,
    var version: Long? = 0
) {

    val isIdpEnabled: Boolean
        get() = idp != null

    val authTokenUrl: String?
        get() {
            val urlPart = "/rest/services/"
            // Throws if restUrl is null; only the first occurrence of the marker is used.
            val splitPoint = restUrl!!.indexOf(urlPart)
            if (splitPoint < 0) {
                return null
            }
            // For example, "host/arcgis/rest/services/x" yields "host/arcgis/tokens/".
            val baseUrl = restUrl!!.substring(0, splitPoint)
            return "$baseUrl/tokens/"
        }
}
