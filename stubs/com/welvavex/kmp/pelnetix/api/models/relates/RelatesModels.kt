// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.models):
// employee relate models and requests.

package com.welvavex.kmp.pelnetix.api.models.relates

import kotlinx.serialization.Serializable

@Serializable
data class ByTableName(
    val fieldNameList: List<String>? = null,
    val includeInactive: Boolean? = null,
    val tableNameList: List<String>? = null,
)

@Serializable
data class RelEmpToField(
    var employeeSid: Int? = null,
    var employeeName: String? = null,
    var fieldName: String? = null,
    var tableName: String? = null,
)
