/*
 * Carries a non-null count paired with the type id it belongs to.
 */
package tables

public data class GetExternalDomainItemCounts(
  public val COUNT: Long,
  public val domainitemtype_id: String,
)
