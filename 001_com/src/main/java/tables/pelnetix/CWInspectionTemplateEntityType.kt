/*
 * Holds one row pairing an entity type with an inspection template id and QA model.
 */
package tables.pelnetix

data class CWInspectionTemplateEntityType(
    val entityType: String?,
    val inspTemplateId: Long?,
    val templateQAModel: Long?
)
