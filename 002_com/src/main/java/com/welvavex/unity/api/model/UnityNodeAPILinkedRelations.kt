/*
 * Serializable generic holder for an optional key list, a map of string lists and string-keyed
 * models, each defaulting to null.
 */
package com.welvavex.unity.api.model

import kotlinx.serialization.Serializable

@Serializable
data class UnityNodeAPILinkedRelations<M> (
    var relationKeys: List<String>? = null,
    var relations: Map<String, List<String>>? = null,
    var models: Map<String, M>? = null
)
