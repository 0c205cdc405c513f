/*
 * Represents one preference row: a required key and a nullable value.
 */
package tables

public data class GlobalPreference(
  public val key: String,
  public val value_: String?,
)
