/*
 * Pushes comments marked ADDED, stored as a JSON list in each domain item's "cw_comments_json"
 * field, to the remote service. For case and case-task items, top-level comments are sent first
 * and each server-assigned id is recorded against the local temporary id. Replies are then
 * re-pointed at those server ids and sent, and replies whose parent failed are skipped. Comments
 * that succeed are updated in place to SYNCED with their server id, and the whole list is
 * re-encoded and written back to the work database. Inspection, service request and work order
 * comments are sent one call each against the item's externalid, and their stored JSON is not
 * rewritten.
 */
package com.welvavex.data.sync.cityworkssync

import com.welvavex.data.repository.domainitem.DomainItemDataHelper
import com.welvavex.di.Computed
import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.models.comments.CommentActivityType
import com.welvavex.kmp.pelnetix.api.models.pll.CaObjectCommentsItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.CaTaskCommentsItemBase
import com.welvavex.kmp.util.StringUtils
import com.welvavex.kmp.util.ValueUtils
import com.welvavex.kmp.util.errorLog
import com.welvavex.unity.api.model.CommentsJson
import com.welvavex.work.WorkDatabase
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import tables.DomainItem

class CommentsSync : CommentsSyncInterface, DbClient {
    companion object {
        private const val LOG_PREFIX = "CommentsSync"
    }
    /**
     * Resolved through the Computed delegate from the Koin scope with id "SESSION_SCOPE". It is
     * read only by the two persist methods below.
     */
    private val workDatabase: WorkDatabase by Computed { getKoin().getScope("SESSION_SCOPE").get<WorkDatabase>() }

    /**
     * For each item, pushes its ADDED case comments in two passes, parents then replies, and saves
     * the list back only if at least one push succeeded.
     */
    override suspend fun caseCommentsPush(
        pelnetixService: PelnetixServiceInterface,
        modifiedDomainItem: List<tables.DomainItem>
    ) {
        modifiedDomainItem.forEach { domainItem ->
            val caObjectId = ValueUtils.getLongOrDefault(
                DomainItemDataHelper.get(
                    domainItem,
                    "caObjectId"
                )
            )
            val comments =
                DomainItemDataHelper.get(domainItem, "cw_comments_json")
                    ?.toString()
            // An absent, empty or literal "[]" field skips the item. A string that is not a valid
            // comment list makes decodeFromString throw, which ends the loop for all remaining
            // items.
            if (!comments.isNullOrEmpty() && comments != "[]") {
                // The mutable list is a new list holding the same CommentsJson objects. The id and
                // status changes made in syncCaseComment therefore show up in this list when it is
                // persisted.
                val commentsJson = Json.decodeFromString(
                    ListSerializer(CommentsJson.serializer()),
                    comments
                ).toMutableList()
                // Status is compared as text against the enum's toString, so the stored value must
                // match that spelling exactly.
                val addedComments = commentsJson.filter {
                    it.commentStatus == CommentsStatus.ADDED.toString()
                }
                if (addedComments.isNotEmpty()) {
                    // A comment counts as a reply only by having a non-null parentCommentId. A
                    // reply to an already SYNCED parent still lands in childComments.
                    val parentComments = addedComments.filter { it.parentCommentId == null }
                    val childComments = addedComments.filter { it.parentCommentId != null }
                    // Maps local temporary comment ids to the ids assigned by the server
                    val idMapping = mutableMapOf<Long, Long>()
                    var hasChanges = false
                    // Temporary ids of parents whose push failed, used to hold back their replies
                    // in this run.
                    val failedParentIds = mutableSetOf<Long>()
                    parentComments.forEach { comment ->
                        val oldTempId = comment.commentId
                        val success =
                            syncCaseComment(
                                pelnetixService,
                                ValueUtils.getLongOrDefault(caObjectId),
                                comment,
                                idMapping
                            )
                        if (success) {
                            hasChanges = true
                        } else {
                            // A failed parent with a null commentId is not recorded, so its
                            // replies are not held back.
                            oldTempId?.let { failedParentIds.add(it) }
                        }
                    }
                    // Replies are pushed after their parents so they can point at the server ids
                    childComments.forEach { comment ->
                        val oldParentId = comment.parentCommentId
                        // Example: parent 101 fails, so a reply with parentCommentId 101 is
                        // skipped and stays ADDED in the stored JSON.
                        if (oldParentId != null && oldParentId in failedParentIds) {
                            errorLog(
                                LOG_PREFIX,
                                "Skipping reply - parent comment failed to sync"
                            )
                            return@forEach
                        }
                        // Example: parent 101 was assigned 9001, so a reply's parentCommentId 101
                        // becomes 9001 before sending. A parent id missing from the map, such as
                        // one synced in an earlier run, is sent unchanged.
                        oldParentId?.let { parentId ->
                            if (idMapping.containsKey(parentId)) {
                                comment.parentCommentId = idMapping[parentId]
                            }
                        }
                        // A failed reply is not added to failedParentIds, so it has no effect on
                        // other replies.
                        val success = syncCaseComment(pelnetixService, caObjectId, comment, idMapping)
                        if (success) {
                            hasChanges = true
                        }
                    }
                    // Failed comments keep status ADDED in the written JSON. When nothing
                    // succeeded, the stored field is left untouched.
                    if (hasChanges) {
                        persistCaseComments(domainItem, commentsJson)
                    }
                }
            }
        }
    }

    /**
     * Same two-pass flow as caseCommentsPush, keyed by the item's caTaskId and sent through
     * addCaseTaskComments, which takes no public flag.
     */
    override suspend fun caseTaskCommentsPush(
        pelnetixService: PelnetixServiceInterface,
        modifiedDomainItem: List<tables.DomainItem>
    ) {
        modifiedDomainItem.forEach { domainItem ->
            val caTaskId = ValueUtils.getLongOrDefault(
                DomainItemDataHelper.get(
                    domainItem,
                    "caTaskId"
                )
            )
            val comments =
                DomainItemDataHelper.get(domainItem, "cw_comments_json")
                    ?.toString()
            if (!comments.isNullOrEmpty() && comments != "[]") {
                val commentsJson = Json.decodeFromString(
                    ListSerializer(CommentsJson.serializer()),
                    comments
                ).toMutableList()
                val addedComments = commentsJson.filter {
                    it.commentStatus == CommentsStatus.ADDED.toString()
                }
                if (addedComments.isNotEmpty()) {
                    val parentComments = addedComments.filter { it.parentCommentId == null }
                    val childComments = addedComments.filter { it.parentCommentId != null }
                    // Maps local temporary comment ids to the ids assigned by the server
                    val idMapping = mutableMapOf<Long, Long>()
                    var hasChanges = false
                    val failedParentIds = mutableSetOf<Long>()
                    parentComments.forEach { comment ->
                        val oldTempId = comment.commentId
                        val success =
                            syncCaseTaskComment(pelnetixService, caTaskId, comment, idMapping)
                        if (success) {
                            hasChanges = true
                        } else {
                            oldTempId?.let { failedParentIds.add(it) }
                        }
                    }
                    // Replies are pushed after their parents so they can point at the server ids
                    childComments.forEach { comment ->
                        val oldParentId = comment.parentCommentId
                        if (oldParentId != null && oldParentId in failedParentIds) {
                            errorLog(
                                LOG_PREFIX,
                                "Skipping reply - parent comment failed to sync"
                            )
                            return@forEach
                        }
                        oldParentId?.let { parentId ->
                            if (idMapping.containsKey(parentId)) {
                                comment.parentCommentId = idMapping[parentId]
                            }
                        }
                        val success =
                            syncCaseTaskComment(pelnetixService, caTaskId, comment, idMapping)
                        if (success) {
                            hasChanges = true
                        }
                    }
                    if (hasChanges) {
                        persistCaseTaskComments(domainItem, commentsJson)
                    }
                }
            }
        }
    }

    /**
     * Sends each ADDED comment as an Inspection activity. The call's result is not inspected, and
     * neither the comment statuses nor the stored JSON are changed here.
     */
    override suspend fun inspectionCommentsPush(
        pelnetixService: PelnetixServiceInterface,
        modifiedDomainItem: List<tables.DomainItem>
    ) {
        modifiedDomainItem.forEach { domainItem ->
            val comments =
                DomainItemDataHelper.get(domainItem, "cw_comments_json")
                    ?.toString()
            if (!comments.isNullOrEmpty() && comments != "[]") {
                val commentsJson = Json.decodeFromString(
                    ListSerializer(CommentsJson.serializer()),
                    comments
                )
                commentsJson.filter {
                    it.commentStatus.equals(CommentsStatus.ADDED.toString())
                }.forEach {
                    // The item's externalid is passed twice, once as text and once as an Int. A
                    // null externalid passes null for both.
                    pelnetixService.addComments(
                        domainItem.externalid?.toString(),
                        domainItem.externalid?.toInt(),
                        CommentActivityType.Inspection,
                        it.comment
                    )
                }
            }
        }
    }

    /**
     * Same as inspectionCommentsPush but tags each comment as a Request activity.
     */
    override suspend fun serviceRequestCommentsPush(
        pelnetixService: PelnetixServiceInterface,
        modifiedDomainItem: List<tables.DomainItem>
    ) {
        modifiedDomainItem.forEach { domainItem ->
            val comments =
                DomainItemDataHelper.get(domainItem, "cw_comments_json")
                    ?.toString()
            if (!comments.isNullOrEmpty() && comments != "[]") {
                val commentsJson = Json.decodeFromString(
                    ListSerializer(CommentsJson.serializer()),
                    comments
                )
                commentsJson.filter {
                    it.commentStatus.equals(CommentsStatus.ADDED.toString())
                }.forEach {
                    pelnetixService.addComments(
                        domainItem.externalid?.toString(),
                        domainItem.externalid?.toInt(),
                        CommentActivityType.Request,
                        it.comment
                    )
                }
            }
        }
    }

    /**
     * Same as inspectionCommentsPush but tags each comment as a WorkOrder activity.
     */
    override suspend fun workOrderCommentsPush(
        pelnetixService: PelnetixServiceInterface,
        modifiedDomainItem: List<tables.DomainItem>
    ) {
        modifiedDomainItem.forEach { domainItem ->
            val comments =
                DomainItemDataHelper.get(domainItem, "cw_comments_json")
                    ?.toString()
            if (!comments.isNullOrEmpty() && comments != "[]") {
                val commentsJson = Json.decodeFromString(
                    ListSerializer(CommentsJson.serializer()),
                    comments
                )
                commentsJson.filter {
                    it.commentStatus.equals(CommentsStatus.ADDED.toString())
                }.forEach {
                    pelnetixService.addComments(
                        domainItem.externalid?.toString(),
                        domainItem.externalid?.toInt(),
                        CommentActivityType.WorkOrder,
                        it.comment
                    )
                }
            }
        }
    }

    /**
     * Re-encodes the full list, synced and unsynced comments alike, so entries that did not change
     * are written back as well.
     */
    private fun persistCaseComments(
        domainItem: tables.DomainItem,
        commentsJson: List<CommentsJson>
    ) {
        val updatedCommentsJson =
            Json.encodeToString(ListSerializer(CommentsJson.serializer()), commentsJson)
        // The field is set on a copy of the item, which is then handed to updateOrInsert.
        val updatedDomainItem = domainItem.copy()
        DomainItemDataHelper.set(
            updatedDomainItem,
            "cw_comments_json",
            updatedCommentsJson
        )
        workDatabase.domainItemQueries.updateOrInsert(updatedDomainItem)
    }

    /**
     * Identical to persistCaseComments, used for case-task items.
     */
    private fun persistCaseTaskComments(
        domainItem: tables.DomainItem,
        commentsJson: List<CommentsJson>
    ) {
        val updatedCommentsJson =
            Json.encodeToString(ListSerializer(CommentsJson.serializer()), commentsJson)
        val updatedDomainItem = domainItem.copy()
        DomainItemDataHelper.set(
            updatedDomainItem,
            "cw_comments_json",
            updatedCommentsJson
        )
        workDatabase.domainItemQueries.updateOrInsert(updatedDomainItem)
    }

    /**
     * Returns true only when the response status is 0, its value is non-null and that value
     * carries a caObjectCommentId. Only in that case are the comment's id, status and the id
     * mapping updated.
     */
    private suspend fun syncCaseComment(
        pelnetixService: PelnetixServiceInterface,
        caObjectId: Long,
        comment: CommentsJson,
        idMapping: MutableMap<Long, Long>
    ): Boolean {
        val oldTempId = comment.commentId
        // A null comment text goes through StringUtils.getStringOrDefault, and a null isPublic is
        // sent as false. parentCommentId is sent as it stands, already remapped by the caller for
        // replies.
        val response = pelnetixService.addCaseComments(
            caObjectId,
            StringUtils.getStringOrDefault(comment.comment),
            comment.parentCommentId,
            comment.isPublic ?: false
        )
        // A status-0 response whose value lacks an id returns false without writing a log entry.
        if (response.status == 0 && response.value != null) {
            val realCommentId = (response.value as CaObjectCommentsItemBase?)?.caObjectCommentId
            if (realCommentId != null) {
                comment.commentId = realCommentId
                comment.commentStatus = CommentsStatus.SYNCED.toString()
                // With no temporary id there is nothing to map, so replies can't be redirected to
                // this comment's server id.
                oldTempId?.let { idMapping[it] = realCommentId }
                return true
            }
        } else {
            errorLog(LOG_PREFIX, "Failed to sync comment: ${comment.comment}")
        }
        return false
    }

    /**
     * Task counterpart of syncCaseComment. It reads caTaskCommentId from a CaTaskCommentsItemBase
     * response and follows the same success rules.
     */
    private suspend fun syncCaseTaskComment(
        pelnetixService: PelnetixServiceInterface,
        caTaskId: Long,
        comment: CommentsJson,
        idMapping: MutableMap<Long, Long>
    ): Boolean {
        val oldTempId = comment.commentId
        val response = pelnetixService.addCaseTaskComments(
            caTaskId,
            StringUtils.getStringOrDefault(comment.comment),
            comment.parentCommentId
        )
        // Status 0 with a non-null value is the only case treated as a possible success. Any other
        // response is logged with the comment text.
        if (response.status == 0 && response.value != null) {
            val realCommentId =
                (response.value as CaTaskCommentsItemBase?)?.caTaskCommentId
            if (realCommentId != null) {
                comment.commentId = realCommentId
                comment.commentStatus = CommentsStatus.SYNCED.toString()
                // Records temporary id to server id, so that caseTaskCommentsPush can re-point
                // replies to this comment.
                oldTempId?.let { idMapping[it] = realCommentId }
                return true
            }
        } else {
            errorLog(LOG_PREFIX, "Failed to sync case task comment: ${comment.comment}")
        }
        return false
    }
}
