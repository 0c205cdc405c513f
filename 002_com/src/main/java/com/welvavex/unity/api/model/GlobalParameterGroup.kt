/*
 * Serializable parameter group record whose description and name default to null when absent.
 */
package com.welvavex.unity.api.model

import kotlinx.serialization.Serializable

@Serializable
data class GlobalParameterGroup(
    var id : Long,
    var version : Int,
    var active : Boolean,
    var description : String? = null,
    var name : String? = null
)
