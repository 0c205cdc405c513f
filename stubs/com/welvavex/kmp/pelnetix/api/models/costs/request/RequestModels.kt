// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.models):
// service request cost models.

package com.welvavex.kmp.pelnetix.api.models.costs.request

import com.welvavex.kmp.pelnetix.api.models.costs.inspection.EquipmentCostBase
import kotlinx.serialization.Serializable

@Serializable
data class RequestEquipmentCost(
    var equipmentCostId: Int? = null,
    var requestId: Int? = null,
    var equipmentSid: Int? = null,
    var operatorId: Int? = null,
    var hoursRequired: Double? = null,
    var unitsRequired: Double? = null,
    var acctNum: String? = null,
    var startDate: String? = null,
    var finishDate: String? = null,
    var entityUid: String? = null,
    var entityType: String? = null,
)

@Serializable
class AddRequestEquipmentCost(val srrId: Int? = null) : EquipmentCostBase()
