// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.models):
// case (PLL) models.

package com.welvavex.kmp.pelnetix.api.models.pll

import kotlinx.serialization.Serializable

@Serializable
class BusCaseMapLogicAll

@Serializable
data class BusinessCaseLabelItemBase(
    var labelId: Long? = null,
    var parentId: Long = 0,
    var labelText: String? = null,
    var labelDescription: String? = null,
    var busCaseId: Long? = null,
    var caseTypeId: Long? = null,
    var subTypeId: Long? = null,
    var createdBy: Long? = null,
    var children: List<BusinessCaseLabelItemBase> = emptyList(),
)

@Serializable
data class CaAddressItemBase(
    var caObjectId: Long? = null,
    var assetId: String? = null,
    var assetType: String? = null,
    var assetObjectId: Long? = null,
    var featureObjectId: Long? = null,
    var featureClass: String? = null,
    var featureAssetId: String? = null,
    var xCoord: Double? = null,
    var yCoord: Double? = null,
)

@Serializable
data class CaCorrCommentsItem(
    var caCorrCommentId: Long? = null,
    var caCorrectionsId: Long? = null,
    var commentText: String? = null,
    var createdByLoginId: String? = null,
    var dateCreated: String? = null,
    var parentCommentId: Long? = null,
)

@Serializable
data class CaCorrStatusItemBase(
    var corrStatusId: Long? = null,
    var corrStatusDesc: String? = null,
    var caCorrectionsId: Long? = null,
)

@Serializable
data class CaCorrectionsItemBase(
    var caCorrectionsId: Long? = null,
    var caTaskId: Long? = null,
    var corrDesc: String? = null,
    var corrStatusId: Long? = null,
    var corrText: String? = null,
)

@Serializable
data class CaInspectionRequestItemBase(
    var caObjectId: Long? = null,
    var requesterName: String? = null,
    var requesterPhone: String? = null,
    var dateCreated: String? = null,
)

@Serializable
data class CaObjectCommentsItemBase(
    var caObjectCommentId: Long? = null,
)

@Serializable
data class CaObjectItemBase(
    var caObjectId: Long? = null,
    var caseNumber: String? = null,
    var caseName: String? = null,
    var statusCode: String? = null,
    var caseTypeId: Long? = null,
    var location: String? = null,
    var cX: Double? = null,
    var cY: Double? = null,
    var createdBy: Long? = null,
    var dateCreated: String? = null,
    var dateModified: String? = null,
    var metadata: String? = null,
)

@Serializable
data class CaTaskCommentsItemBase(
    var caTaskCommentId: Long? = null,
    var caTaskId: Long? = null,
    var commentText: String? = null,
    var createdByLoginId: String? = null,
    var dateCreated: String? = null,
    var parentCommentId: Long? = null,
)

@Serializable
data class CaTaskItem(
    var caTaskId: Long? = null,
    var caObjectId: Long? = null,
    var taskId: Long? = null,
    var taskCode: String? = null,
    var taskDesc: String? = null,
    var caseNumber: String? = null,
    var caseTypeDesc: String? = null,
    var caseTypeId: Long? = null,
    var locationNotes: String? = null,
    var unit: String? = null,
    var dateCreated: String? = null,
    var dateModified: String? = null,
)

@Serializable
data class CaTaskResultsItem(
    var caTaskId: Long? = null,
    var resultCode: String? = null,
    var resultDisplay: String? = null,
)

@Serializable
data class CaViolationsItem(
    var caViolationId: Long? = null,
    var caObjectId: Long? = null,
    var violationId: Long? = null,
    var violationType: String? = null,
    var violationDesc: String? = null,
    var violationText: String? = null,
    var remedialText: String? = null,
    var caseNumber: String? = null,
    var caseTypeDesc: String? = null,
    var caseTypeId: Long? = null,
    var dateCreated: String? = null,
    var dateModified: String? = null,
)

@Serializable
data class CaseCommentRecord(
    var commentId: Long? = null,
    var activityId: String? = null,
    var comments: String? = null,
    var authorName: String? = null,
    var dateCreated: String? = null,
    var parentCommentId: Long? = null,
)

@Serializable
data class CaseData(
    var busCaseId: Long? = null,
    var `object`: CaseDataObject? = null,
)

/** The defaults a business case gives a new case. */
@Serializable
data class CaseDataObject(
    var acceptedBy: Long? = null,
    var caseAssignedTo: Long? = null,
    var caseStatus: String? = null,
    var caseStatusId: Long? = null,
    var statusCode: String? = null,
)

@Serializable
data class CaseStatusItem(
    var caseStatusId: Long? = null,
    var caseStatus: String? = null,
)

@Serializable
data class CaseTypeItemBase(
    var caseTypeId: Long? = null,
    var caseTypeDesc: String? = null,
)

@Serializable
data class FilterCondition(
    val field: String? = null,
    val operator: String? = null,
    val value: String? = null,
)

@Serializable
enum class FilterOperator(val operator: String) {
    EqualTo("eq");
}

@Serializable
class GetAllCaseMapLogic

@Serializable
class SubTypeItemBase

@Serializable
data class UserItem(
    var userId: Long? = null,
    var firstName: String? = null,
    var lastName: String? = null,
)

@Serializable
data class ViewDataUploadFilesResult(
    var relDocsId: Long? = null,
    var caObjectId: Long? = null,
    var caTaskId: Long? = null,
    var name: String? = null,
    var title: String? = null,
    var url: String? = null,
)
