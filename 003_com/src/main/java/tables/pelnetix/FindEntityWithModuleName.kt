/*
 * Holds one entity row together with an optional moduleName; only code, entityUidField and module
 * are guaranteed non-null.
 */
package tables.pelnetix

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
data class FindEntityWithModuleName(
    public val code: String,
    public val description: String?,
    public val entityTableType: Long?,
    public val entityUidField: String,
    public val mapLayerName: String?,
    public val module: String,
    public val moduleName: String?,
)
