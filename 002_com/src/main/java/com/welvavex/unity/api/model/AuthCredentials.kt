package com.welvavex.unity.api.model

import kotlinx.serialization.Serializable

@Serializable
data class AuthCredentials(
    var authTokenUrl: String?,
    var credentials: Credentials?
) {
    /**
     * Replaces the generated data-class toString; of the credentials only the username is shown.
     */
    override fun toString(): String {
        return "$authTokenUrl (username '${credentials?.username}')"
    }
}
