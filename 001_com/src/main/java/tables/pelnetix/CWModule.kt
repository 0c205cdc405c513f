/*
 * Holds a module code and its display name, both nullable.
 */
package tables.pelnetix

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
data class CWModule(
    val cwModule: String?,
    val cwModuleName: String?
)
