/*
 * Holds one query row whose only column is a nullable external id.
 */
package tables

public data class GetChildExternalIdsByParentDomainItemIds(
  public val externalid: String?,
)
