package com.welvavex.data.sync.cityworkssync

import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.models.ActivityLink
import com.welvavex.kmp.pelnetix.api.models.ActivityLinkActivityType
import com.welvavex.kmp.pelnetix.api.models.activitylink.ByActivitySidsApiRequest
import com.welvavex.kmp.pelnetix.api.models.comments.AddCommentsRequest
import com.welvavex.kmp.pelnetix.api.models.comments.CommentActivityType
import com.welvavex.kmp.pelnetix.api.models.comments.CommentRecord
import com.welvavex.kmp.pelnetix.api.models.comments.CommentsByIdsRequest
import com.welvavex.kmp.pelnetix.api.models.query.SavedQueriesApiRequest
import com.welvavex.kmp.pelnetix.api.models.query.SavedQuery
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.warn

/**
 * Suspending Pelnetix calls that fetch and add comments, activity links and saved queries,
 * logging failures as they occur.
 */
class PelnetixService(
): PelnetixServiceInterface, DbClient {


    override suspend fun fetchCommentsByIds(
        activityIds: List<String>?,
        activityType: CommentActivityType?,
        isPublic: Boolean?
    ): Map<String, List<CommentRecord>>? {
        // A null or empty id list returns an empty map without calling the API.
        if (activityIds.isNullOrEmpty()) {
            warn("Fetching Comments By Ids Request can't be performed with empty activityIds.")
            return emptyMap()
        }

        return try {
            val result = pelnetixApi.comments.byActivityIds(
                CommentsByIdsRequest(
                    activityIds = activityIds,
                    type = activityType,
                    public = isPublic
                )
            )
            // Any status other than 0 counts as failure, even if a value came back.
            if (result.status != 0) {
                errorLog("Fetching Comments By Ids Request has failed for activityIds - $activityIds and activityType - $activityType. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            // A successful call with a null value yields an empty map plus a warning, so a
            // non-null result does not prove the call succeeded.
            result.value ?: emptyMap<String, List<CommentRecord>>().also {
                warn("Fetching Comments By Ids Request returned null value. Warning: ${result.warningMessages}")
            }
        } catch (e: Exception) {
            // The exception is logged and rethrown unchanged, so a non-zero status reaches the
            // caller as ApiError after being logged twice.
            errorLog("Exception fetching Comments By Ids services from pelnetix", e)
            throw e
        }
    }

    override suspend fun addComments(
        activityId: String?,
        activitySid: Int?,
        activityType: CommentActivityType?,
        comments: String?,
        isPublic: Boolean?
    ): CommentRecord? {
        try {
            val result = pelnetixApi.comments.add(
                AddCommentsRequest(
                    activityId = activityId,
                    activitySid = activitySid,
                    type = activityType,
                    comment = comments,
                    public = isPublic
                )
            )
            if (result.status != 0) {
                errorLog(
                    "Add Comments Request has failed. Error Code = ${result.errorMessages}"
                )
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            return result.value ?: CommentRecord().also {
                warn("Add Comments Request returned null value. Warning: ${result.warningMessages}")
            }
        } catch (e: Exception) {
            errorLog("Exception Adding Comments services from pelnetix", e)
            // Every failure, including the ApiError thrown above for a non-zero status, ends here,
            // so callers get an empty CommentRecord rather than an exception.
            return CommentRecord()
        }

    }

    override suspend fun addActivityLinks(activityLink: ActivityLink): ActivityLink? {
        try {

            val result = pelnetixApi.activityLink.add(
                activityLink
            )
            if (result.status != 0) {
                errorLog(
                    "Add  ActivityLinks Request has failed for activitySids - ${activityLink.sourceSid} and activityType - ${activityLink.linkType} . Error Code = ${result.errorMessages}"
                )
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            // A null value on success becomes a default ActivityLink rather than null.
            return result.value ?: ActivityLink().also {
                warn("Fetching ActivityLinks Request returned null value. Warning: ${result.warningMessages}")
            }
        } catch (e: Exception) {
            errorLog("Exception fetching ActivityLinks services from pelnetix", e)
            throw e
        }
    }

    override suspend fun fetchActivityLinks(
        activitySids: List<String>,
        activityType: ActivityLinkActivityType,
    ): List<ActivityLink>? {
        return try {
            // Each sid is parsed with toInt, so a non-numeric or out-of-range sid throws
            // NumberFormatException before any request is sent; the catch below logs it and
            // rethrows it.
            val result = pelnetixApi.activityLink.byActivitySids(
                ByActivitySidsApiRequest(
                    activitySids = activitySids.map { it.toInt() },
                    type = activityType
                )
            )
            if (result.status != 0) {
                errorLog(
                    "Fetching ActivityLinks Request has failed for activitySids - $activitySids and activityType - $activityType . Error Code = ${result.errorMessages}"
                )
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            result.value ?: listOf<ActivityLink>().also {
                warn("Fetching ActivityLinks Request returned null value. Warning: ${result.warningMessages}")
            }
        } catch (e: Exception) {
            errorLog("Exception fetching ActivityLinks services from pelnetix", e)
            throw e
        }
    }

    override suspend fun savedQueries(createdOnly: Boolean, includeQuery: Boolean): List<SavedQuery>? {
        try {
            // viewableInMobile is always true, so only queries viewable in mobile are requested.
            val result = pelnetixApi.query.savedQueries(
                SavedQueriesApiRequest(
                    includeQuery = includeQuery,
                    createdOnly = createdOnly,
                    viewableInMobile = true
                )
            )
            if (result.status != 0) {
                errorLog("Fetching Saved Queries Request has failed. Error Code = ${result.message}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            return result.value ?: emptyList<SavedQuery>().also {
                warn("Fetching Saved Queries Request returned null value. Warning: ${result.warningMessages}")
            }
        } catch (e: Exception) {
            errorLog("Exception fetching Saved Queries services from pelnetix", e)
            // Failures, including a non-zero status, are swallowed here and returned as an empty
            // list, so callers cannot tell an error from having no saved queries.
            return emptyList()
        }
    }
}
