/*
 * Wraps the generated API for callers. getViews lists a project's views and attaches each one's
 * thumbnail bytes. The BCF methods build request bodies, send them to the BCF host and turn a
 * nonzero response status into an ApiError. Every call builds a new client through
 * WelvavexConnectApiUtil; thumbnail failures become null, and other failures reach the caller as
 * exceptions.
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

    private fun getApi(): WelvavexConnectApi {
        return WelvavexConnectApiUtil().getKtorfitConfiguration().createWelvavexConnectApi()
    }

    /**
     * BCF endpoints must go through this instance, built on BASE_URL_BCF_TOPIC rather than
     * getApi's configuration.
     */
    private fun getBcfTopicApi(): WelvavexConnectApi {
        return WelvavexConnectApiUtil().getKtorfitConfiguration(WelvavexConnectApi.BASE_URL_BCF_TOPIC).createWelvavexConnectApi()
    }

    override suspend fun getViews(projectId: String): Result<List<ViewsResponse>> {
        // onFailure rethrows, so the returned Result only ever holds a success, and callers still
        // receive exceptions from the views request.
        return runCatching {
            val views = getApi().getViews(projectId)

            // Thumbnails are fetched one after another, so three views with thumbnails cost four
            // requests in total.
            val updatedViews = views.map { view ->
                val thumbnailByteArray = fetchThumbnailByteArray(view.id, projectId, view.thumbnail)
                view.copy(thumbnailByteArray = thumbnailByteArray)
            }

            updatedViews
        }.onFailure { throw it }
    }

    /**
     * A null thumbnail field skips the request, and a failed download is logged and yields null,
     * so one bad thumbnail leaves the rest of the list intact.
     */
    private suspend fun fetchThumbnailByteArray(viewId: String, projectId: String, thumbnail: String?): ByteArray? {
        return if (thumbnail != null) {
            try {
                getApi().getViewThumbnail(viewId, projectId)
            } catch (e: Throwable) {
                errorLog("Error fetching thumbnail for viewId: $viewId, projectId: $projectId - ${e.message}", e)
                null
            }
        } else {
            null
        }
    }

    override suspend fun createTopic(guid: String, processId: String, projectId: String) =
        try {
            val api = getBcfTopicApi()
            // The processId becomes the topic title, while status and labels are the same for
            // every topic.
            val request = CreateBCFTopicRequest(
                guid = guid,
                title = processId,
                topicStatus = "New",
                labels = listOf("unity", "poc")
            )
            api.createTopic(projectId, request).apply {
                // The ApiError thrown here is caught below, logged a second time and rethrown.
                if (status != 0) {
                    errorLog("Creating BCF Topic has failed. Error Code = ${errorMessages}")
                    throw ApiError(status, getErrorOrWarningMessages(this))
                }
            }
        } catch (it: Throwable) {
            errorLog("error Creating BCF Topic", it)
            ApiResponse<String>().apply { status = 1 }
            throw it
        }

    override suspend fun createDocumentReferenceLinksForTopic(guid: String, projectId: String, referenceUrl: String, referenceDescription: String) =
        try {
            val api = getBcfTopicApi()
            val request = DocumentReferenceRequest(
                url = referenceUrl,
                description = referenceDescription,
                type = "URL"
            )
            // guid fills the topicsGuid path segment, so it names a topic, such as one created by
            // createTopic with the same guid.
            api.createDocumentReferenceLinksForTopic(projectId, guid, request).apply {
                if (status != 0) {
                    errorLog("Creating Reference link for BCF Topic has failed. Error Code = ${errorMessages}")
                    throw ApiError(status, getErrorOrWarningMessages(this))
                }
            }
        } catch (it: Throwable) {
            errorLog("error Creating Reference link for BCF Topic", it)
            ApiResponse<String>().apply { status = 1 }
            throw it
        }

}
