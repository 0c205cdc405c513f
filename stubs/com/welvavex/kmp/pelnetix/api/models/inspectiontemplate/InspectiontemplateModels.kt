// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.models):
// inspection template requests.

package com.welvavex.kmp.pelnetix.api.models.inspectiontemplate

import kotlinx.serialization.Serializable

@Serializable
data class EntityTypesApiRequest(
    val tempIds: List<Int>? = null,
)

@Serializable
data class QAApiRequest(
    val inspectionTemplateIds: List<Int>? = null,
)

@Serializable
data class TemplatesApiRequest(
    val ids: List<Int>? = null,
    val withEntityProperties: Boolean? = null,
    val entityTypes: List<String>? = null,
)
