/*
 * Wraps the remote service calls for views, topics and topic reference links behind an OAuth token
 * check. Each service call first runs checkAndUpdateToken, which refreshes the token through the
 * OAuth flow and copies it into the shared static WelvavexConnectApi.ACCESS_TOKEN for the API
 * layer to read. It then calls the service with a fixed string argument. Failures are logged and
 * rethrown. The token reads and the auth config share the key "TC-OAuth-Key", so both must change
 * together.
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

class WelvavexConnectRepository(
    private val welvavexConnectService: WelvavexConnectServiceInterface,
    private val credentials: CredentialsServiceInterface,
) : WelvavexConnectRepositoryInterface, DbClient {

    override suspend fun getViews(tempDb:Boolean): List<ViewsResponse>? {
        try {
            checkAndUpdateToken()
            // getOrNull turns a failed service result into null, so callers get null for that
            // case; exceptions thrown by the token check or the call itself still reach the catch.
            val response = welvavexConnectService.getViews("8Ye3LFp2H8M").getOrNull()
            info("views fetched successfully : "+response?.map { it.name })
            return response
        }catch (e : Exception){
            errorLog("exception in fetching user account "+e.message)
            // Rethrows after logging so the caller decides how to handle the failure, including
            // WelvavexConnectTokenExpiredException from the token check.
            throw e
        }
    }

    override suspend fun createTopic(guid: String, processId: String) {
        try {
            checkAndUpdateToken()
            info("creating topic with guid : "+guid)
            welvavexConnectService.createTopic(guid,processId,"8Ye3LFp2H8M")
        }catch (e : Exception){
            errorLog("exception in fetching user account "+e.message)
            throw e
        }
    }

    override suspend fun createDocumentReferenceLinksForTopic(guid: String,referenceUrl:String,referenceDescription:String) {
        try {
            checkAndUpdateToken()
            info("creating reference Links for topic with guid : "+guid)
            welvavexConnectService.createDocumentReferenceLinksForTopic(
                guid,
                "8Ye3LFp2H8M",
                referenceUrl,
                referenceDescription,
            )
        }catch (e : Exception){
            errorLog("exception in fetching user account "+e.message)
            throw e
        }
    }

    private suspend fun checkAndUpdateToken() {
        // An empty cached token alone is not fatal. The call fails only when the store is missing
        // or holds no access token.
        if (WelvavexConnectApi.ACCESS_TOKEN.isEmpty()){
            //get token store
            val tokenStore = tokenStoreWithKey(credentials,"TC-OAuth-Key")
            if (tokenStore?.accessToken.isNullOrEmpty()){
                throw WelvavexConnectTokenExpiredException()
            }
        }
        // Runs on every call, whether or not a cached token already exists.
        refreshAccessToken()
    }

    private suspend fun refreshAccessToken() {
        // The refresh must come before the store is read, so the value copied below is the
        // refreshed token.
        checkAndRefreshAccessToken()

        val tokenStore = tokenStoreWithKey(credentials,"TC-OAuth-Key")
        // When the store is null or has no token, ACCESS_TOKEN keeps its previous value.
        tokenStore?.accessToken?.let {
            WelvavexConnectApi.ACCESS_TOKEN = it
        }
    }

    override suspend fun getAccessToken(): AuthenticationResponse {
        val tokenStore = getWelvavexConnectAuthConfig()
        val response = OAuthFlowFactory.getOAuthFlowInterface(
            tokenStore).authenticate { _, _ -> }
        return response
    }

    override suspend fun checkAndRefreshAccessToken() {
        val tokenStore = getWelvavexConnectAuthConfig()
        OAuthFlowFactory.getOAuthFlowInterface(tokenStore).checkAndRefreshAccessToken()
    }

    private fun getWelvavexConnectAuthConfig() : GenericAuthConfig{
           return GenericAuthConfig().apply {
               // Must match the key passed to tokenStoreWithKey above, or refreshed tokens are
               // saved where checkAndUpdateToken never reads them.
               tokenStoreKey = "TC-OAuth-Key"
               clientId = "YOUR_CLIENT_ID"
               scope = "openid unityFieldTest"
               baseUrl = "https://id.welvavex.com/"
            }
    }
}
