/*
 * Row of the CWCaseQueryResults table, pairing an object id with a query id.
 */
package pelnetix

public data class CWCaseQueryResults(
    public val caObjectId: Long?,
    public val queryId: Long?,
)
