/*
 * Immutable holder for one nullable entityType string, compared by value.
 */
package tables.map

public data class GetAllEntityTypes(
  public val entityType: String?,
)
