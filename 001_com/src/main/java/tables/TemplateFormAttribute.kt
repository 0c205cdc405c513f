/*
 * Holds one TemplateFormAttribute row, in which only value_ may be null.
 */
package tables

public data class TemplateFormAttribute(
  public val user_id: String,
  public val formdefinition_id: String,
  public val attributedefinition_id: String,
  public val value_: String?,
)
