/*
 * Holds one LicensedFeature row; only active and id are non-null.
 */
package tables.bootstrap

public data class LicensedFeature(
  public val active: Long,
  public val description: String?,
  public val enabled: Long?,
  public val externalId: String?,
  public val id: String,
  public val licenseKeys: String?,
  public val version: Long?,
)
