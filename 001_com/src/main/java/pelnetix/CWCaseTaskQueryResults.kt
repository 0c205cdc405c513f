/*
 * Holds one CWCaseTaskQueryResults row: a nullable caTaskId paired with a nullable queryId.
 */
package pelnetix

data class CWCaseTaskQueryResults(
    val caTaskId: Long?,
    val queryId: Long?,
)
