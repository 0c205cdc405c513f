package com.welvavex.data.sync.cityworkssync

import com.welvavex.kmp.pelnetix.api.ApiResponse
import com.welvavex.kmp.pelnetix.api.models.pll.ViewDataUploadFilesResult

import io.ktor.client.request.forms.MultiPartFormDataContent

/**
 * Uploads a case task attachment through the Pelnetix Case Rel Docs API.
 */
internal suspend fun PelnetixService.addCaseTaskAttachmentRequest(
    multiPart: MultiPartFormDataContent,
): ApiResponse<List<ViewDataUploadFilesResult>> =
    pelnetixApi.caseRelDocs.addTaskRelDoc(multiPart)
