/*
 * Serializable model of an organisation's name and two URLs, each optional and null by default.
 */
package com.welvavex.unity.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OrganisationInfo (
    var name: String? = null,
    var url: String? = null,
    @SerialName(value = "smartformsUrl") var smartFormsUrl: String? = null
)
