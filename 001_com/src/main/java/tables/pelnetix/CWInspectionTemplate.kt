/*
 * Holds one inspection template row, with its id, name, description, priority, isActive value, QA
 * model and submit-to details.
 */
package tables.pelnetix

data class CWInspectionTemplate(
    val description: String?,
    val domainItemTypeId: String,
    val inspTemplateId: Long,
    val inspTemplateName: String?,
    val isActive: Long?,
    val priority: String?,
    val qaModel: Long,
    val submitToEmployeeSid: Long?,
    val submitToName: String?
)
