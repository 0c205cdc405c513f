// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.models):
// work order template models.

package com.welvavex.kmp.pelnetix.api.models.workorder.templates

import kotlinx.serialization.Serializable

@Serializable
data class WOTemplateBase(
    var woTemplateId: String? = null,
    var description: String? = null,
    var applyToEntity: String = "",
    var autoCreateTask: Boolean? = null,
    var comments: String? = null,
    var instructions: String? = null,
    var priority: String? = null,
    var submitToEmployeeSid: Int? = null,
    var supervisorEmployeeSid: Int? = null,
    var woCustFieldCatId: Int? = null,
)

@Serializable
data class WOTemplateName(
    var woTemplateId: String? = null,
    var description: String? = null,
)
