// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.models):
// service request models and requests.

package com.welvavex.kmp.pelnetix.api.models.servicerequest

import kotlinx.serialization.Serializable

@Serializable
data class AddEntitiesApiRequest(
    val requestId: Long? = null,
    val entityType: String? = null,
    val entityUids: List<String>? = null,
    val ignoreAlreadyExists: Boolean? = null,
)

@Serializable
data class ByIdsApiRequest(
    val ids: List<Int>? = null,
)

@Serializable
data class CustomFieldCategoriesApiRequest(
    val includeInactive: Boolean? = null,
)

@Serializable
data class CustomFieldsApiRequest(
    val requestIds: List<Int>? = null,
)

@Serializable
data class MoveServiceRequestApiRequest(
    val requestId: Int? = null,
    val srid: Int? = null,
    val x: Double? = null,
    val y: Double? = null,
)

@Serializable
data class RemoveServiceRequestEntityPayload(
    val entityType: String? = null,
    val entityIds: List<String>? = null,
    val requestId: Long? = null,
)

@Serializable
data class ServiceRequestCallerInfo(
    var requestId: Int? = null,
    var acctNum: String? = null,
    var custAddress: String? = null,
    var aptNum: String? = null,
    var callerType: String? = null,
    var cellPhone: String? = null,
    var custCity: String? = null,
    var comments: String? = null,
    var custDistrict: String? = null,
    var email: String? = null,
    var custState: String? = null,
    var custZip: String? = null,
    var dateTimeCall: String? = null,
    var fax: String? = null,
    var firstName: String? = null,
    var homePhone: String? = null,
    var incidentNum: Int? = null,
    var lastName: String? = null,
    var otherPhone: String? = null,
    var workPhone: String? = null,
    var isFollowUpCall: Boolean? = null,
    var title: String? = null,
    var isResident: Boolean? = null,
)
