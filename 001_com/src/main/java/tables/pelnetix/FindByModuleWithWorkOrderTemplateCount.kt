/*
 * Holds one row; data-class equality and copy cover all seven fields, including childCounts.
 */
package tables.pelnetix

data class FindByModuleWithWorkOrderTemplateCount(
    val code: String?,
    val description: String?,
    val entityTableType: Long?,
    val entityUidField: String,
    val mapLayerName: String?,
    val module: String,
    val childCounts: Long,
)
