/*
 * Has one row per domain item type; unlike typeCount, priorityCount and newCount may be null.
 */
package tables

public data class GetActiveDomainItemCountsWithPriorityForUser(
  public val domainitemtype_id: String,
  public val typeCount: Long,
  public val priorityCount: Long?,
  public val newCount: Long?,
)
