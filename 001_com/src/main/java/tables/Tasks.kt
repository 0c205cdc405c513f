/*
 * Holds one task row: required _id plus nullable created, finished, status and payload.
 */
package tables

data class Tasks (
        val _id: Long,
        val created: Long?,
        val finished: Long?,
        val status: String?,
        val payload: String?
)
