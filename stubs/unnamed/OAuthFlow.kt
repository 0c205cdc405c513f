/*
 * Stand-in for the identity provider's OAuth sign-in (its browser pages and token service), which
 * can't be had here: OAuthFlowFactory hands the login managers a flow that takes its token from a
 * setting (see StandInOAuthFlow).
 */
package unnamed

import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.oauth.GenericAuthConfig
import com.welvavex.kmp.oauth.OAuthEvents
import com.welvavex.kmp.oauth.OAuthProgress
import com.welvavex.kmp.oauth.authorizationgrant.AuthenticationResponse
import com.welvavex.kmp.oauth.authorizationgrant.AuthenticationStatus
import com.welvavex.kmp.oauth.loginAuthConfig
import com.welvavex.kmp.oauth.mapAuthConfig
import com.welvavex.kmp.util.info
import kotlin.time.Clock
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/** The OAuth sign-in of one configuration: signs in, keeps its tokens fresh and signs out. */
interface OAuthFlowInterface {
    /** Signs in; [onProgress] hears each step and a message. */
    suspend fun authenticate(onProgress: (OAuthProgress.ProgressState, String?) -> Unit): AuthenticationResponse

    /** Signs in to the integration [integrationName] (the map portal) with the user's sign-in. */
    suspend fun authenticateIntegrations(integrationName: String): AuthenticationResponse

    /** Renews the access token of this configuration once it has expired. */
    suspend fun checkAndRefreshAccessToken()

    /** Renews the access token of the map sign-in once it has expired. */
    suspend fun checkAndRefreshAccessTokenForMap()

    /** Signs out: the tokens are forgotten. [offline] tells that the provider can't be reached. */
    suspend fun logout(offline: Boolean)
}

object OAuthFlowFactory : KoinComponent {
    fun getOAuthFlowInterface(config: GenericAuthConfig = loginAuthConfig): OAuthFlowInterface =
        StandInOAuthFlow(config, get())
}

/**
 * Stands in for the identity provider's sign-in pages, which this build can't open: the access
 * token is taken from the system property `welvavex.oauth.accessToken` (for the connect service
 * and other configurations with their own store key, `welvavex.oauth.<key>.accessToken`) and is
 * kept for [TOKEN_LIFETIME_SECONDS]. Without such a setting, signing in fails.
 */
private class StandInOAuthFlow(
    private val config: GenericAuthConfig,
    private val credentialsService: CredentialsServiceInterface,
) : OAuthFlowInterface {

    override suspend fun authenticate(onProgress: (OAuthProgress.ProgressState, String?) -> Unit): AuthenticationResponse {
        onProgress(OAuthProgress.ProgressState.OAuthInProgress, null)
        OAuthProgress.emit(OAuthProgress.ProgressState.OAuthInProgress)
        val signedIn = signIn(config)
        val message = if (signedIn) null else "No access token is set for ${config.storeKey()}"
        onProgress(OAuthProgress.ProgressState.OAuthComplete, message)
        OAuthProgress.emit(OAuthProgress.ProgressState.OAuthComplete)
        return response(signedIn, message)
    }

    /**
     * Unlike the interface's description, integrationName only goes into the log line and the
     * failure message: every integration signs in with the map configuration's token.
     */
    override suspend fun authenticateIntegrations(integrationName: String): AuthenticationResponse {
        info("OAuth: signing in to integration $integrationName")
        val signedIn = signIn(mapAuthConfig)
        return response(signedIn, if (signedIn) null else "No access token is set for $integrationName")
    }

    override suspend fun checkAndRefreshAccessToken() = refresh(config)

    override suspend fun checkAndRefreshAccessTokenForMap() = refresh(mapAuthConfig)

    /**
     * Unlike the interface's description, offline is ignored here: the same stored tokens and the
     * ID token are cleared either way, and nothing is sent to a provider.
     */
    override suspend fun logout(offline: Boolean) {
        TokenStore(credentialsService, config.storeKey()).clear()
        credentialsService[CredentialsServiceInterface.OAUTH_ID_TOKEN] = null
    }

    /** Stores the configured token of [authConfig]; false when none is configured. */
    private fun signIn(authConfig: GenericAuthConfig): Boolean {
        val key = authConfig.storeKey()
        val token = System.getProperty("welvavex.oauth.$key.accessToken")
            ?: System.getProperty("welvavex.oauth.accessToken")
            ?: return false
        TokenStore(credentialsService, key).apply {
            accessToken = token
            accessTokenExpiry = (Clock.System.now().epochSeconds + TOKEN_LIFETIME_SECONDS).toString()
        }
        return true
    }

    /** An expired token is replaced by signing in again; the outcome is published as an event. */
    private fun refresh(authConfig: GenericAuthConfig) {
        val store = TokenStore(credentialsService, authConfig.storeKey())
        // A store without a readable expiry, such as one that was never signed in, is not renewed
        // at all.
        val expiry = store.accessTokenExpiry?.toLongOrNull() ?: return
        if (Clock.System.now().epochSeconds <= expiry) return
        OAuthProgress.emit(if (signIn(authConfig)) OAuthEvents.RefreshTokenSuccess else OAuthEvents.RefreshTokenFailed)
    }

    private fun response(signedIn: Boolean, message: String?) = AuthenticationResponse(
        status = if (signedIn) AuthenticationStatus.SUCCESS else AuthenticationStatus.FAILURE,
        message = message,
    )

    companion object {
        const val TOKEN_LIFETIME_SECONDS = 3600L
    }
}
