/*
 * Wraps three remote calls (adding a comment, adding an activity link and fetching activity links
 * by sids), each reached through getPelnetixApi(). Every method builds a request and treats a
 * nonzero status as failure, turning it into ApiError. When a successful response has a null
 * value, it logs a warning and returns an empty default. Failure handling differs: addComments
 * swallows every exception and returns an empty CommentRecord, while the two link methods log and
 * rethrow.
 */
package com.welvavex.data.sync.cityworkssync

import androidx.compose.runtime.internal.StabilityInferred
import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.ApiResponse
import com.welvavex.kmp.pelnetix.api.models.ActivityLink
import com.welvavex.kmp.pelnetix.api.models.ActivityLinkActivityType
import com.welvavex.kmp.pelnetix.api.models.activitylink.ByActivityIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.activitylink.ByActivitySidsApiRequest
import com.welvavex.kmp.pelnetix.api.models.activitylink.LinkToRemove
import com.welvavex.kmp.pelnetix.api.models.comments.AddCommentsRequest
import com.welvavex.kmp.pelnetix.api.models.comments.AddCommentsResponse
import com.welvavex.kmp.pelnetix.api.models.comments.CommentActivityType
import com.welvavex.kmp.pelnetix.api.models.comments.CommentRecord
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.warn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@StabilityInferred(parameters = 0)
class PelnetixService : PelnetixServiceInterface, DbClient {

    /**
     * Never throws, because the catch below also catches the ApiError raised here. Callers get an
     * empty CommentRecord both on failure and when the server returns no value.
     */
    override suspend fun addComments(activityId: String?, activitySid: Int?, activityType: CommentActivityType?, comments: String?, isPublic: Boolean?) : CommentRecord {
        try {
            val addCommentsApi = getPelnetixApi().comments
            val addCommentsRequest = AddCommentsRequest(activityId,activitySid,activityType,comments,isPublic)
            val addCommentsResponse: AddCommentsResponse = addCommentsApi.add(addCommentsRequest)
            // Only status 0 counts as success. Any other value, such as 1, raises ApiError
            // carrying that status and the text from getErrorOrWarningMessages.
            if (addCommentsResponse.status != 0) {
                errorLog("Add Comments Request has failed. Error Code = ${addCommentsResponse.errorMessages}")
                throw ApiError(addCommentsResponse.status,getErrorOrWarningMessages(addCommentsResponse))
            } else if (addCommentsResponse.value == null) {
                warn("Add Comments Request returned null value. Warning: ${addCommentsResponse.warningMessages}")
            }
            return addCommentsResponse.value ?: CommentRecord()
        } catch (e: Exception) {
            // The ApiError thrown above also lands here, so a failed status is logged twice before
            // the empty record is returned.
            errorLog("Exception Adding Comments services from pelnetix", e)
            return CommentRecord()
        }
    }

    /**
     * Failures propagate to the caller. Both ApiError for a nonzero status and any exception from
     * the call are logged, then rethrown.
     */
    override suspend fun addActivityLinks(activityLink: ActivityLink): ActivityLink {
        try {
            val addActivityLinkApi = getPelnetixApi().activityLink
            val addActivityLinkResponse: ApiResponse<ActivityLink> = addActivityLinkApi.add(activityLink)
            if (addActivityLinkResponse.status != 0) {
                errorLog("Add  ActivityLinks Request has failed for activitySids - ${activityLink.sourceSid} and activityType - ${activityLink.linkType} . Error Code = ${addActivityLinkResponse.errorMessages}")
                throw ApiError(addActivityLinkResponse.status,getErrorOrWarningMessages(addActivityLinkResponse))
            } else if (addActivityLinkResponse.value == null) {
                warn("Fetching ActivityLinks Request returned null value. Warning: ${addActivityLinkResponse.warningMessages}")
            }
            // A successful response with a null value yields a default ActivityLink, so the caller
            // never receives null.
            return addActivityLinkResponse.value ?: ActivityLink()
        } catch (e: Exception) {
            errorLog("Exception fetching ActivityLinks services from pelnetix", e)
            throw e;
        }
    }

    override suspend fun fetchActivityLinks(activitySids: List<String>,activityType : ActivityLinkActivityType) : List<ActivityLink> {
        try {
            val activityLinksApi = getPelnetixApi().activityLink
            // toInt throws NumberFormatException on a non-numeric sid such as "12a". That happens
            // before any request is sent, and the catch below logs and rethrows it.
            val intSids = activitySids.map { it.toInt() }
            val activityLinksRequest = ByActivitySidsApiRequest(intSids, activityType)
            val activityLinksResponse: ApiResponse<List<ActivityLink>> = activityLinksApi.byActivitySids(activityLinksRequest)
            if (activityLinksResponse.status != 0) {
                errorLog("Fetching ActivityLinks Request has failed for activitySids - $activitySids and activityType - $activityType . Error Code = ${activityLinksResponse.errorMessages}")
                throw ApiError(activityLinksResponse.status,getErrorOrWarningMessages(activityLinksResponse))
            } else if (activityLinksResponse.value == null) {
                warn("Fetching ActivityLinks Request returned null value. Warning: ${activityLinksResponse.warningMessages}")
            }
            // An empty list here means status 0 with a null value; an empty sid list still sends a
            // request.
            return activityLinksResponse.value ?: emptyList()
        } catch (e: Exception) {
            errorLog("Exception fetching ActivityLinks services from pelnetix", e)
            throw e
        }
    }

}
