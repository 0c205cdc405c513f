package com.welvavex.unity.api.model

import kotlinx.serialization.Serializable

/**
 * Address of a Unity domain item; only its id is kept, as the local address reference.
 */
@Serializable
data class Address(
    val id: Long? = null
)
