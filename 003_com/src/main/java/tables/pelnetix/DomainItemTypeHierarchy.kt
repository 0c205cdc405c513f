/*
 * Immutable DomainItemTypeHierarchy row; parentId is the only column that may be null.
 */
package tables.pelnetix

public data class DomainItemTypeHierarchy(
  public val domainItemClassificationId: String,
  public val description: String,
  public val id: String,
  public val parentId: String?,
  public val nodeType: String,
)
