// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.models):
// code requests.

package com.welvavex.kmp.pelnetix.api.models.codes

import kotlinx.serialization.Serializable

@Serializable
data class ByCodeTypeApiRequest(
    val codeTypes: Collection<String>? = null,
)
