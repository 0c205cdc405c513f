/*
 * Holds a query result row; only description is non-null.
 */
package tables.pelnetix

data class FindAllWithInspectionTemplateName(
    val entityType: String?,
    val inspTemplateId: Long?,
    val templateQAModel: Long?,
    val description: String,
    val domainItemTypeId: String?
)
