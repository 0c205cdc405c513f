// Stands in for the maker's GenericTokenInfo (com.welvavex.kmp.oauth): the token that the Unity
// server hands out for a secured map service (JSON {"token": ...}).
package com.welvavex.kmp.oauth

import kotlinx.serialization.Serializable

@Serializable
data class GenericTokenInfo(
    val token: String? = null,
)
