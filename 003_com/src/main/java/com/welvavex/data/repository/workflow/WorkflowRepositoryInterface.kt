/*
 * Declares the workflow reads and status writes that WorkflowRepository implements: actions for a
 * type and status, type lists filtered by action, classification, child items or map layers, and
 * attachment rows for an item. Both status writes are suspend functions, while every read is a
 * plain blocking call.
 */
package com.welvavex.data.repository.workflow

import com.welvavex.data.repository.attachments.AttachmentListDisplayItem
import com.welvavex.data.repository.domainitem.DomainItemDisplayItem

interface WorkflowRepositoryInterface {
    /**
     * Callers omitting onlyCanApplyOnCreate get false, so the query unrestricted by create-time
     * applicability runs.
     */
    fun getActions(
        domainItemTypeId: String,
        domainItemStatusId: String?,
        onlyCanApplyOnCreate: Boolean = false
    ): List<ActionDisplayItem>

    fun hasActionsWithToStatusId(domainItemTypeId: String): Boolean
    fun getActionDomainItemTypes(
        actionId: String,
        actionFilter: String?,
        domainItemInternalId: Long
    ): Pair<List<DomainItemTypeData>, String>

    fun getClassificationModuleDomainItemTypes(classificationId: String?): List<DomainItemTypeData>
    fun getDomainItemTypesByClassificationAndChildItems(
        classificationId: String?,
        childDomainItems: List<DomainItemDisplayItem>?
    ): List<DomainItemTypeData>

    fun getDomainItemTypesByClassificationAndFeatures(
        classificationId: String?,
        layerNames: List<String>
    ): List<DomainItemTypeData>

    suspend fun updateItemStatusToUnsync(internalId: Long)
    fun getAttachmentListDisplayItems(domainItemInternalId: Long): List<AttachmentListDisplayItem>
    suspend fun updateItemStatusToComplete(internalId: Long)
}
