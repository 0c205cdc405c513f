/*
 * Holds one server's connection settings and correction datum details. Only id and active are
 * non-null, so every other field may be absent.
 */
package tables

public data class NtripServer(
  public val active: Long,
  public val correctionDatum: String?,
  public val correctionDatumTransformation: String?,
  public val correctionDatumTransformationForward: Long?,
  public val correctionSpatialReference: String?,
  public val description: String?,
  public val id: String,
  public val password: String?,
  public val port: Long?,
  public val url: String?,
  public val userName: String?,
  public val version: Long?,
)
