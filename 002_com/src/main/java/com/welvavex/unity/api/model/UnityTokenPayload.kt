/*
 * Carries token fields as a serializable data class with mutable, defaulted properties.
 */
package com.welvavex.unity.api.model

import kotlinx.serialization.Serializable

/**
 * Defaults make every key optional: absent ones decode to null or zero.
 */
@Serializable
data class UnityTokenPayload(
    var userName: String? = null,
    var exp: Long = 0,
    var iat: Long = 0,
    var auth: String? = null,
    var tenant: String? = null,
    var subTenant: Long? = null,
    var isSubTenantRestricted: Boolean? = null,
    var roles: List<String>? = null)
