// Stands in for the maker's ebuilder API client library (com.welvavex.kmp.ebuilder.api): login models.
package com.welvavex.kmp.ebuilder.api.models.login

import kotlinx.serialization.Serializable

/** Answer of the authenticate call: the tokens of a session, or the server's reason for refusing it. */
sealed class AuthResponse {
    @Serializable
    data class Success(
        val userId: String = "",
        val accountId: String? = null,
        val securityToken: String = "",
        val refreshToken: String = "",
        val offlineToken: String = "",
        val jwt: String? = null,
        val securityTokenExpiration: Long = 0,
        val isSsoRequired: Boolean = false,
        val ssoUrl: String? = null,
        val ssoHeader: String? = null,
        val isMfaRequired: Boolean = false,
        val isMfaSetupRequired: Boolean = false,
        val hasPendingAgreements: Boolean = false,
    ) : AuthResponse()

    @Serializable
    data class AuthError(val title: String? = null, val detail: String? = null, val status: Int? = null) : AuthResponse()
}

@Serializable
data class LogoutData(val safeLogout: Boolean = false, val appName: Int = 0)
