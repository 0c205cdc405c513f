/*
 * Pushes locally added comments for cases, case tasks, inspections, work orders and service
 * requests to a remote service. Every method walks the modified items in list order, reads the
 * JSON array stored on each item, decodes it into CommentsJson entries, keeps those whose status
 * matches ADDED, and awaits one service call per kept entry. The case and case-task methods send a
 * Long id, while the other three share addComments and differ only in activity type. An exception
 * from decoding or from a service call leaves the method at once, so later items are not pushed.
 */
package com.welvavex.data.sync.cityworkssync

import com.welvavex.data.repository.domainitem.DomainItemDataHelper
import com.welvavex.data.repository.domainitem.DomainItemDataHelper.Companion.get
import com.welvavex.kmp.pelnetix.api.models.comments.CommentActivityType
import com.welvavex.unity.api.model.CommentsJson
import tables.DomainItem
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Sends each comment marked ADDED in an item's "cw_comments_json" field through pelnetixService,
 * one awaited call per comment, in list order.
 */
class CommentsSync : CommentsSyncInterface {
    /**
     * Case comments go to addCaseComments, keyed by the item's external id as a Long.
     */
    override suspend fun caseCommentsPush(
        pelnetixService: PelnetixServiceInterface,
        modifiedDomainItem: List<DomainItem>
    ) {
        // Items run one after another; each suspend call finishes before the next comment or item
        // starts.
        modifiedDomainItem.forEach { domainItem ->
            val comments: String? =
                domainItem.get("cw_comments_json")
                    ?.toString()
            // Null, empty or exactly "[]" fields skip decoding, while a value such as "[ ]" still
            // decodes to an empty list and sends nothing.
            if (comments?.isNotEmpty() == true && comments != "[]") {
                // With the default Json configuration, malformed text or keys that CommentsJson
                // does not declare throw here.
                val commentsJson =
                    Json.decodeFromString(ListSerializer(CommentsJson.serializer()), comments)
                // Status must equal the text of CommentsStatus.ADDED.toString(); entries with any
                // other status stay local.
                commentsJson.filter { it.commentStatus.equals(CommentsStatus.ADDED.toString()) }
                    .forEach { commentJson ->
                        val externalId = domainItem.externalid?.toLong() ?: 0
                        // A null externalid becomes 0, so the comment is still sent under id 0; if
                        // comment is null, toString() sends the text "null".
                        pelnetixService.addCaseComments(
                            externalId,
                            commentJson.comment.toString()
                        )
                    }
            }
        }
    }

    /**
     * Same flow as caseCommentsPush, but each comment goes to addCaseTaskComments.
     */
    override suspend fun caseTaskCommentsPush(
        pelnetixService: PelnetixServiceInterface,
        modifiedDomainItem: List<DomainItem>
    ) {
        modifiedDomainItem.forEach { domainItem ->
            val comments: String? =
                domainItem.get("cw_comments_json")
                    ?.toString()
            if (comments?.isNotEmpty() == true && comments != "[]") {
                val commentsJson = Json.decodeFromString(ListSerializer(CommentsJson.serializer()), comments)
                commentsJson.filter { it.commentStatus.equals(CommentsStatus.ADDED.toString()) }
                    .forEach { commentJson ->
                        val externalId = domainItem.externalid?.toLong() ?: 0
                        // The id falls back to 0 in the same way as for case comments.
                        pelnetixService.addCaseTaskComments(
                            externalId,
                            commentJson.comment.toString()
                        )
                    }
            }
        }
    }

    /**
     * Inspection comments go through the shared addComments call, which takes the id in both
     * String and Int form.
     */
    override suspend fun inspectionCommentsPush(
        pelnetixService: PelnetixServiceInterface,
        modifiedDomainItem: List<DomainItem>
    ) {
        modifiedDomainItem.forEach { domainItem ->
            val comments: String? =
                domainItem.get("cw_comments_json")
                    ?.toString()
            if (comments?.isNotEmpty() == true && comments != "[]") {
                val commentsJson =
                    Json.decodeFromString(ListSerializer(CommentsJson.serializer()), comments)
                // Only ADDED entries are kept here too, by the same string comparison.
                commentsJson.filter {
                    it.commentStatus.equals(
                        CommentsStatus.ADDED.toString()
                    )
                }
                    .forEach { commentJson ->
                        pelnetixService.addComments(
                            comments = commentJson.comment,
                            activityId = domainItem.externalid?.toString(),
                            activitySid = domainItem.externalid?.toInt(),
                            activityType = CommentActivityType.Inspection
                        )
                    }
            }
        }
    }

    /**
     * Same as inspectionCommentsPush, with activity type WorkOrder.
     */
    override suspend fun workOrderCommentsPush(
        pelnetixService: PelnetixServiceInterface,
        modifiedDomainItem: List<DomainItem>
    ) {
        modifiedDomainItem.forEach { domainItem ->
            val comments: String? =
                domainItem.get("cw_comments_json")
                    ?.toString()
            // The same null, empty and "[]" checks guard decoding here.
            if (comments?.isNotEmpty() == true && comments != "[]") {
                val commentsJson =
                    Json.decodeFromString(ListSerializer(CommentsJson.serializer()), comments)
                commentsJson.filter {
                    it.commentStatus.equals(
                        CommentsStatus.ADDED.toString()
                    )
                }
                    .forEach { commentJson ->
                        pelnetixService.addComments(
                            comments = commentJson.comment,
                            activityId = domainItem.externalid?.toString(),
                            activitySid = domainItem.externalid?.toInt(),
                            activityType = CommentActivityType.WorkOrder
                        )
                    }
            }
        }
    }

    /**
     * Same as inspectionCommentsPush, with activity type Request for service requests.
     */
    override suspend fun serviceRequestCommentsPush(
        pelnetixService: PelnetixServiceInterface,
        modifiedDomainItem: List<DomainItem>
    ) {
        modifiedDomainItem.forEach { domainItem ->
            val comments: String? =
                domainItem.get("cw_comments_json")
                    ?.toString()
            // Only a non-empty field other than "[]" is decoded; everything else is skipped.
            if (comments?.isNotEmpty() == true && comments != "[]") {
                val commentsJson =
                    Json.decodeFromString(ListSerializer(CommentsJson.serializer()), comments)
                commentsJson.filter {
                    it.commentStatus.equals(
                        CommentsStatus.ADDED.toString()
                    )
                }
                    .forEach { commentJson ->
                        pelnetixService.addComments(
                            comments = commentJson.comment,
                            activityId = domainItem.externalid?.toString(),
                            activitySid = domainItem.externalid?.toInt(),
                            activityType = CommentActivityType.Request
                        )
                    }
            }
        }
    }
}
