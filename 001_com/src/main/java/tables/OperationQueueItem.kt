/*
 * Holds one queued operation; only operation_params must be non-null.
 */
package tables

public data class OperationQueueItem(
  public val operation_type: String?,
  public val operation_params: String,
  public val date: Long?,
)
