// Stands in for the maker's OAuth library (com.welvavex.kmp.oauth): the sign-in configurations
// (the login one and the map one, plus configurations the program builds itself), the kind of
// identity provider, the events of token refreshes and the progress flow on which the OAuth flow
// publishes them.
package com.welvavex.kmp.oauth

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** Base address of the staging identity provider; a login base URL under it marks a staging sign-in. */
const val TID_STAGE_BASE_URL = "https://stage.id.welvavex.com"

/** Base address used for map sign-in when the map configuration names none: the setting welvavex.map.url, or ArcGIS Online. */
private val DEFAULT_MAP_AUTH_BASE_URL get() = System.getProperty("welvavex.map.url") ?: "https://www.arcgis.com"

enum class OAuthType { TID, ARCGIS }

class GenericAuthConfig {
    var authType: OAuthType? = null
    var baseUrl: String = ""
    var clientId: String? = null
    var clientConfigurationId: String? = null
    var integrationName: String? = null
    var scope: String? = null
    /** Key of the token store that the flow saves this configuration's tokens under. */
    var tokenStoreKey: String? = null

    /** The portal address for map sign-in, ending in "/": the configured base URL, or the default one. */
    fun getMapAuthBaseUrl(): String = baseUrl.trim().ifEmpty { DEFAULT_MAP_AUTH_BASE_URL }.trimEnd('/') + "/"
}

/** Configuration of the user's sign-in. */
val loginAuthConfig = GenericAuthConfig()

/** Configuration of the sign-in to the map portal. */
val mapAuthConfig = GenericAuthConfig()

@JvmName("loginAuthConfigOf")
fun getLoginAuthConfig(): GenericAuthConfig = loginAuthConfig

@JvmName("mapAuthConfigOf")
fun getMapAuthConfig(): GenericAuthConfig = mapAuthConfig

sealed class OAuthEvents {
    data object RefreshTokenSuccess : OAuthEvents()
    data object RefreshTokenFailed : OAuthEvents()
}

/**
 * The OAuth flow publishes its progress (ProgressState) and its refresh events (OAuthEvents) on
 * progressFlow; collectors pick the values they handle.
 */
object OAuthProgress {
    enum class ProgressState { OAuthInProgress, OAuthComplete }

    private val flow = MutableSharedFlow<Any>(extraBufferCapacity = 64)

    val progressFlow: SharedFlow<Any> = flow.asSharedFlow()

    /** Publishes a ProgressState or an OAuthEvents value to the collectors of progressFlow. */
    fun emit(value: Any) {
        flow.tryEmit(value)
    }
}
