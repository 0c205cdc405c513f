/*
 * Holds one entity row: code, description, table type, UID field, map layer and module.
 */
package tables.pelnetix

data class CWEntity(
    val code: String?,
    val description: String?,
    val entityTableType: Long?,
    val entityUidField: String,
    val mapLayerName: String?,
    val module: String
)
