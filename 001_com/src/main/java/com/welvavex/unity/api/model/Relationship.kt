/*
 * Record pairing a parent attribute definition and value with a child one.
 */
package com.welvavex.unity.api.model

import kotlinx.serialization.Serializable

/**
 * Missing fields decode to -1 ids, null values and false.
 */
@Serializable
data class Relationship (
    var id : Long = -1,
    var parentAttributeDefinitionId : Long = -1,
    var parentValue : String? = null,
    var childAttributeDefinitionId : Long = -1,
    var childValue : String? = null,
    var defaultValue : Boolean = false,
)
