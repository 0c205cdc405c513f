/*
 * Immutable single-field record for a nullable typeIdField string, compared by value.
 */
package tables.map

public data class GetSubtypeField(
  public val typeIdField: String?,
)
