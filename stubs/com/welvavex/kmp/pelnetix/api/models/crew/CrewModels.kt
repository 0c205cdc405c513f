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
data class CrewBase(
    var crewId: Int? = null,
    var crewName: String? = null,
    var defaultStoreroom: String? = null,
)

@Serializable
data class EmployeeBase(
    var employeeSid: Int? = null,
    var fullName: String? = null,
)

@Serializable
data class EmployeesApiRequest(
    val crewIds: List<Int>? = null,
)

@Serializable
data class EquipmentApiRequest(
    val crewIds: List<Int>? = null,
)

@Serializable
data class EquipmentBase(
    var equipmentSid: Int? = null,
    var description: String? = null,
)

@Serializable
data class MaterialApiRequest(
    val crewIds: List<Int>? = null,
)

@Serializable
data class MaterialBase(
    var materialSid: Int? = null,
    var materialUid: String? = null,
    var description: String? = null,
    var splittable: Boolean? = null,
)
