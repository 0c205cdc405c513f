/*
 * Wraps remote API calls that download an attachment file, list storerooms, fetch one storeroom's
 * stock and create an inspection. Each method gets a provider from getPelnetixApi(), sends one
 * request and checks the status before it returns the payload. The download and storeroom methods
 * log any exception and return null. So for those methods, a null result can mean either a failed
 * call or an empty value. createInspection logs the error and rethrows it.
 */
package com.welvavex.data.sync.cityworkssync

import androidx.compose.runtime.internal.StabilityInferred
import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.ApiResponse
import com.welvavex.kmp.pelnetix.api.models.CodeDesc
import com.welvavex.kmp.pelnetix.api.models.InspectionBase
import com.welvavex.kmp.pelnetix.api.models.inspection.CreateInspection
import com.welvavex.kmp.pelnetix.api.models.inspection.InspectionCreateFromCaseApiRequest
import com.welvavex.kmp.pelnetix.api.models.storeroom.StockApiRequest
import com.welvavex.kmp.pelnetix.api.models.storeroom.StoreroomsApiRequest
import com.welvavex.kmp.pelnetix.api.models.workorder.storeroom.StorermStock
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.warn
import io.ktor.client.call.body
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentLength
import io.ktor.utils.io.ByteReadChannel

@StabilityInferred(parameters = 0)
class PelnetixService : PelnetixServiceInterface, DbClient {

    override suspend fun downloadPelnetixAttachmentFile(
        attachmentId: Int,
        attachmentPath: String
    ): ByteReadChannel? {
        try {
            val provider = getPelnetixApi().getAttachments()
            // The id is sent as a JSON body next to the path; for example, attachmentId 42 gives
            // {"AttachmentId":42}.
            val response = provider.downloadAttachmentFile(attachmentPath, "{\"AttachmentId\":$attachmentId}")
                .execute()
            // Only HTTP 200 counts as success. Any other status throws ApiError, which the catch
            // below turns into null.
            if (response.status != HttpStatusCode.OK) {
                errorLog("Download Attachment File has failed. Error Code = ${response.status}")
                throw ApiError(
                    response.status.value,
                    "Downloading Attachment File has failed with status code ${response.status.value}"
                )
            }
            System.out.println("Download Attachments - ContentLength ${response.contentLength()} ")
            // The body comes back as a byte channel, so the caller reads the file contents from it
            // after this returns.
            return response.body<ByteReadChannel>()
        } catch (ex: Exception) {
            errorLog("error Download Attachment File service from pelnetix", ex)
            return null
        }
    }

    override suspend fun downloadStoreroomDetails(): List<CodeDesc>? {
        try {
            val provider = getPelnetixApi().getStoreroom()
            val request = StoreroomsApiRequest(exportDepartment = true, printMapDefinition = true)
            val response = provider.storerooms(request)
            // In these API responses status 0 means success; any other value throws ApiError with
            // the server's messages, and the catch then returns null.
            if (response.status != 0) {
                errorLog("Storeroom details Request has failed. Error Code = ${response.errorMessages}")
                throw ApiError(response.status, getErrorOrWarningMessages(response))
            }
            // A successful status with a null value is only warned about, and null is still
            // returned to the caller.
            if (response.value == null) {
                warn("Storeroom details Request returned null value. Warning: ${response.warningMessages}")
            }
            return response.value
        } catch (ex: Exception) {
            errorLog("Exception fetching Storeroom details from pelnetix", ex)
            return null
        }
    }

    override suspend fun downloadStockForStoreroom(storeroom: String): List<StorermStock>? {
        try {
            val provider = getPelnetixApi().getStoreroom()
            // The request carries just the storeroom code passed in by the caller.
            val request = StockApiRequest(storeroom = storeroom)
            val response = provider.stock(request)
            if (response.status != 0) {
                errorLog("Stock details Request has failed. Error Code = ${response.errorMessages}")
                throw ApiError(response.status, getErrorOrWarningMessages(response))
            }
            if (response.value == null) {
                warn("Stock details Request returned null value. Warning: ${response.warningMessages}")
            }
            return response.value
        } catch (ex: Exception) {
            errorLog("Exception fetching Storeroom details from pelnetix", ex)
            return null
        }
    }

    /**
     * Unlike the other methods, this returns the whole response, so callers can also read its
     * warning messages.
     */
    override suspend fun createInspection(inspection: CreateInspection): ApiResponse<InspectionBase>? {
        try {
            val provider = getPelnetixApi().getInspection()
            val result = provider.create(inspection)
            if (result.status != 0) {
                errorLog("Creating Inspection has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            if (result.value == null) {
                warn(
                    "Unable to create inspection returned with value null." +
                            " Warning: ${result.warningMessages}"
                )
            }
            return result
        } catch (ex: Throwable) {
            errorLog("error Creating Inspection service from pelnetix", ex)
            val failedResponse = ApiResponse<InspectionBase>()
            failedResponse.status = 1
            // Rethrowing means callers of createInspection receive the exception itself rather
            // than a null result.
            throw ex
        }
    }

}
