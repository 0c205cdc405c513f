/*
 * Declares the Ktorfit endpoints for views, view thumbnails and BCF topics. The paths are
 * relative, so each call resolves against the base URL of the Ktorfit instance it is created from,
 * which WelvavexConnectApiUtil builds.
 */
package com.welvavex.trimbleconnect.api

import com.welvavex.kmp.pelnetix.api.ApiResponse
import com.welvavex.trimbleconnect.api.models.CreateBCFTopicRequest
import com.welvavex.trimbleconnect.api.models.DocumentReferenceRequest
import com.welvavex.trimbleconnect.api.models.ViewsResponse

import de.jensklingenberg.ktorfit.http.Body
import de.jensklingenberg.ktorfit.http.GET
import de.jensklingenberg.ktorfit.http.Headers
import de.jensklingenberg.ktorfit.http.POST
import de.jensklingenberg.ktorfit.http.Path
import de.jensklingenberg.ktorfit.http.Query

interface WelvavexConnectApi {

    companion object {
        /**
         * Both base URLs read the same system property, so when it is set they resolve to one
         * host; only their fallbacks differ.
         */
        val BASE_URL = System.getProperty("welvavex.connect.url") ?: "https://app.connect.welvavex.com/"
        val BASE_URL_BCF_TOPIC = System.getProperty("welvavex.connect.url") ?: "https://open11.connect.welvavex.com/"
        /**
         * Shared mutable token that the default request in WelvavexConnectApiUtil turns into the
         * Bearer header; it must be set before calls are made.
         */
        var ACCESS_TOKEN = ""
    }

    @GET("tc/api/2.0/views")
    suspend fun getViews(@Query("projectId") projectId: String): List<ViewsResponse>

    /**
     * The thumbnail comes back as raw bytes, so any media type is accepted; fc defaults to
     * REPRESENTATION when callers omit it.
     */
    @Headers("Accept: */*")
    @GET("tc/api/2.0/files/thumb")
    suspend fun getViewThumbnail(
        @Query("id") viewId: String,
        @Query("projectId") projectId: String,
        @Query("fc") fc: String = "REPRESENTATION"
    ): ByteArray

    /************************************* REST API - BCF *************************************/
    @POST("bcf/3.0/projects/{projectId}/topics")
    suspend fun createTopic(
        @Path("projectId") projectId: String,
        @Body request: CreateBCFTopicRequest
    ): ApiResponse<String>

    @POST("bcf/3.0/projects/{projectId}/topics/{topicsGuid}/document_references")
    suspend fun createDocumentReferenceLinksForTopic(
        @Path("projectId") projectId: String,
        @Path("topicsGuid") topicsGuid: String,
        @Body request: DocumentReferenceRequest
    ): ApiResponse<String>

}
