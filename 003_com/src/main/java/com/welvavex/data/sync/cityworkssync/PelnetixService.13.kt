/*
 * Sends labor-cost, inspection and comment requests to the Pelnetix API and unwraps each response
 * the same way. Each method gets the client from getPelnetixApi(), builds a request and sends it,
 * and treats a nonzero status as failure by throwing ApiError. A null value with a success status
 * becomes an empty collection after a warning. The two labor-cost methods catch every exception
 * and return an empty result, so there an empty result can mean either failure or no data. The
 * three fetch methods log and rethrow. No state is kept between calls, so they need no particular
 * order.
 */
package com.welvavex.data.sync.cityworkssync

import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.models.comments.CommentActivityType
import com.welvavex.kmp.pelnetix.api.models.comments.CommentRecord
import com.welvavex.kmp.pelnetix.api.models.comments.CommentsByIdsRequest
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.AddRequestLaborCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.RequestLaborCost
import com.welvavex.kmp.pelnetix.api.models.form.InspQuestion
import com.welvavex.kmp.pelnetix.api.models.form.InspectionAnswer
import com.welvavex.kmp.pelnetix.api.models.inspection.AnswersApiRequest
import com.welvavex.kmp.pelnetix.api.models.inspection.QuestionsApiRequest
import com.welvavex.kmp.pelnetix.api.models.laborcost.DeleteRequestCostsApiRequest
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.warn

class PelnetixService : PelnetixServiceInterface, DbClient {

    override suspend fun addRequestLaborCosts(addRequestLaborCost: AddRequestLaborCost): List<RequestLaborCost> {
        return try {
            val addRequestCostsResult = getPelnetixApi().getLaborCost()
                .addRequestCosts(addRequestLaborCost)
            // Only status 0 counts as success; any other value, such as 1 or -1, is treated as an
            // API failure.
            if (addRequestCostsResult.status != 0) {
                errorLog("Failed to update Service Request Labor costs. Error Code = ${addRequestCostsResult.errorMessages}")
                // This ApiError is caught by the catch block below, so it never reaches the
                // caller. It is logged a second time and ends as an empty list.
                throw ApiError(addRequestCostsResult.status, addRequestCostsResult.getErrorOrWarningMessages())
            }
            // With status 0 but no value, the caller gets an empty list, the same as when no costs
            // were added.
            addRequestCostsResult.value ?: run {
                warn("Failed to update Service Request Labor costs returned null value. Warning: ${addRequestCostsResult.warningMessages}")
                emptyList<RequestLaborCost>()
            }
        } catch (e: Exception) {
            // Every exception, including transport failures and the ApiError above, is swallowed
            // here.
            errorLog("Exception Updating Service Request Labor costs to pelnetix", e)
            emptyList()
        }
    }

    override suspend fun deleteRequestLaborCosts(laborCostIds: List<Int>): Map<Int, Boolean> {
        return try {
            val deleteRequestLaborCostsReq = DeleteRequestCostsApiRequest(
                laborCostIds = laborCostIds
            )

            val deleteRequestCostsResult = getPelnetixApi().getLaborCost()
                .deleteRequestCosts(deleteRequestLaborCostsReq)
            if (deleteRequestCostsResult.status != 0) {
                errorLog("Failed to delete Service Request Labor costs. Error Code = ${deleteRequestCostsResult.errorMessages}")
                throw ApiError(deleteRequestCostsResult.status, deleteRequestCostsResult.getErrorOrWarningMessages())
            }
            // When the value is null, the caller gets an empty map, so none of the requested
            // laborCostIds has an entry.
            deleteRequestCostsResult.value ?: run {
                warn("Failed to delete Service Request Labor costs returned null value. Warning: ${deleteRequestCostsResult.warningMessages}")
                emptyMap()
            }
        } catch (e: Exception) {
            // As with adding, failures never propagate, and the caller sees only an empty map.
            errorLog("Exception deleting Service Request Labor costs to pelnetix", e)
            emptyMap()
        }
    }

    override suspend fun fetchInspectionAnswers(inspectionIds: List<Int>): List<InspectionAnswer>? {
        return try {
            val answersResult = getPelnetixApi().getInspection()
                .answers(AnswersApiRequest(inspectionIds = inspectionIds))
            if (answersResult.status != 0) {
                errorLog("Fetching Inspection Answers Request has failed. Error Code = ${answersResult.errorMessages}")
                throw ApiError(answersResult.status, answersResult.getErrorOrWarningMessages())
            }
            // A null value is replaced with an empty list, so although the return type is
            // nullable, this method never returns null.
            answersResult.value ?: run {
                warn("Fetching Inspection Answers Request returned null value. Warning: ${answersResult.warningMessages}")
                emptyList()
            }
        } catch (e: Exception) {
            errorLog("Exception fetching Inspection Answers services from pelnetix", e)
            // Rethrowing lets the caller tell a failed fetch from an inspection list with no
            // answers.
            throw e
        }
    }

    override suspend fun fetchInspectionQuestions(inspectionIds: List<Int>): List<InspQuestion>? {
        return try {
            val questionsResult = getPelnetixApi().getInspection()
                .questions(QuestionsApiRequest(inspectionIds = inspectionIds))
            if (questionsResult.status != 0) {
                errorLog("Fetching Inspection Questions Request has failed. Error Code = ${questionsResult.errorMessages}")
                throw ApiError(questionsResult.status, questionsResult.getErrorOrWarningMessages())
            }
            // Same null handling as for answers: the declared nullable type is never actually
            // returned as null.
            questionsResult.value ?: run {
                warn("Fetching Inspection Questions Request returned null value. Warning: ${questionsResult.warningMessages}")
                emptyList()
            }
        } catch (e: Exception) {
            errorLog("Exception fetching Inspection Questions services from pelnetix", e)
            // The ApiError from a nonzero status and any transport exception both reach the caller
            // after logging.
            throw e
        }
    }

    override suspend fun fetchCommentsByIds(
        activityIds: List<String>?,
        activityType: CommentActivityType?,
        isPublic: Boolean?
    ): Map<String, List<CommentRecord>> {
        return try {
            // Inside apply, this is the Boolean result. The return below exits fetchCommentsByIds
            // itself, so activityIds of null or listOf() yield an empty map without any request.
            activityIds.isNullOrEmpty().apply {
                if (this) {
                    warn("Fetching Comments By Ids Request can't be performed with empty activityIds.")
                    return mapOf()
                }
            }
            val commentsResult = getPelnetixApi().getComments()
                .byActivityIds(CommentsByIdsRequest(activityIds = activityIds, activityType = activityType, isPublic = isPublic))
            if (commentsResult.status != 0) {
                errorLog(
                    "Fetching Comments By Ids Request has failed for activityIds - $activityIds" +
                            " and activityType - $activityType. Error Code = ${commentsResult.errorMessages}"
                )
                throw ApiError(commentsResult.status, commentsResult.getErrorOrWarningMessages())
            }
            commentsResult.value ?: run {
                warn("Fetching Comments By Ids Request returned null value. Warning: ${commentsResult.warningMessages}")
                mapOf()
            }
        } catch (e: Exception) {
            errorLog("Exception fetching Comments By Ids services from pelnetix", e)
            // Unlike the labor-cost methods, comment fetch failures propagate, and only the
            // empty-ids case returns an empty map early.
            throw e
        }
    }
}
