// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.models):
// service request entity models.

package com.welvavex.kmp.pelnetix.api.models.servicerequest.entities

import kotlinx.serialization.Serializable

@Serializable
data class ServiceRequestEntity(
    var requestId: Int? = null,
    var workOrderSid: Long? = null,
    var entityType: String? = null,
    var entitySid: Int? = null,
    var entityUid: String? = null,
    var featureId: Int? = null,
    var featureType: String? = null,
    var featureUid: String? = null,
    var x: Double? = null,
    var y: Double? = null,
)
