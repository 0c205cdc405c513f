/*
 * Declares the suspend operations a Connect repository offers: fetching views, creating topics and
 * their reference links, and getting or refreshing the OAuth token.
 */
package com.welvavex.trimbleconnect.api.repository

import com.welvavex.kmp.oauth.authorizationgrant.AuthenticationResponse
import com.welvavex.trimbleconnect.api.models.ViewsResponse

interface WelvavexConnectRepositoryInterface {
    /**
     * tempDb defaults to false when callers leave it out.
     */
    suspend fun getViews(tempDb: Boolean = false): List<ViewsResponse>?
    suspend fun createTopic(guid:String,processId:String)
    suspend fun createDocumentReferenceLinksForTopic(guid:String,referenceUrl:String,referenceDescription:String)
    suspend fun getAccessToken():AuthenticationResponse
    suspend fun checkAndRefreshAccessToken()
}
