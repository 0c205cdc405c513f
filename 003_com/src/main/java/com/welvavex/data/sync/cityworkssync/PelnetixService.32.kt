/*
 * Sends case operations to the remote API: adding a comment to a case task, creating a case and
 * deleting a document linked to a case. Each method builds a request object where it needs one and
 * passes a lambda to a shared wrapper, which returns the API result to the caller. The two methods
 * that return an item use the typed ApiResponse wrapper. Deletion uses the base wrapper, so its
 * result carries no typed item.
 */
package com.welvavex.data.sync.cityworkssync

import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.ApiResponse
import com.welvavex.kmp.pelnetix.api.BaseApiResponse
import com.welvavex.kmp.pelnetix.api.models.pll.CaObjectItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.CaTaskCommentsItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.CaViolationsItem
import com.welvavex.kmp.pelnetix.api.models.pll.case_.CaseCreateApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.case_.CaseCreateChildApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.case_.CaseCreateFromWorkOrderApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.caseobject.CaseObjectCreateCaseFromServiceRequestApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casereldocs.CaseRelDocsDeleteApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casetaskcomments.CaseTaskCommentsAddApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.caseviolations.CaseViolationsAddApiRequest

/**
 * Each call wraps its request in executeApiCall or executeBaseApiCall with a text label.
 * getPelnetixApi() runs inside that block on every request, so no API instance is held by this
 * class.
 */
class PelnetixService : PelnetixServiceInterface, DbClient {

    /**
     * The three arguments go into the request in this order, and parentCommentId is passed on as
     * given, null included.
     */
    override suspend fun addCaseTaskComments(
        caTaskId: Long,
        commentText: String,
        parentCommentId: Long?
    ): ApiResponse<CaTaskCommentsItemBase> = executeApiCall("Add case task comments") {
        val request = CaseTaskCommentsAddApiRequest(caTaskId, commentText, parentCommentId)
        getPelnetixApi().caseTaskComments.add(request)
    }

    /**
     * The caller builds the whole request, and it is forwarded unchanged.
     */
    override suspend fun createCase(request: CaseCreateApiRequest): ApiResponse<CaObjectItemBase> = executeApiCall("Create case") {
        getPelnetixApi().case.create(request)
    }

    /**
     * This method uses executeBaseApiCall rather than executeApiCall, so only the base response
     * comes back.
     */
    override suspend fun deleteCaseAttachment(caRelDocId: Long): BaseApiResponse = executeBaseApiCall("Fetch case attachments") {
        val request = CaseRelDocsDeleteApiRequest(caRelDocId)
        getPelnetixApi().caseRelDocs.delete(request)
    }
}
