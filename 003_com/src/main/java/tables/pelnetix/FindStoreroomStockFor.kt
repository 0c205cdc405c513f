/*
 * Holds a single materialSid value, which may be null, as a one-field result row.
 */
package tables.pelnetix

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
data class FindStoreroomStockFor(
    public val materialSid: Long?,
)
