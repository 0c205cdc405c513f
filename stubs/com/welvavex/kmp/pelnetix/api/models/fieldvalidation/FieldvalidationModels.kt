// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.models):
// field validation configuration models and requests.

package com.welvavex.kmp.pelnetix.api.models.fieldvalidation

import kotlinx.serialization.Serializable

@Serializable
class ActivityFieldValidationCondition

@Serializable
class ActivityFieldValidationConfiguration

@Serializable
enum class FieldValidationExecutionEvent { Update }

@Serializable
enum class FieldValidationRunType { Always }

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
