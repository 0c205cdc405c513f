// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.models):
// case violation requests.

package com.welvavex.kmp.pelnetix.api.models.pll.caseviolations

import kotlinx.serialization.Serializable

@Serializable
data class CaseViolationsAddApiRequest(
    val caobjectid: Long? = null,
    val dateissued: String? = null,
    val remedialtext: String? = null,
    val violationid: Long? = null,
    val violationtext: String? = null,
)

@Serializable
data class CaseViolationsByIdsApiRequest(
    val caViolationIds: List<Long>? = null,
)

@Serializable
data class CaseViolationsUpdateApiRequest(
    val caviolationid: Long? = null,
    val completedby: Long? = null,
    val datecompleted: String? = null,
    val remedialtext: String? = null,
    val violationtext: String? = null,
)
