// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.models):
// inspection requests.

package com.welvavex.kmp.pelnetix.api.models.inspection

import kotlinx.serialization.Serializable

@Serializable
data class AddEntityApiRequest(
    val entityType: String? = null,
    val objectGlobalId: String? = null,
    val PKey: Int? = null,
    val updateXY: Boolean? = null,
)

@Serializable
data class AnswersApiRequest(
    val InspectionIds: List<Int>? = null,
)

@Serializable
data class ByIdsApiRequest(
    val items: List<Int>? = null,
)

@Serializable
data class CreateInspection(
    val templateId: Int? = null,
    val type: String? = null,
    val entity: String? = null,
    val createInPelnetixGISLayer: Boolean? = null,
    val x: Double? = null,
    val y: Double? = null,
    val employeeInitiatedBySid: Int? = null,
)

@Serializable
data class CreateInspectionFromInspection(
    val templateId: Int? = null,
    val type: String? = null,
    val entity: String? = null,
    val createInPelnetixGISLayer: Boolean? = null,
    val x: Double? = null,
    val y: Double? = null,
    val parentInspectionId: Int? = null,
)

@Serializable
data class CreateInspectionFromServiceRequest(
    val templateId: Int? = null,
    val type: String? = null,
    val entity: String? = null,
    val x: Double? = null,
    val y: Double? = null,
    val createInPelnetixGISLayer: Boolean? = null,
    val linkTo: Int? = null,
)

@Serializable
data class CreateInspectionFromWorkOrder(
    val templateId: Int? = null,
    val type: String? = null,
    val entity: String? = null,
    val createInPelnetixGISLayer: Boolean? = null,
    val x: Double? = null,
    val y: Double? = null,
    val linkTo: String? = null,
    val linkToId: Long? = null,
)

@Serializable
class InspectionCreateFromCaseApiRequest

@Serializable
data class MoveInspectionApiRequest(
    val inspectionId: Int? = null,
    val spatialReferenceId: Int? = null,
    val x: Double? = null,
    val y: Double? = null,
)

@Serializable
class PostInspectionBase

@Serializable
data class QuestionsApiRequest(
    val InspectionIds: List<Int>? = null,
)

@Serializable
data class RemoveInspectionEntityPayload(
    val ids: List<Int>? = null,
)

@Serializable
data class UpdateInspection(
    val inspectionId: Int? = null,
    val inspTemplateId: Int? = null,
    val inspectedBySid: Int? = null,
    val inspDate: String? = null,
)
