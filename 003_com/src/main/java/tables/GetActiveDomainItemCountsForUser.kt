/*
 * Holds one row of item counts per type, two counts nullable.
 */
package tables

public data class GetActiveDomainItemCountsForUser(
  public val domainitemtype_id: String,
  public val typeCount: Long,
  public val newCount: Long?,
  public val syncCount: Long?,
)
