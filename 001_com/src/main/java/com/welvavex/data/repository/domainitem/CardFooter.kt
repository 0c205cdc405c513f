/*
 * Bundles two nullable lists, action and attachment display items, each defaulting to null when
 * omitted.
 */
package com.welvavex.data.repository.domainitem

import com.welvavex.data.repository.attachments.AttachmentListDisplayItem
import com.welvavex.data.repository.workflow.ActionDisplayItem

data class CardFooter(
    val actionItems: List<ActionDisplayItem>? = null,
    val attachmentItems: List<AttachmentListDisplayItem>? = null
)
