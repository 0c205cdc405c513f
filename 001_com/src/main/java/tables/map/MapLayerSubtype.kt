/*
 * Holds one MapLayerSubtype row; its nullable fields match the table's optional columns.
 */
package tables.map

public data class MapLayerSubtype(
  public val mapLayerId: String,
  public val subtypeId: String,
  public val subtypeName: String?,
  public val assetTypeId: String?,
  public val assetTypeName: String?,
  public val entityType: String?,
)
