/*
 * Holds one CWQueryResults row: a query id, its type and a JSON result string.
 */
package pelnetix

data class CWQueryResults (
    val queryId: Long?,
    val queryType: String?,
    val resultJson: String?,

    )
