package com.welvavex.data.sync.ebuildersync

import com.welvavex.di.DbClient
import com.welvavex.kmp.ebuilder.api.models.workflow.Value
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

class EBuilderWorkflowRepository : EBuilderWorkflowRepositoryInterface, DbClient {

    /**
     * Builds the action values for a comment from the stored domain item of that comment.
     * Returns an empty list when the domain item has no stored values.
     */
    private fun buildCommentActionValues(commentDomainItemId: Long): List<Value> {
        // executeAsOne throws when no domain item matches the id instead of returning null.
        val commentDomainItem = workDatabase.domainItemQueries
            .findByInternalId(commentDomainItemId)
            .executeAsOne()
        val commentValuesJson = commentDomainItem.values_json ?: return emptyList()
        val domainItemMap = commentValuesJson.valuesMap ?: return emptyList()

        // Only the string "true", in any case, marks the comment private; a missing key, JSON null
        // or other text reads as false.
        val isPrivate = domainItemMap[COMMENT_IS_PRIVATE_KEY]
            ?.jsonPrimitive
            ?.contentOrNull
            ?.toBoolean()
            ?: false
        val commentText = domainItemMap[COMMENT_TEXT_KEY]
            ?.jsonPrimitive
            ?.contentOrNull
            .orEmpty()

        // Both entries are always selected; privacy shows only in the first entry's displayText,
        // which stays empty for public comments.
        return listOf(
            Value(label = ACTION_LABEL_PRIVATE_COMMENT, data = "", isSelected = true, displayText = if (isPrivate) ACTION_LABEL_PRIVATE_COMMENT else "", options = null),
            Value(label = ACTION_LABEL_COMMENT, data = commentText, isSelected = true, displayText = commentText, options = null),
        )
    }

}

private const val ACTION_LABEL_PRIVATE_COMMENT = "PrivateComment"
private const val ACTION_LABEL_COMMENT = "ActionComment"
private const val COMMENT_TEXT_KEY = "comment_text"
private const val COMMENT_IS_PRIVATE_KEY = "comment_isPrivate"
