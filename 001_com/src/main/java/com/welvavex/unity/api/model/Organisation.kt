/*
 * Holds an organisation's identity and single sign-on settings as a kotlinx-serializable data
 * class whose mutable properties can be changed after decoding.
 */
package com.welvavex.unity.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Every property has a default, so JSON that lacks a key still decodes; lastRefresh is neither
 * written nor read and comes back null, while ssoConfig uses the key ssoconfig.
 */
@Serializable
data class Organisation(
    var organizationId: String? = null,
    var name: String? = null,
    var url: String? = null,
    var backend: String? = null,
    var ssoAuthorizationUrl: String? = null,
    var ssoAccessTokenUrl: String? = null,
    var id: Long = 0,
    var description: String? = null,
    var tenant: String? = null,
    var sso: Boolean = false,
    var clientId: String? = null,

    var authorityUrl: String? = null,
    var ssoTokenExchangeUrl: String? = null,
    var ssoResource: String? = null,

    @Transient
    var lastRefresh: Long? = null,

    @SerialName("ssoconfig")
    val ssoConfig: List<OrganisationSsoConfig>? = null,

    val organisationId: String? = null
)
