/*
 * Handles a workflow instance's child domain items, which yield the custom attributes, then its
 * files, then its attachments pending upload, and finally takes the action with those attributes.
 */
package com.welvavex.data.sync.ebuildersync

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import tables.DomainItem

suspend fun EBuilderWorkflowRepository.processWorkflowInstance(internalId: Long, actionId: String): DomainItem? {
    // Each coroutineScope awaits its single async before returning, so the three steps run
    // strictly in order.
    val customAttributes = coroutineScope {
        val defered = async {
            handleChildDomainItems(internalId)
        }
        defered.await()
    }
    coroutineScope {
        val defered = async {
            eBuilderFileRepository.handleDomainItemFiles(internalId)
        }
        defered.await()
    }
    coroutineScope {
        val defered = async {
            handleAttachmentDocumentsPendingUpload(internalId)
        }
        defered.await()
    }

    return takeActionOnWorkflowInstance(
        internalId = internalId, action = actionId, actionValues = customAttributes
    )
}
