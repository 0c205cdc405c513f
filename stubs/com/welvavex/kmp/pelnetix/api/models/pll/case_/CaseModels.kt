// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.models):
// case create requests.

package com.welvavex.kmp.pelnetix.api.models.pll.case_

import kotlinx.serialization.Serializable

@Serializable
data class CaseCreateApiRequest(
    val acceptedby: Long? = null,
    val assignedto: Long? = null,
    val casetypeid: Long? = null,
    val initiatedby: String? = null,
    val location: String? = null,
    val subtypeid: Long? = null,
    val x: Double? = null,
    val y: Double? = null,
)

@Serializable
data class CaseCreateChildApiRequest(
    val acceptedby: Long? = null,
    val caseid: Long? = null,
    val location: String? = null,
    val parentobjectid: Long? = null,
    val x: Double? = null,
    val y: Double? = null,
)

@Serializable
data class CaseCreateFromWorkOrderApiRequest(
    val casetypeid: Long? = null,
    val initiatedby: String? = null,
    val subtypeid: Long? = null,
    val workorderid: String? = null,
)

@Serializable
data class CaseGetDefaultItemsListApiRequest(
    val busCaseIds: List<Long>? = null,
)
