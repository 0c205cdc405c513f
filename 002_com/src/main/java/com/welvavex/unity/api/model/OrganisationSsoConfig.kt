/*
 * Serializable data class holding an organisation's single sign-on provider settings; JSON keys
 * "description" and "id" fill providerName and idpId.
 */
package com.welvavex.unity.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so missing JSON fields decode as null, an empty string or 0L.
 */
@Serializable
data class OrganisationSsoConfig(

    var organisationDesc: String = "",

    @SerialName("clientId")
    var clientId: String? = null,

    @SerialName("description")
    var providerName: String? = null,

    var providerType: String? = null,

    var baseUrl: String? = null,
    var oauth2AuthorizeUrl: String? = null,
    var oauth2TokenUrl: String? = null,
    @SerialName("active")
    var active: Boolean? = null,
    @SerialName("id")
    var idpId: Long = 0L

)
