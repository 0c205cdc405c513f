/*
 * Holds one row pairing an inspection id with a query id; both are nullable.
 */
package pelnetix

data class CWInspectionQueryResults (
    val inspectionId: Long?,
    val queryId: Long?,

    )
