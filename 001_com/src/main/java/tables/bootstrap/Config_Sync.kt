package tables.bootstrap

/**
 * Sync server configuration record
 */
public data class Config_Sync(
  /**
   * Url of the server
   */
  public val serverUrl: String,
  /**
   * Server version
   */
  public val serverVersion: String,
  /**
   * Submodule name
   */
  public val subModule: String?,
  /**
   * Record timestamp
   */
  public val timestamp: Long,
  /**
   * Whether an upgrade is required
   */
  public val upgradeRequired: String,
  /**
   * User ID
   */
  public val user_id: String,
)
