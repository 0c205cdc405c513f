/*
 * Holds one Work_Sync row, in which no column may be null.
 */
package tables

public data class Work_Sync(
  public val user_id: String,
  public val timestamp: Long,
  public val serverurl: String,
  public val serverversion: String,
)
