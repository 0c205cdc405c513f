/*
 * Holds one serializable record that ties a resource's action to a trigger type and trigger
 * resource.
 */
package com.welvavex.unity.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * All five fields are non-null and have no defaults, so decoding fails when any of these keys is
 * missing.
 */
@Serializable
data class ActionTrigger(
    @SerialName("id")
    val id: String,
    @SerialName("resourceId")
    val resourceId: String,
    @SerialName("actionId")
    val actionId: String,
    @SerialName("triggerType")
    val triggerType: String,
    @SerialName("triggerResourceId")
    val triggerResourceId: String
)
