/*
 * Immutable value holding three nullable strings, compared field by field for equality.
 */
package tables.apps

public data class SelectDistinctWebmapIdsByApplicationId(
  public val webmapid: String?,
  public val portalurl: String?,
  public val clientId: String?,
)
