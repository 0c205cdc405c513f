// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.models):
// query models and requests.

package com.welvavex.kmp.pelnetix.api.models.query

import kotlinx.serialization.Serializable

@Serializable
data class CaseQueryApiRequest(
    val filter: String? = null,
    val sort: String? = null,
    val responseFields: Map<String, Boolean>? = null,
)

@Serializable
data class CaseQueryResult(
    var caObjectId: Long? = null,
    var caTaskId: Long? = null,
    var caViolationId: Long? = null,
)

@Serializable
data class CaseTaskQueryApiRequest(
    val filter: String? = null,
    val sort: String? = null,
    val orderDesc: Boolean? = null,
    val count: Int? = null,
    val responseFields: Map<String, Boolean>? = null,
)

@Serializable
data class CaseUserQueryByIdApiRequest(
    val queryId: Int? = null,
    val responseFields: Map<String, Boolean>? = null,
)

@Serializable
data class CaseUserQueryResult(
    var caObjectId: Long? = null,
    var caTaskId: Long? = null,
    var caViolationId: Long? = null,
)

@Serializable
data class CaseViolationQueryApiRequest(
    val filter: String? = null,
    val sort: String? = null,
    val orderDesc: Boolean? = null,
    val count: Int? = null,
    val responseFields: Map<String, Boolean>? = null,
)

@Serializable
data class InspectionQueryApiRequest(
    val queryCriteria: String? = null,
    val formName: String? = null,
    val orderBy: String? = null,
    val overrideSecurity: Boolean? = null,
    val start: Int? = null,
    val max: Int? = null,
)

@Serializable
data class InspectionQueryResult(
    var inspectionId: Int? = null,
)

@Serializable
data class InspectionUserQueryByIdRequest(
    val queryId: Int? = null,
    val overrideSecurity: Boolean? = null,
    val orderBy: String? = null,
    val start: Int? = null,
    val max: Int? = null,
)

@Serializable
data class InspectionUserQueryResult(
    var inspectionId: Int? = null,
)

@Serializable
data class QueryResult<T>(
    var results: List<T>? = null,
)

@Serializable
data class SavedQueriesApiRequest(
    val includeQuery: Boolean? = null,
    val createdOnly: Boolean? = null,
    val viewableInMobile: Boolean? = null,
    val queryTypes: List<String>? = null,
    val isGisQuery: Boolean? = null,
)

@Serializable
data class SavedQuery(
    var id: Int? = null,
    var name: String? = null,
    var queryType: String? = null,
    var query: String? = null,
    var createdBySid: Int? = null,
)

@Serializable
data class ServiceRequestQueryApiRequest(
    val query: String? = null,
    val requestCapabilities: String? = null,
    val sortBy: String? = null,
    val sortingDescending: Boolean? = null,
    val pageNumber: Int? = null,
    val pageSize: Int? = null,
)

@Serializable
data class ServiceRequestQueryResult(
    var requestId: Int? = null,
)

@Serializable
data class ServiceRequestUserQueryByIdRequest(
    val id: Int? = null,
    val sortBy: String? = null,
    val sortingDescending: Boolean? = null,
    val pageNumber: Int? = null,
    val pageSize: Int? = null,
)

@Serializable
data class ServiceRequestUserQueryResult(
    var requestId: Int? = null,
)

@Serializable
data class WorkOrderQueryApiRequest(
    val query: String? = null,
    val requestCapabilities: String? = null,
    val sortBy: String? = null,
    val sortingDescending: Boolean? = null,
    val pageNumber: Int? = null,
    val pageSize: Int? = null,
)

@Serializable
data class WorkOrderQueryResult(
    var workOrderId: String? = null,
    var workOrderSid: Long? = null,
)

@Serializable
data class WorkOrderUserQueryResult(
    var workOrderId: String? = null,
    var workOrderSid: Long? = null,
)

@Serializable
data class WorkorderUserQueryByIdRequest(
    val queryId: Int? = null,
    val requestCapabilities: String? = null,
    val sortingDescending: Boolean? = null,
    val sortBy: String? = null,
    val pageNumber: Int? = null,
    val pageSize: Int? = null,
)
