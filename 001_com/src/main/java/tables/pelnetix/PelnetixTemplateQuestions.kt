/*
 * Immutable value holder for four nullable template-question fields, compared by value.
 */
package tables.pelnetix

public data class PelnetixTemplateQuestions(
  public val attributeColumnName: String?,
  public val questionId: Long?,
  public val templateId: Long?,
  public val attributeDefinitionId: String?,
)
