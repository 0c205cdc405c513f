// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.models):
// inspection requests.

package com.welvavex.kmp.pelnetix.api.models.inspection

import com.welvavex.kmp.pelnetix.api.models.form.InspectionAnswer
import com.welvavex.kmp.pelnetix.api.models.form.InspectionQuestionDetails
import com.welvavex.kmp.pelnetix.api.models.workorder.entities.WorkOrderEntity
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
class InspectionCreateFromCaseApiRequest

@Serializable
data class MoveInspectionApiRequest(
    val inspectionId: Int? = null,
    val spatialReferenceId: Int? = null,
    val x: Double? = null,
    val y: Double? = null,
)

@Serializable
data class QuestionsApiRequest(
    val InspectionIds: List<Int>? = null,
)

@Serializable
data class RemoveInspectionEntityPayload(
    val ids: List<Int>? = null,
)

/** The fields every inspection create or update request carries. */
@Serializable
abstract class PostInspectionBase {
    var status: String? = null
    var priority: String? = null
    var projectedStartDate: String? = null
    var prjStartDate: String? = null
    var submitToEmployeeSid: Int? = null
    var answers: MutableList<InspectionAnswer>? = null
    var foremanRecomnd: String? = null
    var observationSum: String? = null
    var repairsMade: String? = null
    var metadata: String? = null
    var level_Id: String? = null
    var facility_Id: String? = null
    var location: String? = null
    var text1: String? = null
    var text2: String? = null
    var text3: String? = null
    var text4: String? = null
    var text5: String? = null
    var text6: String? = null
    var text7: String? = null
    var text8: String? = null
    var text9: String? = null
    var text10: String? = null
    var num1: Double? = null
    var num2: Double? = null
    var num3: Double? = null
    var num4: Double? = null
    var num5: Double? = null
    var date1: String? = null
    var date2: String? = null
    var date3: String? = null
    var date4: String? = null
    var date5: String? = null
}
@Serializable
data class CreateInspection(
    val templateId: Int? = null,
    val type: String? = null,
    val entity: WorkOrderEntity? = null,
    val createInPelnetixGISLayer: Boolean? = null,
    val x: Double? = null,
    val y: Double? = null,
    val employeeInitiatedBySid: String? = null,
) : PostInspectionBase()
@Serializable
data class CreateInspectionFromInspection(
    val templateId: Int? = null,
    val type: String? = null,
    val entity: WorkOrderEntity? = null,
    val createInPelnetixGISLayer: Boolean? = null,
    val x: Double? = null,
    val y: Double? = null,
    val parentInspectionId: Int? = null,
) : PostInspectionBase()
@Serializable
data class CreateInspectionFromServiceRequest(
    val templateId: Int? = null,
    val type: String? = null,
    val entity: WorkOrderEntity? = null,
    val x: Double? = null,
    val y: Double? = null,
    val createInPelnetixGISLayer: Boolean? = null,
    val linkTo: Int? = null,
) : PostInspectionBase()
@Serializable
data class CreateInspectionFromWorkOrder(
    val templateId: Int? = null,
    val type: String? = null,
    val entity: WorkOrderEntity? = null,
    val createInPelnetixGISLayer: Boolean? = null,
    val x: Double? = null,
    val y: Double? = null,
    val linkTo: String? = null,
    val linkToId: Long? = null,
) : PostInspectionBase()
@Serializable
data class UpdateInspection(
    val inspectionId: Int? = null,
    val inspTemplateId: Int? = null,
    val inspectedBySid: Int? = null,
    val inspDate: String? = null,
) : PostInspectionBase() {
    var actualFinishDate: String? = null
    var projectedFinishDate: String? = null
    var resolution: String? = null
    var questions: MutableList<InspectionQuestionDetails>? = null
}
