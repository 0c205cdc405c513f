// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.models):
// field validation configuration models and requests.

package com.welvavex.kmp.pelnetix.api.models.fieldvalidation

import kotlinx.serialization.Serializable

@Serializable
data class ActivityFieldValidationCondition(
    var condition: String? = null,
    var validationLevel: Int = 0,
    var validationMessage: String? = null,
)

@Serializable
data class ActivityFieldValidationConfiguration(
    var groupName: String? = null,
    var predicate: String? = null,
    var runType: Int? = null,
    var executionEvents: List<String> = emptyList(),
    var conditions: List<ActivityFieldValidationCondition> = emptyList(),
)

@Serializable
enum class FieldValidationExecutionEvent(val value: String) {
    Update("Update");
}

@Serializable
enum class FieldValidationRunType(val value: Int) {
    Always(0);
}

@Serializable
data class InspectionFieldValidationConfigurationRequest(
    val inspectionTemplateIds: List<Int>? = null,
)

@Serializable
data class ServiceRequestFieldValidationConfigurationRequest(
    val serviceRequestTemplateIds: List<Int>? = null,
)

@Serializable
data class WorkOrderFieldValidationConfigurationRequest(
    val workOrderTemplateIds: List<Int>? = null,
)
