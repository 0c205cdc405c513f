package com.welvavex.data.sync.cityworkssync

import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.ApiResponse
import com.welvavex.kmp.pelnetix.api.BaseApiResponse
import com.welvavex.kmp.pelnetix.api.models.pll.BusinessCaseLabelItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.CaObjectCommentsItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.CaObjectItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.CaTaskCommentsItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.ViewDataUploadFilesResult
import com.welvavex.kmp.pelnetix.api.models.pll.case_.CaseCreateApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casereldocs.CaseRelDocsDeleteApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casereldocs.CaseRelDocsDownloadApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casetaskcomments.CaseObjectCommentsAddApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casetaskcomments.CaseTaskCommentsAddApiRequest
import com.welvavex.kmp.util.StringUtils
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.sanitizeFileName
import io.ktor.client.call.body
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentLength
import io.ktor.utils.io.ByteReadChannel

/**
 * Implements the Pelnetix calls for case attachments, comments, case creation and business
 * labels, each going through getPelnetixApi().
 */
class PelnetixService(
    private val pelnetixTokenRepository: PelnetixTokenRepository
) : PelnetixServiceInterface, DbClient {

    /**
     * add attachments to task.
     * @param caTaskId task id
     * @param caObjectId case object id
     * @param fileBytes file data
     * @param fileFormat file format
     * @param fileName name of the file
     */
    override suspend fun addCaseTaskAttachment(
        caTaskId: Int,
        caObjectId: Int,
        fileBytes: ByteArray,
        fileFormat: String,
        fileName: String
    ): ApiResponse<List<ViewDataUploadFilesResult>> {
        // Both ids go out as quoted JSON strings. For example, caObjectId 12 and caTaskId 34 give
        // {"CaObjectId": "12", "CaTaskId": "34"}, with the source indentation removed by
        // trimIndent.
        val data = """
                {
                    "CaObjectId": "$caObjectId",
                    "CaTaskId": "$caTaskId"
                }
            """.trimIndent()

        val token = StringUtils.getStringOrDefault(pelnetixTokenRepository.getPelnetixToken())
        val sanitizedFilename = fileName.sanitizeFileName()

        // The upload sends the token as a form field of the multipart body alongside the data and
        // file parts.
        val multiPart = MultiPartFormDataContent(
            formData {
                append("data", data)
                append("token", token)
                append("file", fileBytes, Headers.build {
                    append(HttpHeaders.ContentType, fileFormat)
                    // The file name sits inside a quoted Content-Disposition value, which is why
                    // the sanitized name is used instead of the raw one.
                    append(HttpHeaders.ContentDisposition, "filename=\"$sanitizedFilename\"")
                })
            }
        )

        val result = executeApiCall("Add case attachment") {
                getPelnetixApi().caseTaskAttachments.addCaseTaskAttachmentRequest(multiPart)
        }

        return result
    }

    override suspend fun addCaseComments(
        caObjectId: Long,
        commentText: String
    ): ApiResponse<CaObjectCommentsItemBase>{
        return executeApiCall("Add case comments") {
            getPelnetixApi().caseObjectComments.add(request = CaseObjectCommentsAddApiRequest(
                caObjectId = caObjectId,
                commentText = commentText
            ))
        }
    }

    override suspend fun addCaseTaskComments(
        caTaskId: Long,
        commentText: String
    ): ApiResponse<CaTaskCommentsItemBase>{
        return executeApiCall("Add case task comments") {
            getPelnetixApi().caseTaskComments.add(request = CaseTaskCommentsAddApiRequest(
                caTaskId = caTaskId,
                commentText = commentText
            ))
        }
    }

    override suspend fun createCase(request: CaseCreateApiRequest): ApiResponse<CaObjectItemBase> {
        return executeApiCall("Create case") {
            getPelnetixApi().case.create(request = request)
        }
    }

    override suspend fun deleteCaseAttachment(
        caRelDocId: Long
    ): BaseApiResponse {
        return executeBaseApiCall("Fetch case attachments") {
            getPelnetixApi().caseRelDocs.delete(request = CaseRelDocsDeleteApiRequest(
                    caRelDocId = caRelDocId
            ))
        }
    }

    override suspend fun downloadCaseAttachmentFile(
        caRelDocsId: Long
    ): ByteReadChannel? {
        // Any exception raised while requesting or reading the download is logged, and the caller
        // gets null instead of an exception.
        try {
            val response = getPelnetixApi().caseRelDocs.download(
                request = CaseRelDocsDownloadApiRequest(caRelDocsId = caRelDocsId)
            ).execute()

            // Only 200 counts as success, so any other status, including other 2xx codes, ends in
            // a null return.
            if (response.status != HttpStatusCode.OK) {
                errorLog("Download Attachment File has failed. Error Code = ${response.status}")
                throw ApiError(response.status.value, "Downloading Attachment File has failed with status code ${response.status.value}")
            }
            println("Download Attachments - ContentLength ${response.contentLength()} ")
            // The caller reads the file content from this channel.
            return response.body<ByteReadChannel>()
        }catch (e: Exception){
            errorLog("error Download Attachment File service from pelnetix", e)
        }
        return null
    }

    override suspend fun fetchBusinessCaseLabels(): ApiResponse<List<BusinessCaseLabelItemBase>> {
        return executeApiCall("Fetch business labels") {
            getPelnetixApi().businessCaseLabel.labelTree()
            }
    }

}
