/*
 * Contract for three remote operations that keep their own token current, plus the two OAuth entry
 * points for interactive login and silent refresh.
 */
package com.welvavex.trimbleconnect.api.repository

import com.welvavex.kmp.oauth.authorizationgrant.AuthenticationResponse
import com.welvavex.trimbleconnect.api.models.ViewsResponse

interface WelvavexConnectRepositoryInterface {


    /**
     * get token if it's not already there
     * check and update if expired
     */
    suspend fun getViews(tempDb: Boolean = false): List<ViewsResponse>?
    suspend fun createTopic(guid: String, processId: String)
    suspend fun createDocumentReferenceLinksForTopic(
        guid: String,
        referenceUrl: String,
        referenceDescription: String
    )

    suspend fun getAccessToken(): AuthenticationResponse
    suspend fun checkAndRefreshAccessToken()
}
