// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.models):
// entity models and requests.

package com.welvavex.kmp.pelnetix.api.models.entity

import kotlinx.serialization.Serializable

@Serializable
class AssetAlias

@Serializable
data class Configuration(
    val codeCollection: List<String>? = null,
)

@Serializable
class EntityConfiguration

@Serializable
class PWEntity

@Serializable
class PWModule

@Serializable
data class PwEntitiesApiRequest(
    val codes: List<String>? = null,
)

@Serializable
data class TypesApiRequest(
    val entityGroups: List<String>? = null,
)
