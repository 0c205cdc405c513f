package com.welvavex.unity.api.model

import kotlinx.serialization.Serializable

/**
 * Parent-child relationship between two attribute definitions
 */
@Serializable
data class Relationship(
    /** The unique identifier of the relationship */
    val id: Long,
    
    /** The unique identifier of the parent attribute definition */
    val parentAttributeDefinitionId: String,
    
    /** The displayed name of the parent attribute value */
    val parentValue: String? = null,
    
    /** The unique identifier of the child attribute definition */
    val childAttributeDefinitionId: String,
    
    /** The displayed name of the child attribute value */
    val childValue: String? = null,
    
    /** True if the child is the default value of the parent attribute definition */
    val defaultValue: Boolean = false
)
