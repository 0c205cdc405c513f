/*
 * Holds one row; beyond entityUidField and module, every field, aliasName included, may be null.
 */
package tables.pelnetix

data class FindEntityByLayerName(
    val code: String?,
    val description: String?,
    val entityTableType: Long?,
    val entityUidField: String,
    val mapLayerName: String?,
    val module: String,
    val aliasName: String?,
)
