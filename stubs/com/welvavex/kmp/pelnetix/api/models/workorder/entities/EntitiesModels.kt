// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.models):
// work order entity models and requests.

package com.welvavex.kmp.pelnetix.api.models.workorder.entities

import kotlinx.serialization.Serializable

@Serializable
data class PostWorkOrderEntity(
    val workOrderId: String? = null,
    val entityType: String? = null,
    val entityUids: List<String>? = null,
)

@Serializable
data class UpdateWorkOrderEntity(
    val entityType: String? = null,
    val entityUid: String? = null,
    val isComplete: Boolean? = null,
    val workOrderId: String? = null,
    val workOrderSId: Long? = null,
)

@Serializable
data class WorkOrderEntities(
    val workOrderSids: List<Long>? = null,
    val getGisData: Boolean? = null,
)

@Serializable
data class WorkOrderEntity(
    var workOrderId: String? = null,
    var workOrderSid: Long? = null,
    var entityType: String? = null,
    var entitySid: Int? = null,
    var entityUid: String? = null,
    var featureId: Int? = null,
    var featureType: String? = null,
    var featureUid: String? = null,
    var x: Double? = null,
    var y: Double? = null,
    var workCompleted: Boolean? = null,
)
