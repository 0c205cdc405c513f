// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.models):
// entity models and requests.

package com.welvavex.kmp.pelnetix.api.models.entity

import kotlinx.serialization.Serializable

@Serializable
data class AssetAlias(
    var assetName: String? = null,
    var aliasNames: List<String>? = null,
)

@Serializable
data class Configuration(
    val codeCollection: List<String>? = null,
)

@Serializable
data class EntityConfiguration(
    var entityType: String? = null,
    var entityUidField: String? = null,
)

@Serializable
data class PWEntity(
    var code: String? = null,
    var description: String? = null,
    var module: String? = null,
    var entityTableType: EntityTableType? = null,
)

@Serializable
enum class EntityTableType { Point, Line, Polygon, Table }

@Serializable
data class PWModule(
    var module: String? = null,
    var moduleName: String? = null,
)

@Serializable
data class PwEntitiesApiRequest(
    val codes: List<String>? = null,
)

@Serializable
data class TypesApiRequest(
    val entityGroups: List<String>? = null,
)
