// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.models):
// code description requests.

package com.welvavex.kmp.pelnetix.api.models.codedescription

import kotlinx.serialization.Serializable

@Serializable
enum class CodeDescriptionType { CALLER_TITLE, CALLER_TYPE }

@Serializable
data class CodeDescriptionApiRequest(
    val codeType: String? = null,
)

fun CodeDescriptionType.toCodeDescriptionPayload(): CodeDescriptionApiRequest = CodeDescriptionApiRequest(name)
