/*
 * One alias pairing for an asset; either name may be null.
 */
package tables.pelnetix

public data class CWAssetAliases(
  public val assetName: String?,
  public val aliasName: String?,
)
