package zenbemex

import androidx.compose.runtime.internal.StabilityInferred

/**
 * One row of ZenbemexSiteType. Only name is non-null, matching the query's non-null read.
 */
@StabilityInferred(parameters = 1)
data class ZenbemexSiteType(
    val defaultMeasTypeId: Double?,
    val defaultTemplateId: Double?,
    val description: String?,
    val isCore: Long?,
    val isDefault: Long?,
    val name: String,
    val userField1Label: String?,
    val userField2Label: String?,
    val userField3Label: String?,
    val userField4Label: String?,
    val userField5Label: String?,
)
