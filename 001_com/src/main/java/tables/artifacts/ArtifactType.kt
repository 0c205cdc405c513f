package tables.artifacts

/**
 * Field order matches the column order that selectAll reads by index.
 */
public data class ArtifactType(
  /**
   * Whether the artifact type is active
   */
  public val active: Long,
  /**
   * Artifact type ID
   */
  public val id: Long,
  /**
   * Artifact type comment
   */
  public val description: String?,
  /**
   * Version of the record
   */
  public val version: Long?,
)
