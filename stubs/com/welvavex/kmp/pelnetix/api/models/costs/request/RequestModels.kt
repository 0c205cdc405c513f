// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.models):
// service request cost models.

package com.welvavex.kmp.pelnetix.api.models.costs.request

import kotlinx.serialization.Serializable

@Serializable
data class AddRequestEquipmentCost(
    val srrId: Int? = null,
)

@Serializable
class RequestEquipmentCost
