// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.models):
// service request template requests.

package com.welvavex.kmp.pelnetix.api.models.servicerequesttemplate

import kotlinx.serialization.Serializable

@Serializable
data class ByIdsApiRequest(
    val problemSids: List<Int>? = null,
)

@Serializable
data class TemplatesApiRequest(
    val activeOnly: Boolean? = null,
)
