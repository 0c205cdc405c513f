/*
 * Models serializable login credentials with optional tenant, single sign-on and support-token
 * fields.
 */
package com.welvavex.unity.api.model

import kotlinx.serialization.Serializable

@Serializable
data class Credentials(
    val username: String?,
    val password: String?,
    val tenant: String? = null,
    var subTenant: Long? = null,
    val isSsoEnabled: Boolean = false,
    val ssoUsername: String? = null,
    val supportToken: String? = null
) {
    fun hasPasswordOrIsSsoEnabled() = password != null || isSsoEnabled

    // Hash covers only the login and tenant fields; equals still compares every field.
    override fun hashCode(): Int {
        // Null fields add 0, so credentials with all four fields null hash to 0.
        var result = username?.hashCode() ?: 0
        result = 31 * result + (password?.hashCode() ?: 0)
        result = 31 * result + (tenant?.hashCode() ?: 0)
        result = 31 * result + (subTenant?.hashCode() ?: 0)
        return result
    }
}
