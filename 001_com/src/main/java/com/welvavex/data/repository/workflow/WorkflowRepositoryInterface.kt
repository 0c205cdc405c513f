package com.welvavex.data.repository.workflow

import com.welvavex.data.repository.attachments.AttachmentListDisplayItem
import com.welvavex.data.repository.domainitem.DomainItemDisplayItem

/**
 * Interface that defines methods to get information from the workflow module
 */
interface WorkflowRepositoryInterface {
    /**
     * Get valid actions for a domain item status id
     * @param domainItemTypeId of the domain item
     * @param domainItemStatusId for which you need the set of valid actions
     * @return List of [ActionDisplayItem]
     */
    fun getActions(domainItemTypeId: String, domainItemStatusId: String?): List<ActionDisplayItem>
    /**
     * Returns the domain item types valid for an action, paired with a String; the filter and the
     * item's internal id narrow the result.
     */
    fun getActionDomainItemTypes(
        actionId: String,
        actionFilter: String?,
        domainItemInternalId: Long
    ): Pair<List<DomainItemTypeData>, String>

    /**
     * Get valid domain item types for a classification id - only domain item types of a "Module" classification can be used in this method
     * @param classificationId for which you need the set of valid domain item types
     * @return List of [DomainItemTypeData]
     */
    fun getClassificationModuleDomainItemTypes(classificationId: String?): List<DomainItemTypeData>
    /**
     * Takes the child domain items in addition to the classification id; either argument may be
     * null.
     */
    fun getDomainItemTypesByClassificationAndChildItems(
        classificationId: String?,
        childDomainItems: List<DomainItemDisplayItem>?,
    ): List<DomainItemTypeData>

    /**
     * Get valid domain item types for a classification id - only domain item types of a "Item" classification can be used in this method
     * @param classificationId for which you need the set of valid domain item types
     * @param layerNames the list of layer names associated with the item
     * @return List of [DomainItemTypeData]
     */
    fun getDomainItemTypesByClassificationAndFeatures(
        classificationId: String?,
        layerNames: List<String>
    ): List<DomainItemTypeData>

    /**
     * Suspending, so callers must run it from a coroutine. The item is addressed by its internal
     * id, not its string id.
     */
    suspend fun updateItemStatusToUnsync(internalId: Long)
    suspend fun updateItemStatusToComplete(internalId: Long)
    /**
     * Looks up attachments by the domain item's internal id.
     */
    fun getAttachmentListDisplayItems(domainItemInternalId: Long): List<AttachmentListDisplayItem>
}
