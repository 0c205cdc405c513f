/*
 * Holds one result row: an entity's code, module, map layer and table settings, plus a childCounts
 * total that is never null.
 */
package tables.pelnetix

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
data class FindByModuleWithWorkOrderTemplateCount(
    public val code: String,
    public val description: String?,
    public val entityTableType: Long?,
    public val entityUidField: String,
    public val mapLayerName: String?,
    public val module: String,
    public val childCounts: Long,
)
