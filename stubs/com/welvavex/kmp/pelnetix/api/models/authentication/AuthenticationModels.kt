// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.models):
// authentication models and requests.

package com.welvavex.kmp.pelnetix.api.models.authentication

import kotlinx.serialization.Serializable

@Serializable
data class AuthenticateGisTokenApiRequest(
    val accessToken: String? = null,
    val baseUrl: String? = null,
    val username: String? = null,
)

@Serializable
data class AuthenticateTIDTokenApiRequest(
    val accessToken: String? = null,
    val idToken: String? = null,
    val baseUrl: String? = null,
)

@Serializable
data class GISIntegrationRequest(
    val isStaging: Boolean? = null,
)

@Serializable
data class GisIntegration(
    val integrationAssignmentId: Int? = null,
    val gisIntegration: String? = null,
)

@Serializable
data class TokenResponse(
    val token: String? = null,
)

@Serializable
data class User(
    var userId: Int? = null,
    var orgId: Int? = null,
    var fullName: String? = null,
)

@Serializable
class UserApiRequest
