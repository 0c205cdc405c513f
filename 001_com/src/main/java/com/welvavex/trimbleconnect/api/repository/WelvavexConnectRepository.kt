/*
 * Puts an OAuth token check in front of each remote call here: fetching views, creating a topic
 * and adding document reference links to a topic. checkAndUpdateToken needs a token either in the
 * shared WelvavexConnectApi.ACCESS_TOKEN or in the credential store under "TC-OAuth-Key". It then
 * runs the OAuth refresh and copies the stored token into ACCESS_TOKEN. Service and token failures
 * are logged and rethrown. Both OAuth entry points build a new flow from the same config on every
 * call.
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
    private val credentials: CredentialsServiceInterface
) : WelvavexConnectRepositoryInterface, DbClient {

    override suspend fun getViews(tempDb: Boolean): List<ViewsResponse>? {
        try {
            checkAndUpdateToken()
            val viewsResponse = welvavexConnectService.getViews("8Ye3LFp2H8M")
            // getOrNull turns an unsuccessful response into a null return, so that case never
            // reaches the catch block and is logged as null.
            val views = viewsResponse.getOrNull()
            info("views fetched successfully : ${views?.map { it.name }}")
            return views
        } catch (e: Exception) {
            // Logged and rethrown so callers still receive WelvavexConnectTokenExpiredException.
            val errorMessage = "exception in fetching user account ${e.message}"
            errorLog(errorMessage)
            throw e
        }
    }

    override suspend fun createTopic(guid: String, processId: String) {
        try {
            checkAndUpdateToken()
            info("creating topic with guid : $guid")
            // Sends guid and processId along with the same fixed identifier string that the other
            // two requests pass.
            welvavexConnectService.createTopic(guid, processId, "8Ye3LFp2H8M")
        } catch (e: Exception) {
            val errorMessage = "exception in fetching user account ${e.message}"
            errorLog(errorMessage)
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
            val errorMessage = "exception in fetching user account ${e.message}"
            errorLog(errorMessage)
            throw e
        }
    }

    /**
     * Throws WelvavexConnectTokenExpiredException only when both the shared ACCESS_TOKEN and the
     * stored token are empty; in every other case a refresh runs before the request.
     */
    private suspend fun checkAndUpdateToken() {
        // The store is consulted only when the shared token is empty; a non-empty shared token
        // goes straight to the refresh.
        if (WelvavexConnectApi.ACCESS_TOKEN.isEmpty()) {
            val token = credentials.tokenStoreWithKey("TC-OAuth-Key")
            if (token?.accessToken.isNullOrEmpty()) {
                throw WelvavexConnectTokenExpiredException()
            }
        }
        // The refresh runs on every request, not only when a token was missing.
        refreshAccessToken()
    }

    private suspend fun refreshAccessToken() {
        // The refresh must come first so that the value read back from the store is the refreshed
        // one; if the store holds no token, ACCESS_TOKEN keeps its old value.
        checkAndRefreshAccessToken()
        val updatedToken = credentials.tokenStoreWithKey("TC-OAuth-Key")
        updatedToken?.accessToken?.let {
            WelvavexConnectApi.ACCESS_TOKEN = it
        }
    }

    override suspend fun getAccessToken(): AuthenticationResponse {
        val welvavexConnectLoginAuthConfig = getWelvavexConnectAuthConfig()
        val oafi = OAuthFlowFactory.getOAuthFlowInterface(welvavexConnectLoginAuthConfig)
        // Starts an authentication whose callback ignores both of its arguments, and returns the
        // resulting response.
        return oafi.authenticate { _, _ -> }
    }

    override suspend fun checkAndRefreshAccessToken() {
        val welvavexConnectLoginAuthConfig = getWelvavexConnectAuthConfig()
        OAuthFlowFactory.getOAuthFlowInterface(welvavexConnectLoginAuthConfig).checkAndRefreshAccessToken()
    }

    private fun getWelvavexConnectAuthConfig(): GenericAuthConfig {
        return GenericAuthConfig().apply {
            // Must match the key read in checkAndUpdateToken and refreshAccessToken, or refreshed
            // tokens would be stored where those reads never look.
            tokenStoreKey = "TC-OAuth-Key"
            clientId = "YOUR_WELVAVEX_CLIENT_ID"
            scope = "openid unityFieldTest"
            baseUrl = "https://id.welvavex.com/"
        }
    }

}
