/*
 * A serializable user group record; only id has no default, so decoding requires it.
 */
package com.welvavex.unity.api.model

import kotlinx.serialization.Serializable

@Serializable
class UserGroup(
    var id: Long,
    var active: Int = 0,
    var description: String? = null,
    var version: Long = 0,
)
