/*
 * Holds one result row; entityUidField, module and childCounts can never be null.
 */
package tables.pelnetix

data class FindByModuleWithInspTemplateCount(
    val code: String?,
    val description: String?,
    val entityTableType: Long?,
    val entityUidField: String,
    val mapLayerName: String?,
    val module: String,
    val childCounts: Long,
)
