/*
 * Fetches a project's views along with their thumbnail bytes, creates topics, and attaches URL
 * reference links to topics through a generated HTTP client. getViews loads the view list and then
 * requests each thumbnail in turn, and a failed thumbnail does not fail the list. The two topic
 * methods build a request model and send it through a client that uses a separate base address. A
 * nonzero response status becomes a thrown ApiError, so callers get either the response or an
 * exception.
 */
package com.welvavex.trimbleconnect.api

import com.welvavex.data.sync.cityworkssync.ApiError
import com.welvavex.data.sync.cityworkssync.getErrorOrWarningMessages
import com.welvavex.kmp.pelnetix.api.ApiResponse
import com.welvavex.kmp.util.errorLog
import com.welvavex.trimbleconnect.api.models.CreateBCFTopicRequest
import com.welvavex.trimbleconnect.api.models.DocumentReferenceRequest
import com.welvavex.trimbleconnect.api.models.ViewsResponse

class WelvavexConnectApiService : WelvavexConnectServiceInterface {

    /**
     * The getter builds a new client on every access, so no client or configuration is kept
     * between requests.
     */
    private val api: WelvavexConnectApi
        get() = createWelvavexConnectApi(WelvavexConnectApiUtil().getKtorfitConfiguration())

    /**
     * This is built on every access like api, but with its own base address, and only the topic
     * calls use it.
     */
    private val bcfTopicApi: WelvavexConnectApi
        get() = createWelvavexConnectApi(WelvavexConnectApiUtil().getKtorfitConfiguration("https://open11.connect.welvavex.com/"))

    override suspend fun getViews(projectId: String): Result<List<ViewsResponse>> {
        return runCatching {
            val views = api.getViews(projectId)
            // Each thumbnail is fetched one after another inside map, so the total time grows with
            // the number of views.
            views.map { view ->
                val thumbnailByteArray =
                    fetchThumbnailByteArray(
                        viewId = view.id, projectId = projectId, thumbnail = view.thumbnail
                    )
                // thumbnailByteArray is null when the view has no thumbnail or when fetching it
                // failed.
                view.copy(thumbnailByteArray = thumbnailByteArray)
            }
        }.onFailure {
            // Failures are propagated to the caller rather than returned as a failed Result
            throw it
        }
    }

    private suspend fun fetchThumbnailByteArray(
        viewId: String,
        projectId: String,
        thumbnail: String?
    ): ByteArray? {
        // A null thumbnail means no request is made; otherwise only the view and project ids are
        // sent, not the thumbnail value.
        thumbnail ?: return null
        // A failure is logged and turned into null, so one bad image leaves the other views
        // intact.
        return runCatching {
            api.getViewThumbnail(viewId, projectId)
        }.onFailure { error ->
            errorLog("Error fetching thumbnail for viewId: $viewId, projectId: $projectId - ${error.message}", error)
        }.getOrNull()
    }

    override suspend fun createTopic(
        guid: String,
        processId: String,
        projectId: String
    ): ApiResponse<String> =
        runCatching {
            // The title holds guid and the description holds processId, while status and labels
            // are the same for every topic made here.
            val createBCFTopicRequest = CreateBCFTopicRequest(
                title = guid,
                description = processId,
                status = "New",
                labels = listOf("unity", "poc")
            )
            val response = bcfTopicApi.createTopic(projectId, createBCFTopicRequest)
            // Status 0 counts as success; any other value, for example 2, becomes an ApiError with
            // that code and the response's messages.
            if (response.status != 0) {
                errorLog("Creating BCF Topic has failed. Error Code = ${response.errorMessages}")
                throw ApiError(response.status, getErrorOrWarningMessages(response))
            }
            response
        }.onFailure {
            errorLog("error Creating BCF Topic", it)
            ApiResponse<String>().apply { status = 1 }
        }.getOrThrow()

    override suspend fun createDocumentReferenceLinksForTopic(
        guid: String,
        projectId: String,
        referenceUrl: String,
        referenceDescription: String
    ): ApiResponse<String> =
        runCatching {
            // The type is always "URL", so the reference is stored as a link with the caller's
            // description.
            val documentReferenceRequest = DocumentReferenceRequest(
                url = referenceUrl,
                description = referenceDescription,
                type = "URL"
            )
            val response =
                bcfTopicApi.createDocumentReferenceLinksForTopic(
                    projectId,
                    guid,
                    documentReferenceRequest
                )
            // This check matches createTopic: a nonzero status is logged, thrown, logged again in
            // onFailure and then rethrown by getOrThrow.
            if (response.status != 0) {
                errorLog("Creating Reference link for BCF Topic has failed. Error Code = ${response.errorMessages}")
                throw ApiError(response.status, getErrorOrWarningMessages(response))
            }
            response
        }.onFailure {
            errorLog("error Creating Reference link for BCF Topic", it)
            ApiResponse<String>().apply { status = 1 }
        }.getOrThrow()
}
