// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.models):
// crew, employee, equipment and material models and requests.

package com.welvavex.kmp.pelnetix.api.models.crew

import kotlinx.serialization.Serializable

@Serializable
data class ByEmployeeApiRequest(
    val domainId: Int? = null,
    val employeeSid: Int? = null,
)

@Serializable
data class ByIdsApiRequest(
    val crewIds: List<Int>? = null,
)

@Serializable
class CrewBase

@Serializable
class EmployeeBase

@Serializable
data class EmployeesApiRequest(
    val crewIds: List<Int>? = null,
)

@Serializable
data class EquipmentApiRequest(
    val crewIds: List<Int>? = null,
)

@Serializable
class EquipmentBase

@Serializable
data class MaterialApiRequest(
    val crewIds: List<Int>? = null,
)

@Serializable
class MaterialBase
