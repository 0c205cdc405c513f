/*
 * One PelnetixTemplateQuestions row; every column is nullable, matching the positions the query
 * mappers read.
 */
package tables

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
data class PelnetixTemplateQuestions(
    val attributeColumnName: String?,
    val questionId: Long?,
    val templateId: Long?,
    val attributeDefinitionId: String?,
)
