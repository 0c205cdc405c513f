/*
 * Carries one nullable entityType string, with generated equals, hashCode and copy.
 */
package tables.map

public data class GetEntityTypesForLayer(
  public val entityType: String?,
)
