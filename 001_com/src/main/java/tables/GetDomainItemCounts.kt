/*
 * Carries a type id with its total count and a nullable synced count.
 */
package tables

public data class GetDomainItemCounts(
  public val domainitemtype_id: String,
  public val typeCount: Long,
  public val syncedCount: Long?,
)
