/*
 * Wraps the remote case API behind PelnetixServiceInterface and declares no fields of its own.
 * Each method starts from getPelnetixApi(), picks one sub-API and sends one request. One method
 * downloads a single attachment and reports any failure as null. The five fetch methods each build
 * a request object, four of them from a list of ids, and pass it with a descriptive label to
 * executeApiCall, which decides the ApiResponse they return.
 */
package com.welvavex.data.sync.cityworkssync

import androidx.compose.runtime.internal.StabilityInferred
import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.ApiResponse
import com.welvavex.kmp.pelnetix.api.models.pll.BusinessCaseLabelItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.BusinessCaseLabelTreeApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.CaAddressItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.CaCorrectionsItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.CaseCommentRecord
import com.welvavex.kmp.pelnetix.api.models.pll.ViewDataUploadFilesResult
import com.welvavex.kmp.pelnetix.api.models.pll.caseaddress.CaseAddressByCaObjectIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casecorrections.CaseCorrectionsByCaTaskIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casereldocs.CaseRelDocsByCaObjectIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casereldocs.CaseRelDocsDownloadCaRelDocsApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casetaskcomments.CaseObjectCommentsByCaObjectIdsApiRequest
import com.welvavex.kmp.util.errorLog
import io.ktor.client.call.body
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentLength
import io.ktor.utils.io.ByteReadChannel

@StabilityInferred(parameters = 0)
class PelnetixService : PelnetixServiceInterface, DbClient {

    /**
     * Downloads the attachment file with the given id. Returns null when the
     * download fails for any reason.
     */
    override suspend fun downloadCaseAttachmentFile(caRelDocsId: Long): ByteReadChannel? {
        return try {
            // Any exception from here on, including a failure while building or sending the
            // request, ends in the catch below and gives null.
            val caseRelDocs = getPelnetixApi().getCaseRelDocs()
            val response =
                caseRelDocs.downloadCaRelDocs(
                    CaseRelDocsDownloadCaRelDocsApiRequest(
                        caRelDocsId,
                        false
                    )
                ).execute()
            // Only status 200 counts as success; every other status, including any other 2xx code,
            // takes the error branch.
            if (response.status == HttpStatusCode.OK) {
                val successResponse = response
                // contentLength() comes from the Content-Length header, so it prints null when the
                // server omits that header.
                println("Download Attachments - ContentLength ${successResponse.contentLength()} ")
                // Returns the body as a channel rather than reading it fully; the caller consumes
                // the bytes afterwards.
                return successResponse.body<ByteReadChannel>()
            } else {
                errorLog("Download Attachment File has failed. Error Code = ${response.status}")
                // This ApiError is caught by the handler just below, so its status code only
                // reaches the log and the caller still sees null.
                throw ApiError(
                    response.status.value,
                    "Downloading Attachment File has failed with status code ${response.status.value}"
                )
            }
        } catch (ex: Exception) {
            errorLog("error Download Attachment File service from pelnetix", ex)
            null
        }
    }

    /**
     * Unlike the other fetches, this one takes no ids and always requests the whole label tree.
     */
    override suspend fun fetchBusinessCaseLabels(): ApiResponse<List<BusinessCaseLabelItemBase>> =
        executeApiCall("Fetch business labels") {
            getPelnetixApi().getBusinessCaseLabel().labelTree(
                BusinessCaseLabelTreeApiRequest(false)
            )
        }

    /**
     * The id list goes into the request unchanged, with no filtering or deduplication here.
     */
    override suspend fun fetchCaseAttachments(caObjectIds: List<Long>): ApiResponse<List<ViewDataUploadFilesResult>> =
        executeApiCall("Fetch case attachments") {
            getPelnetixApi().getCaseRelDocs().byCaObjectIds(
                CaseRelDocsByCaObjectIdsApiRequest(caObjectIds)
            )
        }

    override suspend fun fetchCaseAddress(caObjectIds: List<Long>): ApiResponse<List<CaAddressItemBase>> =
        executeApiCall("Fetch case address") {
            getPelnetixApi().getCaseAddress().byCaObjectIds(
                CaseAddressByCaObjectIdsApiRequest(caObjectIds)
            )
        }

    override suspend fun fetchCaseComments(caObjectIds: List<Long>): ApiResponse<List<CaseCommentRecord>> =
        executeApiCall("Fetch case comments") {
            getPelnetixApi().getCaseObjectComments().byCaObjectIds(
                CaseObjectCommentsByCaObjectIdsApiRequest(caObjectIds)
            )
        }

    /**
     * The request is keyed by task ids, while the other list fetches are keyed by case object ids.
     */
    override suspend fun fetchCaseCorrections(caTaskIds: List<Long>): ApiResponse<List<CaCorrectionsItemBase>> =
        executeApiCall("Fetch Case Corrections") {
            getPelnetixApi().getCaseCorrections().byCaTaskIds(
                CaseCorrectionsByCaTaskIdsApiRequest(caTaskIds)
            )
        }

}
