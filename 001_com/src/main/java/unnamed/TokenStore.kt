/*
 * TokenStore keeps no state of its own: every property reads or writes the credentials entry named
 * by the key plus a suffix. For example, the key "OAuth-Key" keeps the access token under
 * "OAuth-Key.accessToken", and two stores with one key share their tokens. The lookup functions
 * build a store only when an access token exists, so a refresh token alone yields null. storeKey
 * prefers the configuration's tokenStoreKey, and otherwise tells the map sign-in apart by
 * identity, not equality.
 */
package unnamed

import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.oauth.GenericAuthConfig
import com.welvavex.kmp.oauth.loginAuthConfig
import com.welvavex.kmp.oauth.mapAuthConfig

/**
 * The OAuth tokens that sign-in keeps under one key of the credentials service: the access token,
 * its expiry (epoch seconds, as text) and the refresh token.
 */
class TokenStore(private val credentialsService: CredentialsServiceInterface, val key: String) {
    /**
     * Renamed because this getter would clash with getAccessToken below.
     */
    @get:JvmName("accessTokenValue")
    var accessToken: String?
        get() = credentialsService["$key.accessToken"]
        set(value) { credentialsService["$key.accessToken"] = value }

    var accessTokenExpiry: String?
        get() = credentialsService["$key.accessTokenExpiry"]
        set(value) { credentialsService["$key.accessTokenExpiry"] = value }

    var refreshToken: String?
        get() = credentialsService["$key.refreshToken"]
        set(value) { credentialsService["$key.refreshToken"] = value }

    /**
     * Does the same read as the property, for callers that use the method form.
     */
    fun getAccessToken(): String? = accessToken

    /** Forgets every token kept under the key. */
    fun clear() {
        accessToken = null
        accessTokenExpiry = null
        refreshToken = null
    }
}

/** The store key of a sign-in configuration; the login and the map sign-in have their own by default. */
fun GenericAuthConfig.storeKey(): String =
    tokenStoreKey ?: if (this === mapAuthConfig) "Map-OAuth-Key" else "OAuth-Key"

/** The tokens kept under [key], or null when no access token has been stored there. */
fun tokenStoreWithKey(credentialsService: CredentialsServiceInterface, key: String): TokenStore? =
    TokenStore(credentialsService, key).takeIf { it.accessToken != null }

/**
 * Each extension compiles to the same parameters as its top-level function, so each gets its own
 * JVM name.
 */
@JvmName("tokenStoreWithKeyOf")
fun CredentialsServiceInterface.tokenStoreWithKey(key: String): TokenStore? = tokenStoreWithKey(this, key)

/** The tokens of the sign-in. */
fun defaultTokenStore(credentialsService: CredentialsServiceInterface): TokenStore? =
    tokenStoreWithKey(credentialsService, loginAuthConfig.storeKey())

@JvmName("defaultTokenStoreOf")
fun CredentialsServiceInterface.defaultTokenStore(): TokenStore? = defaultTokenStore(this)

/** The tokens of the map services sign-in. */
fun tokenStoreForMap(credentialsService: CredentialsServiceInterface): TokenStore? =
    tokenStoreWithKey(credentialsService, mapAuthConfig.storeKey())

@JvmName("tokenStoreForMapOf")
fun CredentialsServiceInterface.tokenStoreForMap(): TokenStore? = tokenStoreForMap(this)
