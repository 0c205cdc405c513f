/*
 * Holds one CWCaseViolationQueryResults row: two nullable Long ids.
 */
package pelnetix

public data class CWCaseViolationQueryResults(
  public val caViolationId: Long?,
  public val queryId: Long?,
)
