/*
 * Holds one serializable domain item type record; its related types are records of the same class,
 * so they can nest to any depth.
 */
package com.welvavex.unity.api.model

import kotlinx.serialization.Serializable

/**
 * Only workflow and relatedDomainItemTypes have defaults, so under default settings decoding needs
 * every other field, even nullable ones.
 */
@Serializable
data class DomainItemType(
    var id: Long,
    var description: String?,
    var active: Int?,
    var shortCode: String?,
    var classification: Long,
    var internalName: String?,
    var formDefinitionId: Long,
    var childId: Long?,
    var workflowId: Long?,
    var defaultApplicationId: Long?,
    var workflow: Workflow? = null,
    var relatedDomainItemTypes: List<DomainItemType>? = null
)
