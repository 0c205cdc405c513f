/*
 * Holds one row; moduleName is nullable even though module itself is never null.
 */
package tables.pelnetix

data class FindEntityWithModuleName(
    val code: String?,
    val description: String?,
    val entityTableType: Long?,
    val entityUidField: String,
    val mapLayerName: String?,
    val module: String,
    val moduleName: String?,
)
