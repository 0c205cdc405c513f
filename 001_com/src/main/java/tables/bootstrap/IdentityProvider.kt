/*
 * One IdentityProvider row; id, active and version are non-null, the rest nullable.
 */
package tables.bootstrap

public data class IdentityProvider(
  public val id: String,
  public val active: Long,
  public val version: Long,
  public val description: String?,
  public val serverurl: String?,
  public val webmaps: Long?,
)
