// Stands in for the maker's ebuilder API client library (com.welvavex.kmp.ebuilder.api): workflow models.
package com.welvavex.kmp.ebuilder.api.models.workflow

import com.welvavex.kmp.ebuilder.api.models.document.File
import com.welvavex.kmp.util.guidFormat
import kotlinx.datetime.LocalDateTime
import kotlinx.serialization.Serializable

@Serializable
enum class ModuleType { PROCESS, FORM }

@Serializable
enum class WorkflowInstanceStatus { DRAFT, ACTIVE, COMPLETED, CLOSED }

@Serializable
enum class CostIntegrationType { None, CommitmentLineItems, DynamicCommitmentLineItems }

/** Input type of a workflow field as the server names it. */
@Serializable
enum class FieldType {
    STRING, INTEGER, DECIMAL, DATE, DATETIME, TIME, FILE, DESCRIPTION, SELECT, MULTI_SELECT, RADIO_LIST, CHECK,
    PROJECT, ACCOUNT_USER, ROLE_USER, ROLE_PROJECT_USER, PROJECT_USER, COMPANY, PROJECT_COMPANY, PROCESS_LOOKUP,
    TEXT, FOLDER, QIMLOCATION, CURRENCY, RICHTEXT, LINK, COST_LINE_ITEMS, UNKNOWN
}

@Serializable
data class WorkflowType(
    val id: String = "",
    val name: String = "",
    val prefix: String? = null,
    val canCreateNew: Boolean = false,
    val isGisEnabled: Boolean = false,
    val isCostWorkflow: Boolean = false,
    val costIntegrationType: CostIntegrationType? = null,
    val workflowModuleType: ModuleType = ModuleType.PROCESS,
    val workflowSubModuleType: Int? = null,
) {
    /** The id of this type within a project, "<projectId>---<type guid>". */
    fun uniqueId(projectId: String): String = "$projectId---${id.guidFormat()}"
}

@Serializable
data class WorkflowStatus(val id: String? = null, val name: String? = null)

@Serializable
data class WorkflowInstance(
    val id: String = "",
    val name: String? = null,
    val subject: String? = null,
    val projectId: String = "",
    val projectName: String? = null,
    val internalName: String? = null,
    val stepName: String? = null,
    val workflowStatus: String? = null,
    val status: WorkflowStatus? = null,
    val dateCreated: LocalDateTime? = null,
    val dueDate: LocalDateTime? = null,
    val workflowType: WorkflowType? = null,
)

@Serializable
data class FolderInfo(val folderId: String? = null, val name: String? = null)

@Serializable
data class FieldOption(val value: String = "", val display: String = "", val hiddenValue: String = "")

@Serializable
data class WorkflowInstanceField(
    val fieldId: String = "",
    val defaultValue: String? = null,
    val inputType: FieldType = FieldType.STRING,
    val label: String = "",
    val description: String? = null,
    val isEditable: Boolean = false,
    val isRequired: Boolean = false,
    val isLookup: Boolean = false,
    val hasTime: Boolean = false,
    val mustBeUnique: Boolean = false,
    val textAbove: String? = null,
    val folderInfo: FolderInfo? = null,
    val options: List<FieldOption>? = null,
    val lookupFilterColumns: List<String> = emptyList(),
    val dbName: String? = null,
    val mandatory: Boolean = false,
)

@Serializable
data class Value(
    val fieldId: String = "",
    val value: String? = null,
    val isEditable: Boolean = false,
    val hiddenValue: String? = null,
    val tempPath: String? = null,
    val isoDate: String? = null,
    val internalName: String? = null,
    val modify: Boolean? = null,
    val label: String? = null,
    val data: String? = null,
    val isSelected: Boolean? = null,
    val displayText: String? = null,
    val options: List<FieldOption>? = null,
    val reference: String? = null,
    val columnName: String? = null,
    val editable: Boolean? = null,
    val displayValue: String? = null,
)

@Serializable
data class DynamicGridRow(val rowId: String = "", val order: Int = -1, val values: List<Value> = emptyList())

@Serializable
data class WorkflowCustomSection(
    val sectionId: String = "",
    var headerText: String? = null,
    val fields: List<WorkflowInstanceField>? = null,
    val values: List<Value> = emptyList(),
    val redirectUrl: String? = null,
    val dynamicGridName: String? = null,
    val dynamicGridColumns: List<WorkflowInstanceField>? = null,
    val dynamicGridRows: List<DynamicGridRow>? = null,
    val costColumns: List<WorkflowInstanceField>? = null,
    val canAdd: Boolean = false,
    val canDelete: Boolean = false,
    val name: String? = null,
    val description: String? = null,
    val required: Boolean = false,
    val collapsible: Boolean = false,
)

@Serializable
data class WorkflowAction(
    val actionId: String = "",
    val actionName: String = "",
    val requiresDocumentSignature: Boolean = false,
    val skipValidation: Boolean = false,
    val actionSections: List<WorkflowCustomSection> = emptyList(),
)

@Serializable
data class WorkflowInstanceComment(
    val commentID: String = "",
    val userID: String = "",
    val text: String? = null,
    val fullNameAndCompany: String? = null,
    val isPrivate: Boolean = false,
    val commentDate: LocalDateTime? = null,
    val createdDate: LocalDateTime? = null,
    val files: List<File>? = null,
)

@Serializable
data class WorkflowInstanceDetails(
    val workflowInstanceId: String = "",
    val workflowTypeId: String = "",
    val workflowProcessKey: String? = null,
    val internalName: String? = null,
    val moduleType: ModuleType = ModuleType.PROCESS,
    val instanceStatus: WorkflowInstanceStatus? = null,
    val mainSections: List<WorkflowCustomSection> = emptyList(),
    val sections: List<WorkflowCustomSection>? = null,
    val customSections: List<WorkflowCustomSection>? = null,
    val tabs: List<WorkflowCustomSection>? = null,
    val actions: List<WorkflowAction>? = null,
    val action: String? = null,
    val actionId: String? = null,
    val actionValues: List<Value>? = null,
    val actionSectionFiles: String? = null,
    val noteAssignee: String? = null,
    val noteSubject: String? = null,
    val ignoreAutoSaveAnnotation: Boolean? = null,
    val attachmentsFolder: FolderInfo? = null,
    val comments: List<WorkflowInstanceComment>? = null,
    val files: List<File>? = null,
    val canSetLocation: Boolean = false,
    val canStartWorkflow: Boolean = false,
    val canAddComment: Boolean = false,
    val canPrivateComment: Boolean = false,
)

@Serializable
data class ESignatureInfo(val envelopeState: EnvelopeState = EnvelopeState.Undefined, val signatureUrl: String = "")

/** State of the signing envelope of a workflow instance, in the order the service numbers them. */
@Serializable
enum class EnvelopeState {
    Undefined, SignatureRequired, EnvelopeSigned, UserNotInEnvelope, FilesMissing, FilesInvalidFormat, TimedOut, Closed,
    CancelledOrViewingCompleted, Saved, Sent, Discarded, ExternalSignersCorrected
}

@Serializable
data class WorkflowListOptions(
    val processOptions: String? = null,
    val formOptions: List<String>? = null,
    val isProjectLevel: Boolean = false,
)

@Serializable
data class WorkflowDependencyData(
    val controllingFieldId: String = "",
    val dependentFieldId: String = "",
    val isDynamicGrid: Boolean = false,
    val dependentValues: List<DependentValue> = emptyList(),
) {
    @Serializable
    data class DependentValue(val controllingFieldValue: String = "", val values: List<FieldOption> = emptyList())
}
