/*
 * Holds one GlobalParameter table row, in which only _id and name are non-null.
 */
package tables.bootstrap

public data class GlobalParameter(
  public val _id: String,
  public val application: String?,
  public val description: String?,
  public val name: String,
  public val userAccount: String?,
  public val val_: String?,
  public val version: Long?,
)
