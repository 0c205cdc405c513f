/*
 * Holds one field row of a feature layer, with nullable and editable stored as Long values.
 */
package tables.map

public data class FieldDefinition(
  public val featurelayerurl: String,
  public val name: String,
  public val alias: String?,
  public val fieldtype: String,
  public val length: Long?,
  public val nullable: Long,
  public val editable: Long,
  public val sortorder: Long?,
)
