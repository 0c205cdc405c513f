/*
 * Declares suspending calls that list a project's views, create a topic, and attach document
 * reference links to a topic given by its guid.
 */
package com.welvavex.trimbleconnect.api

import com.welvavex.kmp.pelnetix.api.ApiResponse
import com.welvavex.trimbleconnect.api.models.ViewsResponse

/**
 * The connect service's views of a project and the BCF topics, with their document links, that
 * records are shared through.
 */
interface WelvavexConnectServiceInterface {
    /**
     * Views report failure through Result, while the topic calls report it through ApiResponse.
     */
    suspend fun getViews(projectId: String): Result<List<ViewsResponse>>

    suspend fun createTopic(guid: String, processId: String, projectId: String): ApiResponse<String>

    suspend fun createDocumentReferenceLinksForTopic(
        guid: String,
        projectId: String,
        referenceUrl: String,
        referenceDescription: String
    ): ApiResponse<String>
}
