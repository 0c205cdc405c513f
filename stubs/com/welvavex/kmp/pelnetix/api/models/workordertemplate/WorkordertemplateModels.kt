// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.models):
// work order template requests.

package com.welvavex.kmp.pelnetix.api.models.workordertemplate

import kotlinx.serialization.Serializable

@Serializable
data class ByIdsApiRequest(
    val templateIds: List<String>? = null,
)

@Serializable
data class PelnetixTokenPayload(
    var loginName: String? = null,
    var tidLoginName: String? = null,
    var employeeSid: Int? = null,
    var empSid: Int? = null,
)

@Serializable
data class TemplateNamesApiRequest(
    val entityTypes: List<String>? = null,
    val isActive: Boolean? = null,
    val includeWorkflow: Boolean? = null,
)
