/*
 * Serializable token-security settings; the flag and URL default to null, but validity defaults to
 * 0.
 */
package com.welvavex.presenter.map

import kotlinx.serialization.Serializable

@Serializable
data class AuthInfo(
    val isTokenBasedSecurity: Boolean? = null,
    val tokenServicesUrl: String? = null,
    val shortLivedTokenValidity: Long? = 0
)
