/*
 * Immutable value for one entity row, where only code, entityUidField and module are required.
 */
package tables.pelnetix

data class CWEntity(
    val code: String,
    val description: String?,
    val entityTableType: Long?,
    val entityUidField: String,
    val mapLayerName: String?,
    val module: String
)
