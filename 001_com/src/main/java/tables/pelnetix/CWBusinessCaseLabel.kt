/*
 * Holds one business case label row: busCaseId and domainItemTypeId are required, and every other
 * label, default assignment and status field may be null.
 */
package tables.pelnetix

data class CWBusinessCaseLabel(
    val busCaseId: Long,
    val caseTypeId: Long?,
    val createdBy: Long?,
    val labelDescription: String?,
    val labelId: Long?,
    val domainItemTypeId: String,
    val labelText: String?,
    val parentId: Long?,
    val subTypeId: Long?,
    val defaultAcceptedBy: Long?,
    val defaultAssignedTo: Long?,
    val defaultCaseStatus: String?,
    val defaultCaseStatusId: Long?,
    val defaultStatusCode: String?
)
