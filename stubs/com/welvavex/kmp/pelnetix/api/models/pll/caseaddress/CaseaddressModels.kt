// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.models):
// case address requests.

package com.welvavex.kmp.pelnetix.api.models.pll.caseaddress

import kotlinx.serialization.Serializable

@Serializable
data class CaseAddressAddApiRequest(
    val assetuid: String? = null,
    val entitysid: Long? = null,
    val entitytype: String? = null,
    val caobjectid: Long? = null,
    val featureid: Long? = null,
    val featuretype: String? = null,
    val featureuid: String? = null,
    val x: Double? = null,
    val y: Double? = null,
)

@Serializable
data class CaseAddressByCaObjectIdsApiRequest(
    val caObjectIds: List<Long>? = null,
)
