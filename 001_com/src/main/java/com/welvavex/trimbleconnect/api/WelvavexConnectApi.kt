/*
 * Declares the Ktorfit HTTP endpoints the service calls: listing a project's views, downloading a
 * view's thumbnail as raw bytes, and creating BCF topics and their document reference links.
 * Ktorfit generates the implementation, and each suspend function performs one request and returns
 * the decoded body.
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

/**
 * Paths are relative. They resolve against the base URL in the configuration passed to
 * createWelvavexConnectApi, so BCF and non-BCF calls need different instances.
 */
interface WelvavexConnectApi {

    companion object {
        const val BASE_URL = "https://app.connect.welvavex.com/"

        const val BASE_URL_BCF_TOPIC = "https://open11.connect.welvavex.com/"

        var ACCESS_TOKEN: String = ""
    }

    @GET("tc/api/2.0/views")
    suspend fun getViews(
        @Query("projectId") projectId: String
    ): List<ViewsResponse>

    @Headers("Accept: */*")
    @GET("tc/api/2.0/files/thumb")
    suspend fun getViewThumbnail(
        @Query("id") viewId: String,
        @Query("projectId") projectId: String,
        @Query("fc") fc: String = "REPRESENTATION"
    ): ByteArray

    /**
     * Both BCF calls return an ApiResponse whose status the service checks, treating any nonzero
     * value as failure.
     */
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
