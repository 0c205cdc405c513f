/*
 * Wraps the Connect service calls for views, topics and topic reference links so that each one
 * runs only after a token check. The check reads the shared static WelvavexConnectApi.ACCESS_TOKEN
 * and the credential store under "TC-OAuth-Key", then refreshes through an OAuth flow and copies
 * the stored token back into that static field. getAccessToken and checkAndRefreshAccessToken each
 * build a new flow from one config. Service failures are logged and rethrown unchanged.
 */
package com.welvavex.trimbleconnect.api.repository

import com.welvavex.di.DbClient
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.oauth.GenericAuthConfig
import com.welvavex.kmp.oauth.authorizationgrant.AuthenticationResponse
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import com.welvavex.trimbleconnect.api.WelvavexConnectApi
import com.welvavex.trimbleconnect.api.WelvavexConnectServiceInterface
import com.welvavex.trimbleconnect.api.models.ViewsResponse
import unnamed.OAuthFlowFactory
import unnamed.tokenStoreWithKey

/**
 * Each service call first runs checkAndUpdateToken, which throws
 * WelvavexConnectTokenExpiredException when no token is cached or stored.
 */
class WelvavexConnectRepository(
    private val welvavexConnectService: WelvavexConnectServiceInterface,
    private val credentials: CredentialsServiceInterface,
) : WelvavexConnectRepositoryInterface, DbClient {
    override suspend fun getViews(tempDb: Boolean): List<ViewsResponse>? {
        try {
            checkAndUpdateToken()
            val response = welvavexConnectService.getViews(
                "8Ye3LFp2H8M"
            )
            info("views fetched successfully : ${response.getOrNull()?.map { it.name }}")
            // A failed response reaches the caller as null rather than as an exception, so callers
            // must handle a null list.
            return response.getOrNull()
        } catch (e: Exception) {
            errorLog("exception in fetching user account ${e.message}")
            // Rethrowing lets the token-expired exception from checkAndUpdateToken reach the
            // caller instead of ending at the log.
            throw e
        }
    }

    override suspend fun createTopic(guid: String, processId: String) {
        try {
            checkAndUpdateToken()
            info("creating topic with guid : $guid")
            // Nothing from the service result is returned, so success is signalled only by the
            // absence of an exception.
            welvavexConnectService.createTopic(
                guid,
                processId,
                "8Ye3LFp2H8M"
            )
        } catch (e: Exception) {
            errorLog("exception in fetching user account ${e.message}")
            throw e
        }
    }

    override suspend fun createDocumentReferenceLinksForTopic(
        guid: String,
        referenceUrl: String,
        referenceDescription: String
    ) {
        try {
            checkAndUpdateToken()
            info("creating reference Links for topic with guid : $guid")
            welvavexConnectService.createDocumentReferenceLinksForTopic(
                guid,
                "8Ye3LFp2H8M",
                referenceUrl,
                referenceDescription

            )
        } catch (e: Exception) {
            errorLog("exception in fetching user account ${e.message}")
            throw e
        }
    }

    // Without a cached or stored access token the session has expired; otherwise refresh it.
    private suspend fun checkAndUpdateToken(){
        if(WelvavexConnectApi.ACCESS_TOKEN.isEmpty()){
            // Only the stored token is checked on this path, since the cached one is already
            // empty; a non-empty stored token leads to a refresh that fills the cache.
            credentials.tokenStoreWithKey("TC-OAuth-Key")?.accessToken.isNullOrEmpty().let {
                if (it){
                    throw WelvavexConnectTokenExpiredException()
                }else{
                    refreshAccessToken()
                }
            }
        }else{
            // A cached token is refreshed without checking the store first; if the store then
            // yields null, the old cached value stays in place.
            refreshAccessToken()
        }
    }
    /**
     * The OAuth flow refreshes first so the stored token is current, then it is mirrored into
     * WelvavexConnectApi.ACCESS_TOKEN. A null store or token leaves the cached value unchanged.
     */
    private suspend fun refreshAccessToken() {
        checkAndRefreshAccessToken()
        val storeWithKey = credentials.tokenStoreWithKey(
            "TC-OAuth-Key"
        )
        storeWithKey?.accessToken?.let {
            WelvavexConnectApi.ACCESS_TOKEN = it
        }
    }

    override suspend fun getAccessToken(): AuthenticationResponse {
        val auth = getWelvavexConnectAuthConfig()
        val authFlow = OAuthFlowFactory.getOAuthFlowInterface(auth)
        // The empty lambda discards both values the flow passes to it, so only the returned
        // AuthenticationResponse reaches the caller.
        return authFlow.authenticate {_,_ ->}
    }

    override suspend fun checkAndRefreshAccessToken() {
        val auth = getWelvavexConnectAuthConfig()
        val authFlow = OAuthFlowFactory.getOAuthFlowInterface(auth)
        // The flow object is not kept between calls; refreshAccessToken reads the refreshed token
        // back from the store by key.
        authFlow.checkAndRefreshAccessToken()
    }

    private fun getWelvavexConnectAuthConfig(): GenericAuthConfig {
        return GenericAuthConfig().apply {
            // This key must match the one passed to tokenStoreWithKey, or refreshed tokens would
            // land where checkAndUpdateToken never looks.
            tokenStoreKey = "TC-OAuth-Key"
            clientId = "YOUR_CLIENT_ID"
            scope = "openid unityFieldTest"
            baseUrl = "https://id.welvavex.com/"
        }
    }
}
