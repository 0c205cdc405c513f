/*
 * Pairs a nullable queryId with a nullable requestId in a data class.
 */
package pelnetix

data class CWServiceRequestQueryResults(
  val queryId: Long?,
  val requestId: Long?,
)
