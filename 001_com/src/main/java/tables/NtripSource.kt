/*
 * Holds one NtripSource row; only active and id are non-null.
 */
package tables

public data class NtripSource(
  public val active: Long,
  public val description: String?,
  public val id: String,
  public val ntripServer: String?,
  public val source: String?,
  public val version: Long?,
)
