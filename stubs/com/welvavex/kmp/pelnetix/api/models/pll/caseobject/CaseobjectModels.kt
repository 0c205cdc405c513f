// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.models):
// case object requests.

package com.welvavex.kmp.pelnetix.api.models.pll.caseobject

import kotlinx.serialization.Serializable

@Serializable
data class CaseObjectByIdsApiRequest(
    val caObjectIds: List<Long>? = null,
)

@Serializable
data class CaseObjectCreateCaseFromServiceRequestApiRequest(
    val casetypeid: Long? = null,
    val initiatedby: String? = null,
    val requestid: Long? = null,
    val subtypeid: Long? = null,
)

@Serializable
data class CaseObjectMoveApiRequest(
    val caobjectid: Int? = null,
    val srid: Int? = null,
    val x: Double? = null,
    val y: Double? = null,
)

@Serializable
data class CaseObjectUpdateApiRequest(
    val acceptedby: Long? = null,
    val assignedto: Long? = null,
    val caobjectid: Long? = null,
    val casetitle: String? = null,
    val casestatusid: Long? = null,
    val location: String? = null,
)
