// Stands in for the maker's OAuth authorization-grant result (com.welvavex.kmp.oauth.authorizationgrant):
// how a sign-in through the OAuth flow ended.
package com.welvavex.kmp.oauth.authorizationgrant

enum class AuthenticationStatus { SUCCESS, FAILURE, CANCELLED }

data class AuthenticationResponse(
    val status: AuthenticationStatus,
    val message: String? = null,
)
