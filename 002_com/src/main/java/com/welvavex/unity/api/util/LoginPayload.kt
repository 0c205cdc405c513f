/*
 * Serializable login credentials; when decoding, kotlinx fills any missing field with an empty
 * string.
 */
package com.welvavex.unity.api.util

import kotlinx.serialization.Serializable

@Serializable
data class LoginPayload(
    val username: String = "",
    val password: String = "",
    val tenant: String = ""
)
