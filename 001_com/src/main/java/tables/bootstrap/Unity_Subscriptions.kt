/*
 * One Unity_Subscriptions row; only id is non-null, and every other column may be null.
 */
package tables.bootstrap

public data class Unity_Subscriptions(
  public val active: Long?,
  public val description: String?,
  public val id: String,
  public val internalName: String?,
  public val orgLevel: Long?,
  public val version: Long?,
)
