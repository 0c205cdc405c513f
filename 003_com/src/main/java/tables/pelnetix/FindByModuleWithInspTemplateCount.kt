package tables.pelnetix

/**
 * Immutable row pairing module columns with a non-null Long childCounts; three columns may be
 * null.
 */
public data class FindByModuleWithInspTemplateCount(
  public val code: String,
  public val description: String?,
  public val entityTableType: Long?,
  public val entityUidField: String,
  public val mapLayerName: String?,
  public val module: String,
  public val childCounts: Long,
)
