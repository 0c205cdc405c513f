/*
 * Holds a nullable query id and workOrderSid pair, compared by value.
 */
package pelnetix

data class CWWorkOrderQueryResults(
    val queryId: Long?,
    val workOrderSid: Long?
)
