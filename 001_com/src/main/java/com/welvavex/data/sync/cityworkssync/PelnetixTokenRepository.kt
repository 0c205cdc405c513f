/*
 * Caches a Pelnetix token obtained by exchanging the current OAuth access token, choosing an
 * ArcGIS or a TID exchange from loginAuthConfig.authType. getPelnetixToken returns the cached
 * value until clearToken runs, the TID access token expires, or a background collector nulls it
 * after a TID refresh succeeds while logged in. For TID, the exchanged token is kept only after
 * the integration name is fetched and integrations authenticate. That step also writes the
 * integration URL into the session database.
 */
package com.welvavex.data.sync.cityworkssync

import com.welvavex.data.GlobalState
import com.welvavex.data.sync.unitysync.UnityApiConfiguration
import com.welvavex.di.Computed
import com.welvavex.di.DbClient
import com.welvavex.global.GlobalDatabase
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.oauth.OAuthProgress
import com.welvavex.kmp.oauth.OAuthType
import com.welvavex.kmp.oauth.TID_STAGE_BASE_URL
import com.welvavex.kmp.oauth.authorizationgrant.AuthenticationStatus
import com.welvavex.kmp.oauth.loginAuthConfig
import com.welvavex.kmp.oauth.mapAuthConfig
import com.welvavex.kmp.oauth.OAuthEvents
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import unnamed.OAuthFlowFactory
import unnamed.defaultTokenStore
import unnamed.tokenStoreForMap

class PelnetixTokenRepository(
    private val credentialsService: CredentialsServiceInterface? = null,
    private val pelnetixTokenService: PelnetixTokenService
) : DbClient {
    /**
     * Resolved from the Koin session scope, so that scope must exist before integration
     * authentication writes to it.
     */
    private val globalDatabase: GlobalDatabase by Computed {
        getKoin().getScope("SESSION_SCOPE").get<GlobalDatabase>()
    }
    /**
     * Null means nothing is cached and the next getPelnetixToken call performs a fresh exchange.
     */
    internal var _token: String? = null
    /**
     * Runs the progress collector started in init on the Default dispatcher.
     */
    private val scope = CoroutineScope(Dispatchers.Default)
    init {
        // Drop the cached token once a TID refresh succeeds, so the next call fetches a new one
        scope.launch {
            OAuthProgress.progressFlow.collect {
                if (GlobalState.loggedIn) {
                    if (loginAuthConfig.authType == OAuthType.TID && it == OAuthEvents.RefreshTokenSuccess) {
                        _token = null
                    }
                }
            }
        }
    }

    /**
     * A null result is stored as well, so nothing is cached and the next call tries the exchange
     * again.
     */
    suspend fun getPelnetixToken() : String? {
        if (loginAuthConfig.authType == OAuthType.TID && !isTIDTokenValid()) {
            info("TID token expired")
            _token = null // Reset token if the TID access token is expired
        }
        if (_token != null) return _token

        _token = if(loginAuthConfig.authType == OAuthType.ARCGIS)
            exchangeArcGISTokenForMaintainToken()
        else
            exchangeTIDTokenForMaintainToken()

        return _token
    }

    /**
     * A missing or non-numeric expiry counts as valid. Otherwise epoch seconds are compared: with
     * an expiry of 1000, now=1000 is valid and now=1001 is not.
     */
    private fun isTIDTokenValid() : Boolean {
        val tokenExpiry = credentialsService?.defaultTokenStore()?.accessTokenExpiry
        if(tokenExpiry.isNullOrEmpty())
            return true
        val expiryInEpoch = tokenExpiry.toLongOrNull() ?: return true
        val currentTimeInEpoch = Clock.System.now().epochSeconds
        return currentTimeInEpoch <= expiryInEpoch
    }

    private suspend fun exchangeArcGISTokenForMaintainToken(): String? {
        val oafi = OAuthFlowFactory.getOAuthFlowInterface()
        // Refreshing first means the access token read from the map store below is current.
        oafi.checkAndRefreshAccessTokenForMap()
        val oAuthToken =
            credentialsService?.tokenStoreForMap()?.accessToken
        val gisBaseUrl = mapAuthConfig.getMapAuthBaseUrl()
        return if (oAuthToken != null) {
            val username = UnityApiConfiguration.loginPayload.username
            pelnetixTokenService.getTokenWithOAuthToken(username, oAuthToken, gisBaseUrl)
        } else {
            null
        }
    }

    private suspend fun exchangeTIDTokenForMaintainToken(): String? {
        val oafi = OAuthFlowFactory.getOAuthFlowInterface()
        // Refreshes the default access token before it is read and exchanged.
        oafi.checkAndRefreshAccessToken()
        val oAuthToken =
            credentialsService?.defaultTokenStore()?.accessToken
        val oAuthIdToken = credentialsService?.oAuthIdToken ?: ""
        val tidBaseUrl = loginAuthConfig.baseUrl
        return if (oAuthToken != null) {
            // If the service returns no token, the method returns null and the integration step is
            // skipped.
            val token = pelnetixTokenService.getTokenWithTIDOAuthToken(oAuthToken, oAuthIdToken, tidBaseUrl) ?: return null
            val isIntegrationAuthenticated = authenticateAndFetchIntegrationsToken(token)
            // A failed integration step discards the token even though the exchange itself
            // succeeded.
            if(!isIntegrationAuthenticated) {
                errorLog("Integration authentication failed. resetting maintain token to null")
                return null
            }
            token
        } else {
            null
        }
    }

    private suspend fun authenticateAndFetchIntegrationsToken(maintainToken: String) : Boolean {
        // Without a client configuration id, integrations cannot authenticate, so the TID exchange
        // yields null.
        if (loginAuthConfig.clientConfigurationId == null) return false
        val baseUrl = loginAuthConfig.baseUrl
        // True only when the base URL starts with the TID stage base URL.
        val isTid = baseUrl.startsWith(TID_STAGE_BASE_URL)
        val response = pelnetixTokenService.getTidIntegrationName(isTid, maintainToken)
        // Only a status of 0 with a non-null value counts as a usable integration name.
        if(response.status != 0) return false
        val integrationName = response.value ?: return false

        loginAuthConfig.integrationName = integrationName
        val oafi = OAuthFlowFactory.getOAuthFlowInterface()
        val response1 = oafi.authenticateIntegrations(integrationName)
        if(response1.status == AuthenticationStatus.SUCCESS) {
            val integrationUrl = mapAuthConfig.baseUrl
            // Success is reported only when authentication succeeds and mapAuthConfig supplies a
            // non-empty URL. The stored row is keyed by the login client id.
            if(integrationUrl.isNotEmpty()) {
                globalDatabase.organisation_SSOConfigQueries.updateIntegrationUrl(integrationUrl, loginAuthConfig.clientId)
                return true
            }
        }

        return  false
    }

    fun clearToken() {
        _token = null
    }
}
