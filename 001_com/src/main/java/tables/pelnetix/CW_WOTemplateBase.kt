/*
 * Holds one work order template row; every field is nullable, so rows with empty columns still
 * map.
 */
package tables.pelnetix

data class CW_WOTemplateBase (
    val applyToEntity: String?,
    val description: String?,
    val instructions: String?,
    val priority: String?,
    val submitToEmployeeSid: Long?,
    val supervisorEmployeeSid: Long?,
    val woComments: String?,
    val woCustomFieldCatId: Long?,
    val woTemplateId: Long?,
    val workOrderTypeId: String?,
)
